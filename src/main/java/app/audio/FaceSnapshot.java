/*
 * Holds one detection result as final fields and answers geometry questions about the frame it
 * came from. getWidth and getHeight give the canvas size after rotation, and rotateX and rotateY
 * map a canvas point back to raw frame coordinates. YuvPainter uses the first pair to size its
 * scan area and the second to index the raw planes. EMPTY stands for no face; because its raw size
 * is zero, every canvas bounds check against it fails. equals, hashCode and toString cover all
 * fields, so two snapshots match only when every value, the timestamp included, is equal.
 */
package app.audio;

/**
 * Immutable snapshot of the first detected face: bounding box, landmark
 * points, face count and the raw frame geometry it was detected in.
 * Missing landmarks are -1.
 */
public final class FaceSnapshot {
	// face bounding box, clamped to the frame size after rotation
	public final int boundsLeft;
	public final int boundsTop;
	public final int boundsRight;
	public final int boundsBottom;
	public final int leftEyeX;
	public final int leftEyeY;
	public final int rightEyeX;
	public final int rightEyeY;
	public final int noseBaseX;
	public final int noseBaseY;
	public final int mouthLeftX;
	public final int mouthLeftY;
	public final int mouthRightX;
	public final int mouthRightY;
	public final int leftEarX;
	public final int leftEarY;
	public final int rightEarX;
	public final int rightEarY;
	/**
	 * This is the unrotated frame size, and every rotation formula below subtracts from it.
	 */
	public final int rawWidth;		// raw frame size
	public final int rawHeight;
	/**
	 * The helpers below treat any value other than 90, 180 or 270 as 0.
	 */
	public final int rotation;		// 0/90/180/270
	/**
	 * detectedAtMs takes part in equals, so two detections of the same face at different times are
	 * unequal.
	 */
	public final long detectedAtMs;

	public final int faceCount;
	/**
	 * The arguments are, in order, faceCount, the four bounds, fourteen landmark coordinates, the
	 * raw size, rotation and time. EMPTY therefore has no face, a zero box, every landmark at -1,
	 * and a 0×0 raw frame at rotation 0 and time 0.
	 */
	public final static FaceSnapshot EMPTY = new FaceSnapshot(
		0, 0, 0, 0, 0,
		-1, -1, -1, -1,
		-1, -1, -1, -1,
		-1, -1, -1, -1,
		-1, -1,
		0, 0, 0, 0L
	);

	public FaceSnapshot(
		final int faceCount,
		final int boundsLeft, final int boundsTop, final int boundsRight, final int boundsBottom,
		final int leftEyeX, final int leftEyeY,
		final int rightEyeX, final int rightEyeY,
		final int noseBaseX, final int noseBaseY,
		final int mouthLeftX, final int mouthLeftY,
		final int mouthRightX, final int mouthRightY,
		final int leftEarX, final int leftEarY,
		final int rightEarX, final int rightEarY,
		final int rawWidth, final int rawHeight,
		final int rotation,
		final long detectedAtMs
	) {
		this.faceCount = faceCount;
		this.boundsLeft = boundsLeft;
		this.boundsTop = boundsTop;
		this.boundsRight = boundsRight;
		this.boundsBottom = boundsBottom;
		this.leftEyeX = leftEyeX;
		this.leftEyeY = leftEyeY;
		this.rightEyeX = rightEyeX;
		this.rightEyeY = rightEyeY;
		this.noseBaseX = noseBaseX;
		this.noseBaseY = noseBaseY;
		this.mouthLeftX = mouthLeftX;
		this.mouthLeftY = mouthLeftY;
		this.mouthRightX = mouthRightX;
		this.mouthRightY = mouthRightY;
		this.leftEarX = leftEarX;
		this.leftEarY = leftEarY;
		this.rightEarX = rightEarX;
		this.rightEarY = rightEarY;
		this.rawWidth = rawWidth;
		this.rawHeight = rawHeight;
		this.rotation = rotation;
		this.detectedAtMs = detectedAtMs;
	}

	/** Raw height, or raw width when the frame is rotated by 90 or 270. */
	public final int getWidth() {
		// For a 640×480 raw frame this returns 480 at rotation 0 or 180 and 640 at 90 or 270.
		// putPixel uses this value as the canvas height.
		final var swapped = rotation == 90 || rotation == 270;
		return swapped ? rawWidth : rawHeight;
	}

	/** Raw width, or raw height when the frame is rotated by 90 or 270. */
	public final int getHeight() {
		// This is the counterpart of getWidth, which putPixel uses as the canvas width, so a
		// 640×480 frame at rotation 90 is 480 wide.
		final var swapped = rotation == 90 || rotation == 270;
		return swapped ? rawHeight : rawWidth;
	}

