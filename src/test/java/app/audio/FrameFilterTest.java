/*
 * Checks the parts under the filters directly, without a channel: the Y lookup tables that
 * CameraFilterHandler.setFilter and YuvPainter.filterCurve produce, clamped at 0 and 255;
 * YuvPainter's drawing, which maps canvas points of a rotated frame onto the raw planes and clips
 * shapes to the canvas; and FaceResultHandler, which turns detector results into a FaceSnapshot
 * clipped to the rotated frame. Painted samples are found by MARK's Y of 200 on planes that start
 * at zero.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import engine.FlutterEngine;

import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vision.DetectedFace;

/** The rules under the filters: lookup tables, painting on rotated frames, face snapshots. */
@RunWith(RobolectricTestRunner.class)
public class FrameFilterTest {
    /**
     * Y, U and V written by the painters; marked counts Y samples equal to 200.
     */
    static final int[] MARK = {200, 10, 20};

    static ImageFrame image(int w, int h) {
        int c = (w + 1) / 2 * ((h + 1) / 2);
        // Tight planes: the Y stride equals the width and the chroma strides are ceil(w/2).
        return new ImageFrame(w, h, ByteBuffer.allocateDirect(w * h), ByteBuffer.allocateDirect(c), ByteBuffer.allocateDirect(c), w, (w + 1) / 2, (w + 1) / 2);
    }

    static FaceSnapshot snap(int w, int h, int rotation) {
        // One face with zero bounds and every landmark at -1; only the raw size and rotation vary
        // between tests.
        return new FaceSnapshot(1, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, w, h, rotation, 0L);
    }

    static int marked(ImageFrame f) {
        int n = 0;
        for (int i = 0; i < f.width * f.height; i++) if ((f.dataY.get(i) & 0xFF) == 200) n++;
        return n;
    }

    static byte[] yTable(String filter) {
        FlutterEngine engine = new FlutterEngine();
        // A fresh engine and processor per call, so each table comes from a clean handler; replies
        // are ignored.
        CameraFilterHandler handler = new CameraFilterHandler(engine.dartExecutor.binaryMessenger, engine);
        handler.processor = new FrameFilterProcessor();
        handler.setFilter(filter, new MethodChannel.Result() {
            public void success(Object result) {}
            public void error(String code, String message, Object details) {}
            public void notImplemented() {}
        });
        return handler.processor.lutY;
    }

    @Test
    public void lookupTablesClampAtTheirEnds() {
        byte[] clarendon = yTable("clarendon");
        assertEquals(10, clarendon[0] & 0xFF);
        assertEquals(255, clarendon[255] & 0xFF);
        byte[] fade = yTable("fade");
        assertEquals(35, fade[0] & 0xFF);
        assertEquals(234, fade[255] & 0xFF);
        // Sparkle leaves the Y table as the identity curve.
        assertArrayEquals(YuvPainter.identityCurve, yTable("sparkle"));

        byte[] dramatic = YuvPainter.filterCurve("dramatic", false);
        assertEquals(0, dramatic[20] & 0xFF);
        assertEquals(255, dramatic[240] & 0xFF);
        // With the flag true, lark maps 251 to 255, while with the flag false it maps 255 to 223,
        // so the flag selects another table.
        assertEquals(255, YuvPainter.filterCurve("lark", true)[251] & 0xFF);
        byte[] lark = YuvPainter.filterCurve("lark", false);
        assertEquals(32, lark[0] & 0xFF);
        assertEquals(223, lark[255] & 0xFF);
        byte[] sepia = YuvPainter.filterCurve("sepia", true);
        assertEquals(75, sepia[0] & 0xFF);
        assertEquals(152, sepia[255] & 0xFF);
        assertEquals(0, YuvPainter.filterCurve("cool", false)[11] & 0xFF);
        // A null filter yields the identity curve.
        assertArrayEquals(YuvPainter.identityCurve, YuvPainter.filterCurve(null, true));
        assertEquals(0, YuvPainter.shadowCurve[10] & 0xFF);
        assertEquals(255, YuvPainter.brightCurve[241] & 0xFF);
    }

