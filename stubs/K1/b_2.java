// Stand-in for datatransport CCT's HttpResponse: status (a), redirect URL or null (b), and the
// time in ms to wait before the next request (c).
package K1;

import java.net.URL;

public class b_2 {
    public final int a;
    public final URL b;
    public final long c;

    public b_2(int a, URL b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