	/** Canvas point → raw frame x. */
	public final int rotateX(final int cx, final int cy) {
		// Applies the inverse of the display rotation. At 270, canvas (cx, cy) comes from raw
		// (rawWidth - 1 - cy, cx), so canvas (0, 0) reads raw column rawWidth - 1, row 0.
		return switch(rotation) {
			case 90 -> cy;
			// Rotation 180 mirrors both axes, so canvas (0, 0) maps to the raw corner (rawWidth -
			// 1, rawHeight - 1).
			case 180 -> (rawWidth - 1) - cx;
			case 270 -> (rawWidth - 1) - cy;
			default -> cx;
		};
	}

	/** Canvas point → raw frame y. */
	public final int rotateY(final int cx, final int cy) {
		return switch(rotation) {
			// At 90, raw y runs backwards along canvas x, so canvas x 0 maps to raw row rawHeight
			// - 1.
			case 90 -> (rawHeight - 1) - cx;
			case 180 -> (rawHeight - 1) - cy;
			case 270 -> cx;
			default -> cy;
		};
	}

	/**
	 * Compares every field and stops at the first difference. A null argument or any
	 * non-FaceSnapshot gives false through the instanceof check.
	 */
	public final boolean equals(final Object other) {
		if(this == other) return true;
		if(!(other instanceof FaceSnapshot)) return false;
		var o = (FaceSnapshot) other;
		if(faceCount != o.faceCount) return false;
		if(boundsLeft != o.boundsLeft) return false;
		if(boundsTop != o.boundsTop) return false;
		if(boundsRight != o.boundsRight) return false;
		if(boundsBottom != o.boundsBottom) return false;
		if(leftEyeX != o.leftEyeX) return false;
		if(leftEyeY != o.leftEyeY) return false;
		if(rightEyeX != o.rightEyeX) return false;
		if(rightEyeY != o.rightEyeY) return false;
		if(noseBaseX != o.noseBaseX) return false;
		if(noseBaseY != o.noseBaseY) return false;
		if(mouthLeftX != o.mouthLeftX) return false;
		if(mouthLeftY != o.mouthLeftY) return false;
		if(mouthRightX != o.mouthRightX) return false;
		if(mouthRightY != o.mouthRightY) return false;
		if(leftEarX != o.leftEarX) return false;
		if(leftEarY != o.leftEarY) return false;
		if(rightEarX != o.rightEarX) return false;
		if(rightEarY != o.rightEarY) return false;
		if(rawWidth != o.rawWidth) return false;
		if(rawHeight != o.rawHeight) return false;
		if(rotation != o.rotation) return false;
		return detectedAtMs == o.detectedAtMs;
	}

	public final int hashCode() {
		// Folds all 23 fields with the multiplier 31, faceCount first and the timestamp last, and
		// int overflow simply wraps. Equal snapshots always hash equal, because equals compares
		// the same fields.
		return (((((((((((((((((((((Integer.hashCode(faceCount) * 31 + boundsLeft) * 31 + boundsTop) * 31 + boundsRight) * 31 + boundsBottom) * 31 + leftEyeX) * 31 + leftEyeY) * 31 + rightEyeX) * 31 + rightEyeY) * 31 + noseBaseX) * 31 + noseBaseY) * 31 + mouthLeftX) * 31 + mouthLeftY) * 31 + mouthRightX) * 31 + mouthRightY) * 31 + leftEarX) * 31 + leftEarY) * 31 + rightEarX) * 31 + rightEarY) * 31 + rawWidth) * 31 + rawHeight) * 31 + rotation) * 31 + Long.hashCode(detectedAtMs);
	}

	public final String toString() {
		// Labels the raw size as rawW and rawH rather than by the field names.
		return "FaceSnapshot(faceCount=" + faceCount + ", boundsLeft=" + boundsLeft + ", boundsTop=" + boundsTop + ", boundsRight=" + boundsRight + ", boundsBottom=" + boundsBottom + ", leftEyeX=" + leftEyeX + ", leftEyeY=" + leftEyeY + ", rightEyeX=" + rightEyeX + ", rightEyeY=" + rightEyeY + ", noseBaseX=" + noseBaseX + ", noseBaseY=" + noseBaseY + ", mouthLeftX=" + mouthLeftX + ", mouthLeftY=" + mouthLeftY + ", mouthRightX=" + mouthRightX + ", mouthRightY=" + mouthRightY + ", leftEarX=" + leftEarX + ", leftEarY=" + leftEarY + ", rightEarX=" + rightEarX + ", rightEarY=" + rightEarY + ", rawW=" + rawWidth + ", rawH=" + rawHeight + ", rotation=" + rotation + ", detectedAtMs=" + detectedAtMs + ")";
	}
}
