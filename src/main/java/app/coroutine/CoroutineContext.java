package app.coroutine;

import kotlin.jvm.functions.Function2;

/**
 * Operations return a context instead of changing this one. EmptyCoroutineContext acts as the
 * identity for combine.
 */
public interface CoroutineContext {
    // Merges the given context into this one.
    CoroutineContext combine(CoroutineContext context);

    // Element stored under the key, or null.
    CoroutineContextElement get(ElementKey key);

    // This context without the element stored under the key.
    CoroutineContext remove(ElementKey key);

    // Folds the elements into the initial value with the operation.
    Object fold(Object initial, Function2 operation);
}
