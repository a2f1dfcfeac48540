// Stand-in for ML Kit's FaceDetectorOptions.Builder; the app only makes one (and never reads it).
package vision;

public class DetectorOptionsBuilder {
}
