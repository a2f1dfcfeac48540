/*
 * The context with no entries, shared through INSTANCE: it is the identity for merging, finds
 * nothing, removes nothing and leaves a fold's starting value as it is.
 */
package app.coroutine;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final CoroutineContext combine(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Merging into empty yields the other context itself; for example, empty combined with
        // element E gives E.
        return context;
    }

    @Override
    public final CoroutineContextElement get(ElementKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final CoroutineContext remove(ElementKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public final Object fold(Object obj, Function2 function2) {
        // There are no entries, so the operation is never invoked and the initial value comes back
        // unchanged.
        return obj;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
