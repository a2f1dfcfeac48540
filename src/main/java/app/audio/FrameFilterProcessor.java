/*
 * Replaces each camera frame with a filtered I420 copy. onFrame converts the incoming buffer to
 * I420 and, for face-based filters, sends every third frame to face detection. It then calls
 * applyFilter, which writes into a pooled set of direct buffers and wraps them so that releasing
 * the result returns them to ImagePool. applyFilter picks one of three paths by filter name: a
 * blur plus tone curve for "beauty", an unchanged copy with shapes painted at the latest face
 * snapshot for accessory names, or per-plane lookup tables for any other name. Face data comes
 * only from FaceTracker.latestSnapshot and is used only when it is under 500 ms old. filterName
 * and the three LUT fields are volatile and read once per frame, so another thread can switch
 * filters between frames.
 */
package app.audio;

import android.util.Log;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import kotlin.ranges.RangesKt;

/**
 * Custom frame filter.
 * - "beauty" → tone-mapped, blurred Y plus LUT-mapped U/V
 * - accessory names → passthrough + overlay painted at the latest face position
 * - else → per-plane LUTs from lutY / lutU / lutV
 */
public final class FrameFilterProcessor implements LocalVideoTrack.ExternalVideoFrameProcessing {

    private static final String TAG = "FrameFilterProcessor";

    /**
     * Null makes onFrame return each input frame untouched; a name that is neither "beauty" nor an
     * accessory name selects the LUT path.
     */
    public volatile String filterName;

    // Frame counter, used to throttle logging and face detection.
    public int frameCount = 0;

    /**
     * Tables are indexed by an unsigned byte (0..255), so each needs at least 256 entries. They
     * are read only on the LUT path; a null table makes applyFilter throw, which onFrame catches
     * and answers by returning the original frame.
     */
    public volatile byte[] lutY;
    public volatile byte[] lutU;
    public volatile byte[] lutV;

    // ---- byte-level LUT copy helper ----

    public static void copyPlaneWithLut(
            ByteBuffer src,
            int srcStride,
            ByteBuffer dst,
            int dstStride,
            int width,
            int height,
            byte[] lut) {
        // Copies a width×height plane row by row, mapping each byte through lut. Each row starts
        // at y*stride from the buffer start, so source and destination strides may differ, and
        // destination bytes past width in each row are not touched. The source must hold at least
        // (height-1)*srcStride+width bytes.
        src.rewind();
        dst.rewind();

        byte[] tmp = new byte[width];
        for (int y = 0; y < height; y++) {
            src.position(y * srcStride);
            src.get(tmp, 0, width);

            for (int x = 0; x < width; x++) {
                // The & 0xFF reads the byte as unsigned, so 0xC8 becomes index 200 rather than
                // -56.
                int idx = tmp[x] & 0xFF;
                tmp[x] = lut[idx];
            }

            dst.position(y * dstStride);
            dst.put(tmp, 0, width);
        }
    }

    // ---- I420Buffer filter (LUT / beauty / accessories) ----

