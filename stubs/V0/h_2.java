// Stand-in for media3's SubtitleExtractor: the samples it has parsed (c), the time it seeks to (j),
// and a(sample), which writes a sample to its track output (here: the list `output`).
package V0;

import java.util.ArrayList;
import java.util.List;

public class h_2 {
    public final List<g_2> c = new ArrayList<>();
    public final List<g_2> output = new ArrayList<>();
    public long j;

    public void a(g_2 sample) {
        output.add(sample);
    }
}
