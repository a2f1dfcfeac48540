// Stand-in for ML Kit's Face: one detected face, its box and its landmarks by landmark type
// (3 left ear, 4 left eye, 5 mouth left, 6 nose base, 9 right ear, 10 right eye, 11 mouth right).
package vision;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public class DetectedFace {
    public final Rect boundingBox;
    public final Map<Integer, Landmark> landmarks = new HashMap<>();

    public DetectedFace(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }
}
