// Stand-in for ML Kit's face detector (FaceDetectorImpl.process) in place of its model: it reports
// the faces that the caller (a test, or the device's part of a run) says are in view, or fails
// with the error it is given. The task it returns is finished when it is returned.
package detection;

import image.FrameInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tasks.PendingTask;
import vision.DetectedFace;
import vision.Detector;

public class DetectorImpl implements Detector {
    /** The faces in view from now on; none at first. */
    public static volatile List<DetectedFace> faces = Collections.emptyList();
    /** When set, each detection fails with it. */
    public static volatile Exception failure;

    public PendingTask detect(FrameInput input) {
        PendingTask task = new PendingTask();
        Exception error = failure;
        if (error != null) {
            task.setException(error);
        } else {
            task.setResult(new ArrayList<>(faces));
        }
        return task;
    }
}
