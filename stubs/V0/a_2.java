// Stand-in for media3's CuesWithTiming: the cues (a), their start time (b) and duration (c) in us.
package V0;

import java.util.List;

public class a_2 {
    public final List<?> a;
    public final long b;
    public final long c;

    public a_2(List<?> a, long b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
