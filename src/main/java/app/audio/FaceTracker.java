/*
 * Feeds camera frames to a shared face detector one at a time and holds the latest result for
 * readers. enqueueFrame claims the processing flag, starts detection on the NV21 bytes, and
 * registers a FaceResultHandler on the main executor. That handler publishes to latestSnapshot and
 * clears the flag, so frames that arrive in the meantime are dropped rather than queued.
 * i420ToNv21 prepares WebRTC frames in the byte layout enqueueFrame takes, and the landmark
 * getters supply the handler's coordinates.
 */
package app.audio;

import tasks.MainExecutors;
import tasks.PendingTask;
import tasks.TaskExecutor;

import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.VideoFrame;

import detection.DetectorImpl;
import app.dispatch.DispatchHandler;
import image.FrameInput;
import init.Initializer;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.transport.MultiTypeHandler;
import vision.DetectedFace;
import vision.Detector;
import vision.DetectorOptionsBuilder;

public abstract class FaceTracker {
	/** Source of the shared detector; may yield null. */
	public static final Lazy detectorPool = LazyKt.lazy(new Initializer(8));
	public static final DetectorOptionsBuilder detectorLock = new DetectorOptionsBuilder();

	/**
	 * Holds a FaceSnapshot that starts as EMPTY, and readers get the last published result without
	 * locking.
	 */
	public static final AtomicReference<FaceSnapshot> latestSnapshot = new AtomicReference<>(FaceSnapshot.EMPTY);
	/** Set while a frame is being detected; further frames are skipped meanwhile. */
	public static final AtomicBoolean processing = new AtomicBoolean(false);

	/** Queue a frame for face detection. */
	public static void enqueueFrame(final int width, final int height, final int rotation, final byte[] nv21) {
		// This atomic claim lets only one caller pass while the flag is set. All other callers
		// return at once, and their frames are not detected.
		if(!processing.compareAndSet(false, true)) return;
		final var detector = (Detector) detectorPool.getValue();
		if(detector == null) {
			// Each early exit clears the flag itself; otherwise no later frame could ever claim
			// it.
			processing.set(false);
			return;
		}
		try {
			final var timestampMs = SystemClock.elapsedRealtime();
			var input = new FrameInput(ByteBuffer.wrap(nv21), width, height, rotation);
			FrameInput.trackCreation(2, timestampMs, height, width, nv21.length, rotation);

			// From here on the flag stays set until a listener runs, and on the success path
			// FaceResultHandler clears it.
			final PendingTask task = ((DetectorImpl) detector).detect(input);
			var resultHandler = new FaceResultHandler(width, height, rotation);
			var onSuccess = new MultiTypeHandler(28, resultHandler);
			TaskExecutor executor = MainExecutors.main;
			task.addSuccessListener(executor, onSuccess);
			task.addFailureListener(executor, new DispatchHandler(1));
		} catch(Throwable t) {
			Log.w("FaceTracker", "enqueue failed", t);
			processing.set(false);
		}
	}

	/**
	 * Convert WebRTC's [I420Buffer] to NV21 (Y plane followed by interleaved VU).
	 * Flat copy, no RGB round-trip.
	 */
	public static byte[] i420ToNv21(final VideoFrame.I420Buffer i420) {
		final var width = i420.getWidth();
		final var height = i420.getHeight();
		final var chromaW = (width + 1) / 2;
		final var chromaH = (height + 1) / 2;
		final var ySize = width * height;
		// The NV21 buffer is the luma plane plus width bytes per chroma row. For example, 640×480
		// gives 307200 + 640 × 240 = 460800 bytes.
		final var out = new byte[ySize + width * chromaH];
		final var srcY = i420.getDataY();
		srcY.rewind();
		final var row = new byte[width];
		// Rows are copied one at a time from stride offsets, because a stride can be larger than
		// width. After the rewind, each position is absolute from the start of the buffer.
		for(var y = 0; y < height; y++) {
			srcY.position(i420.getStrideY() * y);
			srcY.get(row, 0, width);
			System.arraycopy(row, 0, out, y * width, width);
		}
		final var srcU = i420.getDataU();
		final var srcV = i420.getDataV();
		final var uRow = new byte[chromaW];
		final var vRow = new byte[chromaW];
		srcU.rewind();
		srcV.rewind();
		for(var y = 0; y < chromaH; y++) {
			srcU.position(i420.getStrideU() * y);
			srcU.get(uRow, 0, chromaW);
			srcV.position(i420.getStrideV() * y);
			srcV.get(vRow, 0, chromaW);
			final var base = ySize + y * width;
			// Writes V before U for each pair, so a chroma row of 320 samples fills 640 bytes as
			// V0 U0 V1 U1 and so on. The length check stops the last U from running past the end
			// of the array.
			for(var x = 0; x < chromaW; x++) {
				final var o = base + x * 2;
				out[o] = vRow[x];
				if(o + 1 < out.length) out[o + 1] = uRow[x];
			}
		}
		return out;
	}

	/** X of the given landmark, or -1 when it is missing. */
	public static final int getLandmarkX(final DetectedFace face, final int type) {
		final var lm = face.landmarks.get(type);
		// Returns -1 for a missing landmark or one without a position. Fractional coordinates are
		// truncated toward zero.
		if(lm == null) return -1;
		final var pt = lm.position;
		if(pt == null) return -1;
		return (int) pt.x;
	}

	/** Y of the given landmark, or -1 when it is missing. */
	public static final int getLandmarkY(final DetectedFace face, final int type) {
		final var lm = face.landmarks.get(type);
		if(lm == null) return -1;
		final var pt = lm.position;
		if(pt == null) return -1;
		return (int) pt.y;
	}
}
