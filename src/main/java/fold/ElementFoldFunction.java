package fold;

import app.coroutine.CombinedContext;
import app.coroutine.CoroutineContext;
import app.coroutine.CoroutineContextElement;
import app.coroutine.EmptyCoroutineContext;

import kotlin.jvm.functions.Function2;

/**
 * The step of combine: adds one element to the context built so far. An element already held under
 * the same key is dropped first, so the newest element of a key wins and sits last. Kind 3 is the
 * only kind.
 */
public final class ElementFoldFunction implements Function2 {
    public final int kind;

    public ElementFoldFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object acc, Object obj) {
        CoroutineContextElement element = (CoroutineContextElement) obj;
        CoroutineContext rest = ((CoroutineContext) acc).remove(element.getKey());
        return rest == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(rest, element);
    }
}
