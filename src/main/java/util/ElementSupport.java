package util;

import app.coroutine.CoroutineContext;
import app.coroutine.CoroutineContextElement;
import app.coroutine.ElementKey;
import app.coroutine.EmptyCoroutineContext;

/**
 * What a single element answers as a context: it holds itself under its own key and nothing else.
 */
public final class ElementSupport {
    private ElementSupport() {
    }

    // The element itself when the key is its key, else null.
    public static CoroutineContextElement getElement(CoroutineContextElement element, ElementKey key) {
        return element.getKey() == key ? element : null;
    }

    // Empty when the key is the element's key, else the element itself, unchanged.
    public static CoroutineContext removeKey(CoroutineContextElement element, ElementKey key) {
        return element.getKey() == key ? EmptyCoroutineContext.INSTANCE : element;
    }
}
