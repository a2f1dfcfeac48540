// Stand-in for datatransport's TransportContext: backend name (a) and priority (b).
package M1;

public class i_2 {
    public final String a;
    public final int b;

    public i_2(String a, int b) {
        this.a = a;
        this.b = b;
    }
}
