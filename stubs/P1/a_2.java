// Stand-in for datatransport's ClientMetrics (with its Builder, whose fields are r window,
// s log sources, t global metrics, q app namespace): the window [start, end] in ms since the last
// metrics upload, each log source with its dropped-event counts by reason, and the bytes the store
// uses.
package P1;

import java.util.List;

public class a_2 {
    public static class Builder {
        public long[] r;
        public List<Object> s;
        public Long t;
        public String q;

        public a_2 build() {
            return new a_2(r, s, t, q);
        }
    }

    public final long[] window;
    public final List<Object> logSources;
    public final Long storageBytes;
    public final String appNamespace;

    public a_2(long[] window, List<Object> logSources, Long storageBytes, String appNamespace) {
        this.window = window;
        this.logSources = logSources;
        this.storageBytes = storageBytes;
        this.appNamespace = appNamespace;
    }
}
