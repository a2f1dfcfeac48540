// Stand-in for media3's ListenerSet.Event: what is done to each listener.
package a0;

public interface h_2 {
    void a(Object listener);
}
