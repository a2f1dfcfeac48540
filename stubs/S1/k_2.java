// Stand-in for datatransport's Uploader: i is its (client-health metrics) event store.
package S1;

public class k_2 {
    public final Object i;

    public k_2(Object i) {
        this.i = i;
    }
}
