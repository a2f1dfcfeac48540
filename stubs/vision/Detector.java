// Stand-in for ML Kit's FaceDetector: the type of the shared detector.
package vision;

public interface Detector {
}
