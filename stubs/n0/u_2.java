// Stand-in for the Flutter KeyEventChannel's reply closure: r is the event's response handler.
package n0;

public class u_2 {
    public final Object r;

    public u_2(Object r) {
        this.r = r;
    }
}
