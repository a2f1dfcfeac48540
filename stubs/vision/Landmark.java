// Stand-in for ML Kit's FaceLandmark: a point of a face, in the frame's upright coordinates.
package vision;

import android.graphics.PointF;

public class Landmark {
    public final PointF position;

    public Landmark(PointF position) {
        this.position = position;
    }
}
