/*
 * Rasterizes filled shapes into a frame's Y, U and V planes, and supplies 256-entry byte lookup
 * curves and fixed YUV colour triples. Every shape method first clips its scan box to the canvas.
 * It then tests each candidate pixel against the shape and passes each hit to putPixel. putPixel
 * maps the canvas point through the FaceSnapshot's rotation to raw frame coordinates, then writes
 * one luma sample and one sample in each half-resolution chroma plane. Because the snapshot
 * supplies both the rotated canvas size and the raw size, shapes are placed on the rotated view
 * whatever the sensor orientation. Colour arrays are read as {Y, U, V}, and each entry is narrowed
 * to a byte on write.
 */
package app.audio;

import kotlin.collections.SetsKt;

import java.util.Set;

import kotlin.ranges.RangesKt;

/**
 * Shape primitives rasterized directly into an [ImageFrame]'s Y/U/V planes,
 * plus 256-entry lookup curves and solid YUV colours.
 */
public abstract class YuvPainter {

	/** Known accessory names. */
	public static final Set accessoryNames = SetsKt.setOf(new String[]{"dog_ears", "cat_ears", "bunny", "crown", "halo", "glasses", "shades", "mask", "horns", "hat"});

	/** Identity curve. */
	public static final byte[] identityCurve;

	/** Brightening curve: x + 0.15 * sin(pi * x) on the normalized range, clamped. */
	public static final byte[] sineCurve;
	/** Identity shifted down by 10, clamped. */
	public static final byte[] shadowCurve;
	/** Identity shifted up by 14, clamped. */
	public static final byte[] brightCurve;
	// --- solid YUV colours ---

	/** Black. */
	public static final int[] blackYuv;
	/** Pure white. */
	public static final int[] whiteYuv;
	/** Pure red in YUV. */
	public static final int[] redYuv;

