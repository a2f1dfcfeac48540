// Stand-in for datatransport CCT's BatchedLogRequest: its log requests (a).
package L1;

import java.util.List;

public class i_2 {
    public final List<?> a;

    public i_2(List<?> a) {
        this.a = a;
    }
}
