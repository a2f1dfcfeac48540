// Stand-in for datatransport's CctTransportBackend: its JSON data encoder (a) and its read timeout
// in ms (g).
package K1;

public class c_2 {
    public final l3.d_2.DataEncoder a;
    public final int g;

    public c_2(l3.d_2.DataEncoder a, int g) {
        this.a = a;
        this.g = g;
    }
}
