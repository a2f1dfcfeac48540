// Stand-in for datatransport CCT's HttpRequest: the URL (r), the body (s) and the API key or null (t).
package a2;

import java.net.URL;

public class k_2 {
    public final URL r;
    public final L1.i_2 s;
    public final String t;

    public k_2(URL r, L1.i_2 s, String t) {
        this.r = r;
        this.s = s;
        this.t = t;
    }
}