	/**
	 * Builds a 256-entry lookup curve for the named filter. {@code invert} selects
	 * the alternate variant used by warm, cool, lark, sepia and vintage. A null or
	 * unknown name gives the identity curve.
	 */
	public static final byte[] filterCurve(final String filter, final boolean invert) {
		// Entries are signed bytes, so a mapped value above 127 is stored as a negative number.
		// For example, 200 is held as -56 and reads back as 200 only after masking with 0xFF.
		final byte[] curve = new byte[256];
		// A null name returns the identity mapping before the switch is reached, because a switch
		// on a null String throws.
		if(filter == null) { for(var _i = 0; _i < 256; _i++) curve[_i] = (byte) _i; return curve; }
		switch(filter) {
			// Every entry is -128, which is 128 unsigned, so every input maps to the same mid
			// value and the curve flattens luma. The invert flag is ignored here.
			case "noir": { for(var _i = 0; _i < 256; _i++) curve[_i] = -128; return curve; }
			// Builds the same flat curve as noir.
			case "bw": { for(var _i = 0; _i < 256; _i++) curve[_i] = -128; return curve; }
			case "warm": {
				// warm lifts luma by 14, or lowers it by 12 when inverted. cool below swaps these
				// values, so warm with invert set equals cool without it. Clamping pins the ends,
				// e.g. 250 + 14 = 264 becomes 255.
				final var delta = invert ? -12 : 14;
				for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn(y + delta, 0, 255); }
				return curve;
			}
			case "cool": {
				final var delta = invert ? 14 : -12;
				for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn(y + delta, 0, 255); }
				return curve;
			}
			// Keeps 0.65 of each input's distance from 128 and truncates, so 0 maps to 44 and 255
			// maps to 210. The invert flag is ignored.
			case "fade": {
				// Compress contrast around mid-gray.
				for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn((int) ((y - 128) * 0.65f + 128), 0, 255); }
				return curve;
			}
			case "lark": {
				if(invert) {
					// Inverted lark only lifts luma by 4, so inputs from 251 up clamp to 255.
					for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn(y + 4, 0, 255); }
				} else {
					// Plain lark keeps 0.75 of the distance from 128, so the output spans 32 to
					// 223.
					for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn((int) ((y - 128) * 0.75f + 128), 0, 255); }
				}
				return curve;
			}
			case "dramatic": {
				// Expands contrast by 1.2. The cast truncates toward zero before clamping, so y =
				// 20 gives -1.6, then -1, then 0, and y = 240 gives 262, which clamps to 255.
				for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn((int) ((y - 128) * 1.2f + 128), 0, 255); }
				return curve;
			}
			case "clarendon": {
				// Applies a milder 1.15 expansion in which both ends still saturate. For example,
				// 240 gives 256.8, which is truncated to 256 and clamped to 255.
				for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn((int) ((y - 128) * 1.15f + 128), 0, 255); }
				return curve;
			}
			case "sepia":
			case "vintage": {
				// Blends 30% of the input with 70% of a fixed tint, squeezing the output into a
				// narrow band. Tint 148 gives outputs from 103 to 180, and the inverted tint 108
				// gives 75 to 152.
				final var tint = invert ? 108 : 148;
				for(var _i = 0; _i < 256; _i++) { final var y = _i; curve[_i] = (byte) RangesKt.coerceIn((int) (y * 0.3f + tint * 0.7f), 0, 255); }
				return curve;
			}
			// Unknown names fall through to the identity mapping, matching the null case.
			default: { for(var _i = 0; _i < 256; _i++) curve[_i] = (byte) _i; }
		}
		return curve;
	}

	/**
	 * Draws every pixel whose distance from the centre is at most radius, with the boundary
	 * included. For radius 2, (cx+2, cy) is drawn because 4 <= 4, but (cx+2, cy+1) is not because
	 * 5 > 4.
	 */
	public static final void fillCircle(final ImageFrame frame, final int cx, final int cy, final int radius, final FaceSnapshot snapshot, final int[] yuv) {
		// A zero or negative radius draws nothing, not even the centre.
		if(radius <= 0) return;
		final var rSq = radius * radius;
		// Clips the scan box to the canvas, bounding y by getWidth() and x by getHeight() as
		// putPixel does, so off-canvas parts of the shape cost no iterations.
		var y0 = cy - radius; if(y0 < 0) y0 = 0;
		var y1 = cy + radius; if(y1 > snapshot.getWidth() - 1) y1 = snapshot.getWidth() - 1;
		var x0 = cx - radius; if(x0 < 0) x0 = 0;
		var x1 = cx + radius; if(x1 > snapshot.getHeight() - 1) x1 = snapshot.getHeight() - 1;
		for(var y = y0; y <= y1; y++) for(var x = x0; x <= x1; x++) {
			final var dx = x - cx;
			final var dy = y - cy;
			if(dx * dx + dy * dy <= rSq) putPixel(frame, x, y, snapshot, yuv);
		}
	}

	/**
	 * Uses the ellipse test multiplied through by rx²·ry² so that it stays in integers: dy²·rx² +
	 * dx²·ry² <= rx²·ry². With rx 4 and ry 2 the limit is 64, and (cx+4, cy) and (cx, cy+2) land
	 * exactly on it and are drawn.
	 */
	public static final void fillEllipse(final ImageFrame frame, final int cx, final int cy, final int rx, final int ry, final FaceSnapshot snapshot, final int[] yuv) {
		// If either radius is zero or negative, nothing is drawn.
		if(rx <= 0 || ry <= 0) return;
		final var rxSq = rx * rx;
		final var rySq = ry * ry;
		final var limit = rxSq * rySq;
		var y0 = cy - ry; if(y0 < 0) y0 = 0;
		var y1 = cy + ry; if(y1 > snapshot.getWidth() - 1) y1 = snapshot.getWidth() - 1;
		var x0 = cx - rx; if(x0 < 0) x0 = 0;
		var x1 = cx + rx; if(x1 > snapshot.getHeight() - 1) x1 = snapshot.getHeight() - 1;
		for(var y = y0; y <= y1; y++) for(var x = x0; x <= x1; x++) {
			final var dx = x - cx;
			final var dy = y - cy;
			if(dy * dy * rxSq + dx * dx * rySq <= limit) putPixel(frame, x, y, snapshot, yuv);
		}
	}

	/**
	 * Fills the half-open box [left, right) × [top, bottom) after clamping each edge to the
	 * canvas. When right <= left or bottom <= top nothing is drawn, e.g. left 10 with right 10
	 * covers no column.
	 */
	public static final void fillRect(final ImageFrame frame, final int left, final int top, final int right, final int bottom, final FaceSnapshot snapshot, final int[] yuv) {
		final var l = RangesKt.coerceIn(left, 0, snapshot.getHeight());
		final var r = RangesKt.coerceIn(right, 0, snapshot.getHeight());
		final var t = RangesKt.coerceIn(top, 0, snapshot.getWidth());
		final var b = RangesKt.coerceIn(bottom, 0, snapshot.getWidth());
		for(var y = t; y < b; y++) for(var x = l; x < r; x++) putPixel(frame, x, y, snapshot, yuv);
	}

	/** Filled ring between innerR and outerR. */
	public static final void drawRing(final ImageFrame frame, final int cx, final int cy, final int outerR, final int innerR, final FaceSnapshot snapshot, final int[] yuv) {
		// Both radii are inclusive, so innerR 0 gives a full disk and an innerR larger than outerR
		// matches no pixel. A negative innerR or a non-positive outerR returns early.
		if(outerR <= 0 || innerR < 0) return;
		final var outerSq = outerR * outerR;
		final var innerSq = innerR * innerR;
		var y0 = cy - outerR; if(y0 < 0) y0 = 0;
		var y1 = cy + outerR; if(y1 > snapshot.getWidth() - 1) y1 = snapshot.getWidth() - 1;
		var x0 = cx - outerR; if(x0 < 0) x0 = 0;
		var x1 = cx + outerR; if(x1 > snapshot.getHeight() - 1) x1 = snapshot.getHeight() - 1;
		for(var y = y0; y <= y1; y++) for(var x = x0; x <= x1; x++) {
			final var dx = x - cx;
			final var dy = y - cy;
			final var dSq = dx * dx + dy * dy;
			if(dSq >= innerSq && dSq <= outerSq) putPixel(frame, x, y, snapshot, yuv);
		}
	}

	/** Fill the triangle with solid YUV color. */
	public static final void fillTriangle(final ImageFrame frame, final int x0, final int y0, final int x1, final int y1, final int x2, final int y2, final FaceSnapshot snapshot, final int[] yuv) {
		// Scans the bounding box of the three vertices, clipped to the canvas. If clipping leaves
		// the box empty, the loops do not run.
		final var minX = Math.max(0, Math.min(x0, Math.min(x1, x2)));
		final var maxX = Math.min(snapshot.getHeight() - 1, Math.max(x0, Math.max(x1, x2)));
		final var minY = Math.max(0, Math.min(y0, Math.min(y1, y2)));
		final var maxY = Math.min(snapshot.getWidth() - 1, Math.max(y0, Math.max(y1, y2)));
		for(var y = minY; y <= maxY; y++) for(var x = minX; x <= maxX; x++) {
			// Each e is a cross product that tells which side of one edge the pixel lies on.
			// Requiring all three to share a sign, with zero allowed, accepts either vertex
			// winding and includes pixels lying exactly on an edge.
			final var e0 = (y0 - y1) * (x - x1) - (y - y1) * (x0 - x1);
			final var e1 = (y1 - y2) * (x - x2) - (y - y2) * (x1 - x2);
			final var e2 = (y2 - y0) * (x - x0) - (y - y0) * (x2 - x0);
			final var allPos = e0 >= 0 && e1 >= 0 && e2 >= 0;
			final var allNeg = e0 <= 0 && e1 <= 0 && e2 <= 0;
			if(allPos || allNeg) putPixel(frame, x, y, snapshot, yuv);
		}
	}

	// --- internal : coordinate math ---

	/**
	 * Write a single YUV sample at canvas coordinates. The point is rotated
	 * back to raw frame coordinates first; chroma is written at half resolution.
	 */
	public static final void putPixel(final ImageFrame frame, final int canvasX, final int canvasY, final FaceSnapshot snapshot, final int[] yuv) {
		// The canvas is the rotated view: getHeight() is its width and getWidth() its height. So
		// at rotation 90, a 640×480 raw frame gives a canvas 480 wide and 640 tall.
		final var canvasW = snapshot.getHeight();
		final var canvasH = snapshot.getWidth();
		if(canvasX < 0 || canvasY < 0 || canvasX >= canvasW || canvasY >= canvasH) return;

		// Rotate canvas coordinates back to the raw frame before touching the planes.
		final var sensorW = snapshot.rawWidth;
		final var sensorH = snapshot.rawHeight;
		// Continuing that case, canvas (10, 20) maps to raw x = 20 and raw y = 479 - 10 = 469.
		final var sensorX = snapshot.rotateX(canvasX, canvasY);
		final var sensorY = snapshot.rotateY(canvasX, canvasY);

		// Rejects raw points outside rawWidth × rawHeight before any plane index is formed.
		if(sensorX < 0 || sensorX >= sensorW) return;
		if(sensorY < 0 || sensorY >= sensorH) return;

		// --- Y ---
		final var yIndex = sensorY * frame.strideY + sensorX;
		frame.dataY.put(yIndex, (byte) yuv[0]);

		// --- U / V : half-resolution chroma planes ---
		final var uOffset = sensorX >> 1;
		final var vOffset = sensorY >> 1;
		final var uvW = (sensorW + 1) / 2;
		final var uvH = (sensorH + 1) / 2;
		if(uOffset >= uvW || vOffset >= uvH) return;

		// U and V share the same offsets but each uses its own row stride.
		frame.dataU.put(uOffset + vOffset * frame.strideU, (byte) yuv[1]);
		frame.dataV.put(uOffset + vOffset * frame.strideV, (byte) yuv[2]);
	}

	public static final int[] blueYuv;
	public static final int[] greenYuv;
	/** Pure yellow in YUV. */
	public static final int[] yellowYuv;
	public static final int[] pinkYuv;

	static {
		// Computes x + 0.15·sin(πx) on x = y/255, clamps it to [0, 1] and truncates back to
		// 0..255. The lift is zero at both ends and largest at mid-gray; for example, y 128 gives
		// about 0.502 + 0.15 = 0.652, stored as 166.
		var sine = new byte[256];
		for(int y0 = 0; y0 < 256; y0++) {
			var x0 = y0 / 255f;
			var boost = x0 + 0.15f * (float) Math.sin(3.1415927f * x0);
			var v = RangesKt.coerceIn(boost, 0f, 1f);
			sine[y0] = (byte) RangesKt.coerceIn((int) (v * 255f), 0, 255);
		}
		sineCurve = sine;

		// The shadow and bright curves are plain offsets with clamping. As a result, inputs 0 to
		// 10 all map to 0 in shadow, and inputs 241 to 255 all map to 255 in bright.
		var shadow = new byte[256];
		for(int y1 = 0; y1 < 256; y1++) {
			shadow[y1] = (byte) RangesKt.coerceIn(y1 - 10, 0, 255);
		}
		shadowCurve = shadow;

		var bright = new byte[256];
		for(int y2 = 0; y2 < 256; y2++) {
			bright[y2] = (byte) RangesKt.coerceIn(y2 + 14, 0, 255);
		}
		brightCurve = bright;

		var identity = new byte[256];
		for(int y3 = 0; y3 < 256; y3++) {
			identity[y3] = (byte) y3;
		}
		identityCurve = identity;
		// Colour triples are {Y, U, V}, as putPixel reads them. The arrays are shared, so writing
		// into one changes it for every later draw.
		blackYuv = new int[]{16, 128, 128};
		whiteYuv = new int[]{235, 128, 128};
		redYuv = new int[]{81, 90, 240};
		blueYuv = new int[]{90, 110, 160};
		greenYuv = new int[]{195, 175, 110};
		yellowYuv = new int[]{210, 16, 146};
		pinkYuv = new int[]{200, 125, 170};
	}
}
