/*
 * Shared key instance, INSTANCE, usable to look up or remove context entries.
 */
package app.coroutine;

public final class CoroutineContextKey implements ElementKey {
    public static final CoroutineContextKey INSTANCE = new CoroutineContextKey();
}
