// Stand-in for a library's Consumer callback.
package callbacks;

public interface Consumer {
    void accept(Object value);
}
