// Stand-in for the Firebase components Lazy that ExecutorsRegistrar keeps its executors in; the
// code only reads the field that holds it.
package components;

public final class Registry {
}
