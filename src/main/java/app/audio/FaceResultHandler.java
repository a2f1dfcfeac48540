/*
 * Completes one detection round by turning the detector's face list into the snapshot shared
 * through FaceTracker.latestSnapshot. It then releases FaceTracker.processing so the next frame
 * can be queued. A handler is built per frame with that frame's size and rotation, which it copies
 * into the snapshot and uses to clip the first face's box. An empty list publishes EMPTY, while
 * any failure is logged and leaves the previous snapshot in place.
 */
package app.audio;

import android.util.Log;

import java.util.List;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import vision.DetectedFace;

/**
 * Receives the detector's face list and publishes a [FaceSnapshot] of the
 * first face. The bounding box is clamped to the frame size as seen after
 * rotation; landmarks are stored as reported. The in-flight flag is always
 * cleared.
 */
public final class FaceResultHandler implements Function1 {

	/**
	 * Holds the raw frame size and rotation, captured per frame in enqueueFrame.
	 */
	public final int frameWidth;
	public final int frameHeight;
	public final int rotation;

	public FaceResultHandler(final int frameWidth, final int frameHeight, final int rotation) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.rotation = rotation;
	}

	@Override
	public final Object invoke(final Object res) {
		// A null result casts without error but then fails on isEmpty inside the try, so it is
		// logged and the flag is still released.
		var result = (List) res;
	  final var latest = FaceTracker.latestSnapshot;
	  final var inFlight = FaceTracker.processing;
	  try {
	    if(result.isEmpty()) {
	      latest.set(FaceSnapshot.EMPTY);
	      return Unit.INSTANCE;
	    }
	    var appliedRotation = rotation;
	    // Only the first face is used, though faceCount still records how many were found.
	    var face = (DetectedFace) result.get(0);
	    var bbox = face.boundingBox;

	    // Bounds are clamped to the frame size as seen after rotation.
	    final boolean isPortrait = appliedRotation == 90 || appliedRotation == 270;
	    // At 90 or 270 the frame's sides swap, so a 640×480 frame clips box x to 0..480 and box y
	    // to 0..640.
	    final int portraitW = isPortrait ? frameHeight : frameWidth;
	    final int portraitH = isPortrait ? frameWidth  : frameHeight;

	    // Looks up each landmark by its numeric type code; a missing landmark stays -1 in the
	    // snapshot.
	    int leftEyeX    = FaceTracker.getLandmarkX(face, 4);
	    int leftEyeY    = FaceTracker.getLandmarkY(face, 4);
	    int rightEyeX   = FaceTracker.getLandmarkX(face, 10);
	    int rightEyeY   = FaceTracker.getLandmarkY(face, 10);
	    int noseBaseX   = FaceTracker.getLandmarkX(face, 6);
	    int noseBaseY   = FaceTracker.getLandmarkY(face, 6);
	    int mouthLeftX  = FaceTracker.getLandmarkX(face, 5);
	    int mouthLeftY  = FaceTracker.getLandmarkY(face, 5);
	    int mouthRightX = FaceTracker.getLandmarkX(face, 11);
	    int mouthRightY = FaceTracker.getLandmarkY(face, 11);
	    int leftEarX    = FaceTracker.getLandmarkX(face, 3);
	    int leftEarY    = FaceTracker.getLandmarkY(face, 3);
	    int rightEarX   = FaceTracker.getLandmarkX(face, 9);
	    int rightEarY   = FaceTracker.getLandmarkY(face, 9);

	    latest.set(new FaceSnapshot(
	      result.size(),
	      RangesKt.coerceIn(bbox.left,   0, portraitW),
	      RangesKt.coerceIn(bbox.top,    0, portraitH),
	      RangesKt.coerceIn(bbox.right,  0, portraitW),
	      RangesKt.coerceIn(bbox.bottom, 0, portraitH),
	      leftEyeX,    leftEyeY,
	      rightEyeX,   rightEyeY,
	      noseBaseX,   noseBaseY,
	      mouthLeftX,  mouthLeftY,
	      mouthRightX, mouthRightY,
	      leftEarX,    leftEarY,
	      rightEarX,   rightEarY,
	      frameWidth,  frameHeight,
	      rotation,
	      System.currentTimeMillis()
	    ));
	  } catch(Throwable t) {
	    Log.w("FaceTracker", "onResult failed", t);
	  } finally {
	    // Runs on success, on empty input and on failure alike, closing the single-flight gate
	    // opened in enqueueFrame.
	    inFlight.set(false);
	  }
	  return Unit.INSTANCE;
	}
}
