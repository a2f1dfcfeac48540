// Stand-in for ML Kit's InputImage made from an NV21 byte buffer (with its rotation in degrees),
// and for the hook through which ML Kit logs each image made.
package image;

import android.util.Log;

import java.nio.ByteBuffer;

public class FrameInput {
    public final ByteBuffer data;
    public final int width;
    public final int height;
    public final int rotation;

    public FrameInput(ByteBuffer data, int width, int height, int rotation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public static void trackCreation(int source, long elapsedMs, int height, int width, int byteLength, int rotation) {
        Log.v("FrameInput", "image " + source + " at " + elapsedMs + " ms: " + width + "x" + height + ", " + byteLength + " bytes, rotation " + rotation);
    }
}
