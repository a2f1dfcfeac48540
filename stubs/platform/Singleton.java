// Stand-in for Firebase's GlobalLibraryVersionRegistrar: the one process-wide registrar, made
// lazily by its users.
package platform;

public final class Singleton {
    public static volatile Singleton instance;

    public Singleton(int kind) {
    }
}
