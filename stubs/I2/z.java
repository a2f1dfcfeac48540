// Stand-in for a media3 consumer of parsed subtitles (CuesWithTiming): it keeps what it is given.
package I2;

import java.util.ArrayList;
import java.util.List;

public class z {
    public final List<V0.a_2> received = new ArrayList<>();

    public void a(V0.a_2 cues) {
        received.add(cues);
    }
}
