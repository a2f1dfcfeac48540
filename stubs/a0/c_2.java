// Stand-in for media3's Consumer.
package a0;

public interface c_2 {
    void accept(Object item);
}