    public final JavaI420Buffer applyFilter(VideoFrame.I420Buffer src, String name) {
        // Produces a new I420 buffer of the same size as src without modifying src. The returned
        // buffer owns a pooled ImageFrame, and the caller must release it so the release callback
        // can return that frame to the pool.
        int w = src.getWidth();
        int h = src.getHeight();
        int sU = src.getStrideU();
        int sV = src.getStrideV();
        // Chroma planes are half size rounded up, so w=641 gives cw=321.
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;

        // Reuse a pooled frame of this size, or allocate a new one.
        long poolKey = (long) w << 32 | h;
        HashMap pools = ImagePool.pools;
        ConcurrentLinkedQueue queue;
        // The shared map is a HashMap, so lookup and insert happen under its lock; the queue is
        // concurrent, so polling happens after the lock is dropped.
        synchronized (pools) {
            Object entry = pools.get(poolKey);
            if (entry == null) {
                entry = new ConcurrentLinkedQueue<>();
                pools.put(poolKey, entry);
            }
            queue = (ConcurrentLinkedQueue) entry;
        }
        ImageFrame img = (ImageFrame) queue.poll();
        if (img != null) {
            // clear() resets position and limit but keeps old bytes; every path below rewrites the
            // w or cw data bytes of each row.
            img.dataY.clear();
            img.dataU.clear();
            img.dataV.clear();
            // The counter goes up for both reused and new frames and is shown in the onFrame log
            // line.
            ImagePool.inFlight.incrementAndGet();
        } else {
            ImagePool.inFlight.incrementAndGet();
            ByteBuffer newY = ByteBuffer.allocateDirect(w * h);
            int chromaSize = cw * ch;
            ByteBuffer newU = ByteBuffer.allocateDirect(chromaSize);
            ByteBuffer newV = ByteBuffer.allocateDirect(chromaSize);
            // New frames are tightly packed: the Y stride is w and both chroma strides are cw.
            img = new ImageFrame(w, h, newY, newU, newV, w, cw, cw);
        }

        ByteBuffer dY = img.dataY;
        ByteBuffer dU = img.dataU;
        ByteBuffer dV = img.dataV;
        int sYstride = src.getStrideY();

        if ("beauty".equals(name)) {
            // Y blur with tone curve, U/V through their beauty LUTs.
            FaceSnapshot faces = FaceTracker.latestSnapshot.get();
            long now = System.currentTimeMillis();

            // Recent face: tone-map the whole plane, then box-blur the padded face region.
            if (faces.faceCount > 0 && now - faces.detectedAtMs < 500) {
                // Each corner of the face bounds goes through rotateX/rotateY, and the min and max
                // over the four results give an axis-aligned box that encloses all four mapped
                // corners.
                int x0 = Math.min(Math.min(faces.rotateX(faces.boundsLeft, faces.boundsTop),
                        faces.rotateX(faces.boundsRight, faces.boundsTop)),
                        Math.min(faces.rotateX(faces.boundsLeft, faces.boundsBottom),
                                faces.rotateX(faces.boundsRight, faces.boundsBottom)));
                int x1 = Math.max(Math.max(faces.rotateX(faces.boundsLeft, faces.boundsTop),
                        faces.rotateX(faces.boundsRight, faces.boundsTop)),
                        Math.max(faces.rotateX(faces.boundsLeft, faces.boundsBottom),
                                faces.rotateX(faces.boundsRight, faces.boundsBottom)));
                int y0 = Math.min(Math.min(faces.rotateY(faces.boundsLeft, faces.boundsTop),
                        faces.rotateY(faces.boundsRight, faces.boundsTop)),
                        Math.min(faces.rotateY(faces.boundsLeft, faces.boundsBottom),
                                faces.rotateY(faces.boundsRight, faces.boundsBottom)));
                int y1 = Math.max(Math.max(faces.rotateY(faces.boundsLeft, faces.boundsTop),
                        faces.rotateY(faces.boundsRight, faces.boundsTop)),
                        Math.max(faces.rotateY(faces.boundsLeft, faces.boundsBottom),
                                faces.rotateY(faces.boundsRight, faces.boundsBottom)));

                // Pads 30% on each side: a box from 100 to 300 gives padX=60 and spans 40..360,
                // which clamps to 40..320 when w=320.
                int padX = (x1 - x0) * 3 / 10;
                int padY = (y1 - y0) * 3 / 10;
                x0 = RangesKt.coerceIn(x0 - padX, 0, w);
                y0 = RangesKt.coerceIn(y0 - padY, 0, h);
                x1 = RangesKt.coerceIn(x1 + padX, 0, w);
                y1 = RangesKt.coerceIn(y1 + padY, 0, h);

                ByteBuffer sY0 = src.getDataY();
                sY0.rewind();
                dY.rewind();

                byte[] rowIn = new byte[w];
                byte[] rowOut = new byte[w];

                // The whole plane is tone-mapped first so pixels outside the face box still get
                // the curve; the box is then overwritten with its blurred version.
                for (int y = 0; y < h; y++) {
                    sY0.position(y * sYstride);
                    sY0.get(rowIn, 0, w);
                    for (int x = 0; x < w; x++) {
                        int v0 = rowIn[x] & 0xFF;
                        rowOut[x] = (byte) YuvPainter.sineCurve[v0];
                    }
                    dY.position(y * img.strideY);
                    dY.put(rowOut, 0, w);
                }

                // A box narrower or shorter than 7 pixels skips the blur and keeps only the
                // tone-mapped values.
                int boxW = x1 - x0;
                int boxH = y1 - y0;
                final int kernelHalf = 3;
                final int windowSpan = 2 * kernelHalf + 1;

                if (boxW >= windowSpan && boxH >= windowSpan) {

                    // A separable 7×7 box blur: a horizontal running sum into this scratch array,
                    // then vertical running sums. It reads the source rows, not the tone-mapped
                    // ones, so the curve is applied once, after blurring.
                    byte[] horizontalBlur = new byte[boxW * boxH];
                    byte[] rowSource = new byte[w];

                    for (int by = 0; by < boxH; by++) {
                        int y = y0 + by;
                        sY0.position(y * sYstride);
                        sY0.get(rowSource, 0, w);

                        // Seeds the sum with columns x0-3..x0+3 clamped to the image, so at x0=0
                        // the first pixel is counted four times.
                        int sum = 0;
                        for (int k = -kernelHalf; k <= kernelHalf; k++) {
                            int ix = RangesKt.coerceIn(x0 + k, 0, w - 1);
                            sum += rowSource[ix] & 0xFF;
                        }
                        horizontalBlur[by * boxW + 0] = (byte) (sum / windowSpan);

                        for (int bx = 1; bx < boxW; bx++) {
                            int x = x0 + bx;
                            // Each step adds column x+3 and drops column x-4, keeping seven terms.
                            // The largest sum, 7*255=1785, divides back to 0..255.
                            int removeIdx = RangesKt.coerceIn(x - kernelHalf - 1, 0, w - 1);
                            int addIdx = RangesKt.coerceIn(x + kernelHalf, 0, w - 1);
                            sum = sum + (rowSource[addIdx] & 0xFF) - (rowSource[removeIdx] & 0xFF);
                            horizontalBlur[by * boxW + bx] = (byte) (sum / windowSpan);
                        }
                    }

                    // Column sums are seeded from box rows -3..3 clamped to the box, not the
                    // image: k=-3..0 all map to row 0, so row 0 is weighted four times and rows 1
                    // to 3 once each.
                    int[] columnSums = new int[boxW];
                    for (int bx = 0; bx < boxW; bx++) {
                        int sum = 0;
                        for (int k = -kernelHalf; k <= kernelHalf; k++) {
                            int iy = RangesKt.coerceIn(0 + k, 0, boxH - 1);
                            sum += horizontalBlur[iy * boxW + bx] & 0xFF;
                        }
                        columnSums[bx] = sum;
                    }

                    byte[] outRow = new byte[boxW];
                    for (int bx = 0; bx < boxW; bx++) {
                        // columnSums/7 is a 0..255 mean, so it is a valid curve index.
                        outRow[bx] = (byte) YuvPainter.sineCurve[columnSums[bx] / windowSpan];
                    }
                    // Writes at row y0, column x0 of the destination plane, leaving the pixels
                    // around the box as tone-mapped.
                    dY.position(y0 * img.strideY + x0);
                    dY.put(outRow, 0, boxW);

                    // Slides down one row at a time, adding row by+3 and dropping row by-4, both
                    // clamped to the box, so near the bottom the last box row is repeated.
                    for (int by = 1; by < boxH; by++) {
                        int removeRow = RangesKt.coerceIn(by - kernelHalf - 1, 0, boxH - 1);
                        int addRow = RangesKt.coerceIn(by + kernelHalf, 0, boxH - 1);
                        for (int bx = 0; bx < boxW; bx++) {
                            columnSums[bx] += horizontalBlur[addRow * boxW + bx] & 0xFF;
                            columnSums[bx] -= horizontalBlur[removeRow * boxW + bx] & 0xFF;
                            outRow[bx] = (byte) YuvPainter.sineCurve[columnSums[bx] / windowSpan];
                        }
                        dY.position((y0 + by) * img.strideY + x0);
                        dY.put(outRow, 0, boxW);
                    }
                }
            } else {
                // No recent face: 5x5 blur over the whole Y plane.

                ByteBuffer sY0 = src.getDataY();
                sY0.rewind();
                dY.rewind();

                // Frames under five pixels in either direction get Y copied unchanged with no tone
                // curve; U and V still go through their curves below.
                if (w >= 5 && h >= 5) {
                    byte[] outRow = new byte[w];
                    byte[] rowIn = new byte[w];

                    // Pass 1: horizontal 5-tap blur, source → dY.
                    for (int y = 0; y < h; y++) {
                        sY0.position(y * sYstride);
                        sY0.get(rowIn, 0, w);
                        // The two outer columns on each side keep their source values in the
                        // horizontal pass.
                        outRow[0] = rowIn[0];
                        outRow[1] = rowIn[1];
                        outRow[w - 2] = rowIn[w - 2];
                        outRow[w - 1] = rowIn[w - 1];

                        for (int x = 2; x < w - 2; x++) {
                            // For example, neighbours 10, 20, 30, 40, 50 give 150/5 = 30.
                            int blur = ((rowIn[x - 2] & 0xFF) + (rowIn[x - 1] & 0xFF) + (rowIn[x] & 0xFF)
                                    + (rowIn[x + 1] & 0xFF) + (rowIn[x + 2] & 0xFF)) / 5;
                            outRow[x] = (byte) blur;
                        }
                        dY.position(y * img.strideY);
                        dY.put(outRow, 0, w);
                    }

                    // --- Pass 2: vertical 5-tap blur in place on dY, tone-mapped ---
                    byte[] r0 = new byte[w];
                    byte[] r1 = new byte[w];
                    byte[] r2 = new byte[w];
                    byte[] r3 = new byte[w];
                    byte[] r4 = new byte[w];
                    byte[] obuf = new byte[w];

                    // Prefill the rolling rows from dY.
                    dY.position(0);
                    // The prefill must come before the top-boundary loop, which overwrites rows 0
                    // and 1 with tone-mapped values; the window needs their horizontal-only
                    // values.
                    dY.get(r0, 0, w);
                    dY.position(1 * img.strideY);
                    dY.get(r1, 0, w);
                    dY.position(2 * img.strideY);
                    dY.get(r2, 0, w);
                    dY.position(3 * img.strideY);
                    dY.get(r3, 0, w);

                    // Top boundary rows.
                    for (int y = 0; y < 2; y++) {
                        // Rows 0 and 1 get only the horizontal blur plus the tone curve.
                        dY.position(y * img.strideY);
                        dY.get(obuf, 0, w);
                        for (int x = 0; x < w; x++) {
                            int v = obuf[x] & 0xFF;
                            obuf[x] = (byte) YuvPainter.sineCurve[v];
                        }
                        dY.position(y * img.strideY);
                        dY.put(obuf, 0, w);
                    }

                    // Interior rows with a rolling window.
                    // Process y=2 .. h-3: average over y-2 .. y+2.
                    // r0=y-2, r1=y-1, r2=y, r3=y+1, r4=y+2 (current read position).
                    // Process row y, then advance buffers and read row y+3.
                    for (int y = 2; y < h - 2; y++) {
                        // Row y+2 is read before anything writes it, because only rows up to y
                        // have been written so far. r0..r3 hold copies made before those writes,
                        // so the vertical sum uses horizontal-only values even though dY is
                        // updated in place.
                        dY.position((y + 2) * img.strideY);
                        dY.get(r4, 0, w);

                        for (int x = 0; x < w; x++) {
                            int blur = ((r0[x] & 0xFF) + (r1[x] & 0xFF) + (r2[x] & 0xFF)
                                    + (r3[x] & 0xFF) + (r4[x] & 0xFF)) / 5;
                            obuf[x] = (byte) YuvPainter.sineCurve[blur];
                        }

                        // Only row y is written, which is behind every row the window still has to
                        // read.
                        dY.position(y * img.strideY);
                        dY.put(obuf, 0, w);

                        // Shift so that r0←r1, r1←r2, r2←r3, r3←r4.
                        System.arraycopy(r1, 0, r0, 0, w);
                        System.arraycopy(r2, 0, r1, 0, w);
                        System.arraycopy(r3, 0, r2, 0, w);
                        System.arraycopy(r4, 0, r3, 0, w);
                    }

                    // Bottom boundary rows.
                    for (int y = h - 2; y < h; y++) {
                        // Rows h-2 and h-1 (478 and 479 when h=480) were only read by the interior
                        // loop, so they still hold horizontal-only values and now get just the
                        // curve.
                        dY.position(y * img.strideY);
                        dY.get(obuf, 0, w);
                        for (int x = 0; x < w; x++) {
                            int v = obuf[x] & 0xFF;
                            obuf[x] = (byte) YuvPainter.sineCurve[v];
                        }
                        dY.position(y * img.strideY);
                        dY.put(obuf, 0, w);
                    }
                } else {
                        // Too small for 5x5 blur, just copy Y as-is.
                        byte[] row = new byte[w];
                    // Copies Y row by row, converting from the source stride to img.strideY.
                    for (int y = 0; y < h; y++) {
                        sY0.position(y * sYstride);
                        sY0.get(row, 0, w);
                        dY.position(y * img.strideY);
                        dY.put(row, 0, w);
                    }
                }
            }

            // U and V through their beauty LUTs.
            ByteBuffer sU0 = src.getDataU();
            ByteBuffer sV0 = src.getDataV();
            // Chroma is not blurred; U goes through shadowCurve and V through brightCurve.
            copyPlaneWithLut(sU0, sU, dU, img.strideU, cw, ch, YuvPainter.shadowCurve);
            copyPlaneWithLut(sV0, sV, dV, img.strideV, cw, ch, YuvPainter.brightCurve);
        } else if (YuvPainter.accessoryNames.contains(name)) {
            // Accessory: passthrough YUV + paint overlay at snapshotted face position.
            ByteBuffer sY0 = src.getDataY();
            ByteBuffer sU0 = src.getDataU();
            ByteBuffer sV0 = src.getDataV();

            // Copying through the identity table leaves the values unchanged while converting
            // source strides to the pooled frame's strides.
            copyPlaneWithLut(sY0, src.getStrideY(), dY, img.strideY, w, h, YuvPainter.identityCurve);
            copyPlaneWithLut(sU0, sU, dU, img.strideU, cw, ch, YuvPainter.identityCurve);
            copyPlaneWithLut(sV0, sV, dV, img.strideV, cw, ch, YuvPainter.identityCurve);

            // Read snapshot once per frame — all overlay shapes share this face sample.
            FaceSnapshot faces = FaceTracker.latestSnapshot.get();
            long now = System.currentTimeMillis();
            // With no face, or one detected 500 ms ago or earlier, the frame stays an unchanged
            // copy.
            if (faces.faceCount <= 0 || now - faces.detectedAtMs >= 500) {
                // no recent face → passthrough only
            } else {
                // Every case derives its shapes from one face sample and passes faces to each
                // painter call. A name in accessoryNames with no case here draws nothing.
                switch (name) {
                    case "hat":
                        // With bounds x 100..300 and y 100..350: hcx=200, hw=200, hfaceH=250,
                        // hHatH=150, hHatW=133. The triangle base runs 134..266 at y=100 with its
                        // apex at y=-50, and the band spans x 147..253, y 40..60.
                        int hcx = (faces.boundsLeft + faces.boundsRight) / 2;
                        int hw = faces.boundsRight - faces.boundsLeft;
                        int hfaceH = faces.boundsBottom - faces.boundsTop;
                        int hHatH = hfaceH * 3 / 5;
                        int hHatW = hw * 2 / 3;
                        int hy = faces.boundsTop;
                        YuvPainter.fillTriangle(img, hcx - hHatW / 2, hy, hcx + hHatW / 2, hy,
                                hcx, hy - hHatH, faces, YuvPainter.yellowYuv);
                        // band
                        int brimH = hHatH / 3;
                        YuvPainter.fillRect(img, hcx - hHatW * 2 / 5, hy - brimH - hfaceH / 25,
                                hcx + hHatW * 2 / 5, hy - brimH + hfaceH / 25,
                                faces, YuvPainter.redYuv);
                        // pom-pom on top
                        YuvPainter.fillCircle(img, hcx, hy - hHatH, hw / 20,
                                faces, YuvPainter.whiteYuv);
                        break;

                    case "glasses":
                        int gxL = faces.leftEyeX;
                        int gxR = faces.rightEyeX;
                        // A negative eye x skips the glasses entirely.
                        if (gxL >= 0 && gxR >= 0) {
                            // Eyes 90 apart give lenses 30 wide and 24 tall; the bridge runs from
                            // 30 past the left eye to 30 before the right eye.
                            int gEyeSpan = gxR - gxL;
                            int gLensW = gEyeSpan / 3;
                            int gLensH = gLensW * 4 / 5;
                            int gy = (faces.leftEyeY + faces.rightEyeY) / 2;
                            YuvPainter.drawRing(img, gxL, faces.leftEyeY, gLensW, gLensH,
                                    faces, YuvPainter.blackYuv);
                            YuvPainter.drawRing(img, gxR, faces.rightEyeY, gLensW, gLensH,
                                    faces, YuvPainter.blackYuv);
                            // bridge
                            YuvPainter.fillRect(img, gxL + gLensW, gy - gLensW / 6,
                                    gxR - gLensW, gy + gLensW / 6,
                                    faces, YuvPainter.blackYuv);
                        }
                        break;

                    case "mask":
                        int mw = faces.boundsRight - faces.boundsLeft;
                        // The mask top sits an eighth of the face height below the eye midpoint;
                        // the body is inset by a tenth of the face width on each side, and the
                        // straps fill those insets.
                        int munderY = (faces.leftEyeY + faces.rightEyeY) / 2 + (faces.boundsBottom - faces.boundsTop) / 8;
                        int mbarW = mw / 10;
                        int mx0 = faces.boundsLeft + mbarW;
                        int mx1 = faces.boundsRight - mbarW;
                        YuvPainter.fillRect(img, mx0, munderY,
                                mx1, faces.boundsBottom,
                                faces, YuvPainter.greenYuv);
                        // straps
                        int mstrapY1 = munderY + (faces.boundsBottom - munderY) / 3;
                        int mstrapY2 = mstrapY1 + (faces.boundsBottom - munderY) / 6;
                        YuvPainter.fillRect(img, mx0 - mbarW, mstrapY1,
                                mx0, mstrapY2, faces, YuvPainter.greenYuv);
                        YuvPainter.fillRect(img, mx1, mstrapY1,
                                mx1 + mbarW, mstrapY2, faces, YuvPainter.greenYuv);
                        break;

                    case "halo":
                        int hcx2 = (faces.boundsLeft + faces.boundsRight) / 2;
                        // The ring is centred a fifth of the face height above the top edge; its
                        // width is 2/5 of the face width and its height is 3/4 of that width.
                        int hy2 = faces.boundsTop - (faces.boundsBottom - faces.boundsTop) / 5;
                        int hw2 = (faces.boundsRight - faces.boundsLeft) * 2 / 5;
                        YuvPainter.drawRing(img, hcx2, hy2, hw2, hw2 * 3 / 4,
                                faces, YuvPainter.yellowYuv);
                        break;

                    case "cat_ears":
                        int kcx = (faces.boundsLeft + faces.boundsRight) / 2;
                        int kw = faces.boundsRight - faces.boundsLeft;
                        int kEarH = (faces.boundsBottom - faces.boundsTop) * 2 / 5;
                        int kTop = faces.boundsTop;
                        // Each ear base spans from the face edge to a quarter width in from the
                        // centre, with the tip at 3/8 width and 2/5 face height above the top. The
                        // pink inner triangles are inset by kw/20 and are shorter.
                        int kLeftOuter = kcx - kw / 2;
                        int kLeftInner = kcx - kw / 4;
                        int kLeftTip = kcx - kw * 3 / 8;
                        int kTipY = kTop - kEarH;
                        YuvPainter.fillTriangle(img, kLeftOuter, kTop, kLeftInner, kTop,
                                kLeftTip, kTipY, faces, YuvPainter.blackYuv);
                        int kRightInner = kcx + kw / 4;
                        int kRightOuter = kcx + kw / 2;
                        int kRightTip = kcx + kw * 3 / 8;
                        YuvPainter.fillTriangle(img, kRightInner, kTop, kRightOuter, kTop,
                                kRightTip, kTipY, faces, YuvPainter.blackYuv);
                        // inner ears pink
                        int kInset = kw / 20;
                        int kInnerBaseY = kTop - kEarH / 10;
                        int kInnerTipY = kTop - kEarH * 3 / 4;
                        YuvPainter.fillTriangle(img, kLeftOuter + kInset, kInnerBaseY, kLeftInner - kInset, kInnerBaseY,
                                kLeftTip, kInnerTipY, faces, YuvPainter.pinkYuv);
                        YuvPainter.fillTriangle(img, kRightInner + kInset, kInnerBaseY, kRightOuter - kInset, kInnerBaseY,
                                kRightTip, kInnerTipY, faces, YuvPainter.pinkYuv);
                        break;

                    case "bunny":
                        int bcx = (faces.boundsLeft + faces.boundsRight) / 2;
                        int bw = faces.boundsRight - faces.boundsLeft;
                        int bfaceH = faces.boundsBottom - faces.boundsTop;
                        // The ear centres sit bw/5 to either side of the centre, half the ear span
                        // above the top edge; the pink inner ellipses are half as wide.
                        int bEarSpan = bfaceH * 3 / 4;
                        int by = faces.boundsTop - bEarSpan / 2;
                        int bEarW = bw / 8;
                        int bEarH = bEarSpan / 2;
                        int bOffset = bw / 5;
                        YuvPainter.fillEllipse(img, bcx - bOffset, by, bEarW, bEarH, faces, YuvPainter.whiteYuv);
                        YuvPainter.fillEllipse(img, bcx + bOffset, by, bEarW, bEarH, faces, YuvPainter.whiteYuv);
                        // inner ears pink
                        YuvPainter.fillEllipse(img, bcx - bOffset, by, bEarW / 2, bEarSpan * 2 / 5,
                                faces, YuvPainter.pinkYuv);
                        YuvPainter.fillEllipse(img, bcx + bOffset, by, bEarW / 2, bEarSpan * 2 / 5,
                                faces, YuvPainter.pinkYuv);
                        break;

                    case "crown":
                        int ccx = (faces.boundsLeft + faces.boundsRight) / 2;
                        int cFaceW = faces.boundsRight - faces.boundsLeft;
                        int cfaceH = faces.boundsBottom - faces.boundsTop;
                        int cBandH = cfaceH / 3;
                        int cBandW = cFaceW * 4 / 5;
                        int cy = faces.boundsTop - cBandH / 3;
                        YuvPainter.fillRect(img, ccx - cBandW / 2, cy, ccx + cBandW / 2,
                                faces.boundsTop, faces, YuvPainter.yellowYuv);
                        // 3 spikes
                        int cSpikeW = cBandW / 3;
                        int cSpikeH = cBandH * 2 / 3;
                        for (int i = 0; i < 3; i++) {
                            int scx = ccx - cBandW / 2 + cSpikeW / 2 + i * cSpikeW;
                            YuvPainter.fillTriangle(img, scx - cSpikeW / 2, cy,
                                    scx + cSpikeW / 2, cy, scx, cy - cSpikeH,
                                    faces, YuvPainter.yellowYuv);
                        }
                        // center jewel
                        YuvPainter.fillCircle(img, ccx, cy + cBandH / 6, cFaceW / 25,
                                faces, YuvPainter.redYuv);
                        break;

                    case "horns":
                        int rcx = (faces.boundsLeft + faces.boundsRight) / 2;
                        int rw = faces.boundsRight - faces.boundsLeft;
                        int rfaceH = faces.boundsBottom - faces.boundsTop;
                        int rTop = faces.boundsTop;
                        // Each horn runs from an inner point a tenth of the face height below the
                        // top, to the outer top corner, to a tip rw/8 further out and a third of
                        // the face height above the top.
                        int rInnerX = rw * 2 / 5;
                        int rInnerY = rfaceH / 10 + rTop;
                        int rLeftX = rcx - rw / 2;
                        int rRightX = rcx + rw / 2;
                        int rTipOut = rw / 8;
                        int rTipY = rTop - rfaceH / 3;
                        YuvPainter.fillTriangle(img, rcx - rInnerX, rInnerY, rLeftX, rTop,
                                rLeftX - rTipOut, rTipY, faces, YuvPainter.redYuv);
                        YuvPainter.fillTriangle(img, rcx + rInnerX, rInnerY, rRightX, rTop,
                                rRightX + rTipOut, rTipY, faces, YuvPainter.redYuv);
                        break;

                    case "dog_ears":
                        // Two upward triangles, each a third of the face width wide and half the
                        // face height tall, plus two flaps hanging a fifth of the face height
                        // below the top edge.
                        int dcx = (faces.boundsLeft + faces.boundsRight) / 2;
                        int dew = faces.boundsRight - faces.boundsLeft;
                        int dfaceH = faces.boundsBottom - faces.boundsTop;
                        int dty = faces.boundsTop;
                        // left triangle
                        YuvPainter.fillTriangle(img, dcx - dew / 2, dty, dcx - dew / 6, dty,
                                dcx - dew / 3, dty - dfaceH / 2, faces, YuvPainter.blueYuv);
                        // right triangle
                        YuvPainter.fillTriangle(img, dcx + dew / 6, dty, dcx + dew / 2, dty,
                                dcx + dew / 3, dty - dfaceH / 2, faces, YuvPainter.blueYuv);
                        // downward flaps
                        YuvPainter.fillTriangle(img, dcx - dew * 2 / 5, dty, dcx - dew / 5, dty,
                                dcx - dew * 3 / 10, dty + dfaceH / 5, faces, YuvPainter.blueYuv);
                        YuvPainter.fillTriangle(img, dcx + dew / 5, dty, dcx + dew * 2 / 5, dty,
                                dcx + dew * 3 / 10, dty + dfaceH / 5, faces, YuvPainter.blueYuv);
                        break;

                    case "shades":
                        int shxL = faces.leftEyeX;
                        int shxR = faces.rightEyeX;
                        if (shxL >= 0 && shxR >= 0) {
                            // Lens width is 3/5 of the eye span and lens height 2/3 of that width;
                            // the bridge spans between the inner lens edges.
                            int shLensW = (shxR - shxL) * 3 / 5;
                            int shLensH = shLensW * 2 / 3;
                            int shBridgeHalfH = shLensH / 10;
                            int shY = (faces.leftEyeY + faces.rightEyeY) / 2;
                            // left lens
                            YuvPainter.fillRect(img, shxL - shLensW / 2, faces.leftEyeY - shLensH / 2,
                                    shxL + shLensW / 2, faces.leftEyeY + shLensH / 2,
                                    faces, YuvPainter.blackYuv);
                            // right lens
                            YuvPainter.fillRect(img, shxR - shLensW / 2, faces.rightEyeY - shLensH / 2,
                                    shxR + shLensW / 2, faces.rightEyeY + shLensH / 2,
                                    faces, YuvPainter.blackYuv);
                            // bridge
                            YuvPainter.fillRect(img, shxL + shLensW / 2, shY - shBridgeHalfH,
                                    shxR - shLensW / 2, shY + shBridgeHalfH,
                                    faces, YuvPainter.blackYuv);
                        }
                        break;
                }
            }
        } else {
            // standard LUT path
            ByteBuffer sY0 = src.getDataY();
            int sYStride = src.getStrideY();
            ByteBuffer sU0 = src.getDataU();
            ByteBuffer sV0 = src.getDataV();

            // Copying the volatile fields into locals means each table is read once for this
            // frame.
            byte[] yLut = lutY;
            byte[] uLut = lutU;
            byte[] vLut = lutV;

            copyPlaneWithLut(sY0, sYStride, dY, img.strideY, w, h, yLut);
            copyPlaneWithLut(sU0, sU, dU, img.strideU, cw, ch, uLut);
            copyPlaneWithLut(sV0, sV, dV, img.strideV, cw, ch, vLut);
        }

        // Rewinding leaves each plane at position 0 for the consumer of the wrapped buffer.
        dY.rewind();
        dU.rewind();
        dV.rewind();

        // Hand the frame back to the pool once the wrapped buffer is released.
        ImageFrame pooledFrame = img;
        // img is assigned on two paths, so it is not effectively final and cannot be captured by
        // the lambda; pooledFrame can. The callback runs when the returned buffer is finally
        // released.
        return JavaI420Buffer.wrap(
                w,
                h,
                dY,
                img.strideY,
                dU,
                img.strideU,
                dV,
                img.strideV,
                () -> ImagePool.release(pooledFrame));
    }

