/*
 * A context entry that also reports the key it is stored under.
 */
package app.coroutine;

public interface CoroutineContextElement extends CoroutineContext {
    ElementKey getKey();
}
