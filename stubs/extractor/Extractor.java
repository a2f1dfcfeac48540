// Stand-in for media3's Extractor: an extractor that wraps another names that one as its underlying
// implementation, any other names itself.
package extractor;

public interface Extractor {
    default Object getImplementation() {
        return this;
    }
}