    // ---- I420Buffer for processor ----

    @Override
    public final VideoFrame onFrame(VideoFrame frame) {
        // frameCount is a plain int incremented on every call, including passthrough frames.
        frameCount++;

        // Log state every 60 frames.
        if (frameCount % 60 == 1) {
            // Logs on frames 1, 61, 121 and so on.
            FaceSnapshot snap = FaceTracker.latestSnapshot.get();
            Log.i(TAG, "onFrame #" + frameCount
                    + " filter=" + (filterName == null ? "<none>" : filterName)
                    + " inFlight=" + ImagePool.inFlight.get()
                    + " face=" + snap.faceCount
                    + " fbox=[" + snap.boundsLeft + "," + snap.boundsTop
                    + "," + snap.boundsRight + "," + snap.boundsBottom + "]");
        }

        // A single read of the volatile name keeps one filter choice for the whole frame.
        String name = filterName;
        if (name == null) {
            return frame;
        }

        VideoFrame.Buffer srcBuffer = frame.getBuffer();
        VideoFrame.I420Buffer i420;

        try {
            // If conversion throws or returns null, the original frame is returned unchanged.
            i420 = srcBuffer.toI420();
        } catch (Throwable t) {
            return frame;
        }
        if (i420 == null) {
            return frame;
        }

        try {
            // Feed every third frame to face detection when the filter needs faces.
            boolean needsFaces = "beauty".equals(name) || YuvPainter.accessoryNames.contains(name);
            // Sends frames 3, 6, 9 and so on. Results come back only through latestSnapshot, so
            // overlays follow the latest detection finished before this frame, not detection of
            // this frame.
            if (needsFaces && (frameCount % 3) == 0) {
                try {
                    // A conversion or enqueue failure is only logged; filtering of this frame
                    // continues.
                    byte[] nv21 = FaceTracker.i420ToNv21(i420);
                    FaceTracker.enqueueFrame(i420.getWidth(), i420.getHeight(),
                            frame.getRotation(), nv21);
                } catch (Throwable t) {
                    Log.w(TAG, "face enqueue failed", t);
                }
            }

            JavaI420Buffer filtered = applyFilter(i420, name);
            long outTsNs = frame.getTimestampNs();
            // The new frame keeps the original rotation and timestamp, and its buffer is the
            // pooled one from applyFilter.
            return new VideoFrame(filtered, frame.getRotation(), outTsNs);
        } catch (Throwable t) {
            Log.w(TAG, "filter " + name + " failed; passthrough", t);
            return frame;
        } finally {
            // Runs on every path after a successful toI420, including failures. applyFilter has
            // already copied the data, so the returned frame does not depend on i420.
            i420.release();
        }
    }
}
