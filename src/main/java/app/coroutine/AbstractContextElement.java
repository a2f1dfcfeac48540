/*
 * Base for context entries that each act as a context of one element holding its key. Folding
 * applies the operation once to the entry itself. Lookup and removal are delegated to
 * ElementSupport, and merging is driven by the other context's fold.
 */
package app.coroutine;

import fold.ElementFoldFunction;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import util.ElementSupport;

public abstract class AbstractContextElement implements CoroutineContextElement {
    public final ElementKey key;

    public AbstractContextElement(ElementKey key) {
        this.key = key;
    }

    @Override
    public final CoroutineContext combine(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Merging with the empty context returns this entry unchanged; any other context is folded
        // in, starting from this entry.
        return context == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new ElementFoldFunction(3));
    }

    @Override
    public CoroutineContextElement get(ElementKey key) {
        return ElementSupport.getElement(this, key);
    }

    @Override
    public final ElementKey getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext remove(ElementKey key) {
        return ElementSupport.removeKey(this, key);
    }

    @Override
    public final Object fold(Object obj, Function2 function2) {
        return function2.invoke(obj, this);
    }
}
