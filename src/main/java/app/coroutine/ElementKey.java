package app.coroutine;

/**
 * Key of a context element. Keys compare by identity, so each key is one shared instance.
 */
public interface ElementKey {
}