    @Test
    public void putPixelMapsTheRotatedCanvasOntoRawPlanes() {
        // raw frame 8x6; canvas point (1, 2)
        int[][] expected = {{90, 2, 4}, {180, 6, 3}, {270, 5, 1}};
        // Rows are {rotation, raw x, raw y}: at 90 raw is (cy, 5 - cx) = (2, 4); at 180 it is (7 -
        // cx, 5 - cy) = (6, 3); at 270 it is (7 - cy, cx) = (5, 1).
        for (int[] e : expected) {
            ImageFrame f = image(8, 6);
            YuvPainter.putPixel(f, 1, 2, snap(8, 6, e[0]), MARK);
            assertEquals("rotation " + e[0], 200, f.dataY.get(e[2] * 8 + e[1]) & 0xFF);
            assertEquals(1, marked(f));
            // Chroma index (y >> 1) * 4 + (x >> 1), since an 8-wide frame has a chroma stride of
            // 4.
            assertEquals(10, f.dataU.get((e[2] >> 1) * 4 + (e[1] >> 1)));
            assertEquals(20, f.dataV.get((e[2] >> 1) * 4 + (e[1] >> 1)));
        }
        // at 90 the canvas is 6 wide and 8 tall
        ImageFrame f = image(8, 6);
        // x 6 lies outside the 6-wide canvas, so nothing is painted.
        YuvPainter.putPixel(f, 6, 0, snap(8, 6, 90), MARK);
        assertEquals(0, marked(f));
        YuvPainter.putPixel(f, 0, 7, snap(8, 6, 90), MARK);
        // At 90, canvas (0, 7) maps to raw (7, 5), the last sample of the plane.
        assertEquals(200, f.dataY.get(5 * 8 + 7) & 0xFF);
    }

    @Test
    public void shapesAreClippedAtTheFrameEdge() {
        ImageFrame f = image(8, 6);
        // Points with x, y >= 0 and x*x + y*y <= 4: (0,0), (1,0), (2,0), (0,1), (1,1) and (0,2),
        // six in all.
        YuvPainter.fillCircle(f, 0, 0, 2, snap(8, 6, 0), MARK);
        assertEquals(6, marked(f)); // the quarter of the disk inside the frame
        assertEquals(200, f.dataY.get(2) & 0xFF);
        assertEquals(200, f.dataY.get(2 * 8) & 0xFF);

        ImageFrame g = image(8, 6);
        YuvPainter.fillRect(g, -3, 6, 100, 100, snap(8, 6, 90), MARK);
        assertEquals(12, marked(g)); // canvas columns 0..5, rows 6..7
        assertEquals(200, g.dataY.get(5 * 8 + 7) & 0xFF);
        // With FaceSnapshot.EMPTY as the frame description nothing is painted, though the triangle
        // covers the whole frame.
        YuvPainter.fillTriangle(g, -20, -20, 40, -20, 10, 40, FaceSnapshot.EMPTY, MARK);
        assertEquals(12, marked(g));
    }

    @Test
    public void faceBoxIsClippedToTheRotatedFrame() {
        // Set first so that its clearing by the handler can be seen.
        FaceTracker.processing.set(true);
        // At 90 the 64x48 frame becomes 48 wide and 64 tall, so left -5 clips to 0, right 60 to 48
        // and bottom 70 to 64.
        new FaceResultHandler(64, 48, 90).invoke(Collections.singletonList(new DetectedFace(new Rect(-5, 10, 60, 70))));
        FaceSnapshot s = (FaceSnapshot) FaceTracker.latestSnapshot.get();
        assertEquals(Arrays.asList(0, 10, 48, 64), Arrays.asList(s.boundsLeft, s.boundsTop, s.boundsRight, s.boundsBottom));
        assertEquals(Arrays.asList(-1, 64, 48, 90), Arrays.asList(s.leftEyeX, s.rawWidth, s.rawHeight, s.rotation));
        assertFalse(FaceTracker.processing.get());

        FaceTracker.processing.set(true);
        // No faces gives the shared EMPTY snapshot, and the flag is still cleared.
        new FaceResultHandler(64, 48, 0).invoke(Collections.emptyList());
        assertSame(FaceSnapshot.EMPTY, FaceTracker.latestSnapshot.get());
        assertFalse(FaceTracker.processing.get());
    }
}
