package init;

import android.util.Log;

import detection.DetectorImpl;

import kotlin.jvm.functions.Function0;

/**
 * Lazy initializer; kind 8 (the only kind made) builds the shared face detector that
 * FaceTracker.detectorPool holds. The detector reports landmarks (eyes, nose base, mouth corners,
 * ears), which FaceResultHandler reads. When it cannot be made the result is null, and
 * FaceTracker then skips detection.
 */
public final class Initializer implements Function0 {
    public final int kind;

    public Initializer(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            return new DetectorImpl();
        } catch (Throwable th) {
            Log.w("FaceTracker", "face detector unavailable", th);
            return null;
        }
    }
}
