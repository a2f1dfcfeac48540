// Stand-in for Firebase's DefaultUserAgentPublisher: built from the library versions in the
// container and the global registrar.
package platform;

import java.util.Set;

public final class Aggregator {
    public final Set markers;
    public final Singleton registrar;

    public Aggregator(Set markers, Singleton registrar) {
        this.markers = markers;
        this.registrar = registrar;
    }
}
