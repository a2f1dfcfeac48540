// Stand-in for Firebase's dependency key (Qualified): names a component type in a container; two
// keys for the same type are equal.
package components;

public record Dependency(Class<?> type) {
    public static Dependency of(Class<?> type) {
        return new Dependency(type);
    }
}
