/*
 * Exercises the "obvenia.camera_filter" channel end to end: attach to a LocalVideoTrack registered
 * with the WebRTC plugin, switch filters and detach, collecting each output frame from the track's
 * sink. Frames are built as I420 with one value per plane, and single samples of the output are
 * read to check filter values, the reuse of output planes through ImagePool, and face tracking
 * against a stubbed DetectorImpl. setUp resets FaceTracker's snapshot and processing flag and the
 * detector's stub faces and failure, which are static and would otherwise carry over from one test
 * to the next.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import com.obvenia.obvenia_mobile.DartPlayer;

import detection.DetectorImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import vision.DetectedFace;
import vision.Landmark;

/** The camera filter channel, the frames of an attached track, and face tracking, end to end. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilterTest {
    static final String CH = "obvenia.camera_filter";
    DartPlayer dart;
    /**
     * Registered under "cam", the id attach looks up; any other id such as "front" is not found.
     */
    LocalVideoTrack track = new LocalVideoTrack("cam");
    /**
     * Output frames in arrival order; the tests index them by how many frames have been captured.
     */
    final List<VideoFrame> out = new ArrayList<>();

    @Before
    public void setUp() {
        FaceTracker.latestSnapshot.set(FaceSnapshot.EMPTY);
        FaceTracker.processing.set(false);
        DetectorImpl.faces = Collections.emptyList();
        DetectorImpl.failure = null;
        dart = DartPlayer.start();
        plugin().localTracks.put("cam", track);
        // Each frame is retained before it is kept, so it stays valid while read; for pooled
        // output this keeps ImagePool.inFlight raised until the test releases the frame.
        track.sink = f -> { f.retain(); out.add(f); };
    }

    FlutterWebRTCPlugin plugin() {
        return (FlutterWebRTCPlugin) dart.activity.getFlutterEngine().pluginRegistry.plugins.get(FlutterWebRTCPlugin.class);
    }

    static VideoFrame frame(int w, int h, int y, int u, int v) {
        // Chroma planes are ceil(w/2) by ceil(h/2): 6x2 gives 3x1 = 3 bytes, and 11x11 gives 6x6 =
        // 36.
        int c = (w + 1) / 2 * ((h + 1) / 2);
        // The frame has rotation 0, timestamp 7 ns, and no release callback.
        return new VideoFrame(JavaI420Buffer.wrap(w, h, fill(w * h, y), w, fill(c, u), (w + 1) / 2, fill(c, v), (w + 1) / 2, null), 0, 7L);
    }

    static ByteBuffer fill(int n, int value) {
        // Direct buffers filled with absolute puts, so their position stays at 0.
        ByteBuffer b = ByteBuffer.allocateDirect(n);
        for (int i = 0; i < n; i++) b.put(i, (byte) value);
        return b;
    }

    /** Sample of a plane (0 Y, 1 U, 2 V) of an output frame. */
    static int at(VideoFrame f, int plane, int x, int y) {
        VideoFrame.I420Buffer b = (VideoFrame.I420Buffer) f.getBuffer();
        ByteBuffer d = plane == 0 ? b.getDataY() : plane == 1 ? b.getDataU() : b.getDataV();
        int stride = plane == 0 ? b.getStrideY() : plane == 1 ? b.getStrideU() : b.getStrideV();
        // For U and V, x and y are chroma coordinates, half the luma ones; a 4x4 frame has 2x2
        // chroma planes.
        return d.get(y * stride + x) & 0xFF;
    }

    Map<String, Object> arg(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    @Test
    public void attachSetFilterAndDetachThroughTheChannel() {
        // Before any track is attached, setFilter answers false.
        assertEquals(false, dart.call(CH, "setFilter", arg("filterId", "noir")).value);
        // An empty trackId is rejected as a bad argument before any track is looked up.
        assertEquals("BAD_ARG", dart.call(CH, "attach", arg("trackId", "")).errorCode);
        assertEquals("TRACK_NOT_FOUND", dart.call(CH, "attach", arg("trackId", "front")).errorCode);
        assertEquals(true, dart.call(CH, "attach", arg("trackId", "cam")).value);
        VideoFrame in = frame(4, 4, 100, 90, 200);
        track.onFrameCaptured(in);
        assertEquals(100, at(out.get(0), 0, 1, 1)); // identity tables until a filter is set
        assertEquals(true, dart.call(CH, "setFilter", arg("filterId", "noir")).value);
        track.onFrameCaptured(in);
        assertEquals(83, at(out.get(1), 0, 3, 3)); // (100/255 - 0.5) * 1.6 + 0.5, times 255
        // Noir sets both chroma planes to neutral 128.
        assertEquals(128, at(out.get(1), 1, 0, 0));
        assertEquals(128, at(out.get(1), 2, 1, 1));
        // The input timestamp is carried through to the filtered frame.
        assertEquals(7L, out.get(1).getTimestampNs());

        // One face is set before detaching, so clearing it to EMPTY can be seen.
        FaceTracker.latestSnapshot.set(new FaceSnapshot(1, 0, 0, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, 4, 0, 1L));
        assertEquals(true, dart.call(CH, "detach", null).value);
        assertSame(FaceSnapshot.EMPTY, FaceTracker.latestSnapshot.get());
        track.onFrameCaptured(in);
        // Once detached, the track passes the captured frame on unchanged, as the same object.
        assertSame(in, out.get(2));

        dart.activity.getFlutterEngine().pluginRegistry.plugins.clear();
        FlutterWebRTCPlugin.sharedSingleton = null;
        // With no plugin registered and no shared singleton, attach reports WEBRTC_UNAVAILABLE.
        assertEquals("WEBRTC_UNAVAILABLE", dart.call(CH, "attach", arg("trackId", "cam")).errorCode);
    }

    @Test
    public void attachedTrackFiltersFramesFromPooledBuffers() {
        dart.call(CH, "attach", arg("trackId", "cam"));
        dart.call(CH, "setFilter", arg("filterId", "fade"));
        // inFlight is process-wide, so only its change during this test is checked.
        int before = ImagePool.inFlight.get();
        // 6x2 frame with black Y, U at 0 and V at 255.
        track.onFrameCaptured(frame(6, 2, 0, 0, 255));
        assertEquals(35, at(out.get(0), 0, 5, 1)); // fade lifts black
        // Fade pulls chroma towards the middle: U goes from 0 to 44 and V from 255 to 210.
        assertEquals(44, at(out.get(0), 1, 2, 0));
        assertEquals(210, at(out.get(0), 2, 2, 0));
        assertEquals(before + 1, ImagePool.inFlight.get()); // the sink still holds it
        out.get(0).release();
        assertEquals(before, ImagePool.inFlight.get());
        // Pool key for 6x2, built as ImagePool.release builds it: width in the high 32 bits,
        // height in the low.
        Queue<?> queue = (Queue<?>) ImagePool.pools.get(6L << 32 | 2);
        Object pooled = queue.peek();
        assertEquals(1, queue.size());
        track.onFrameCaptured(frame(6, 2, 0, 0, 255));
        assertTrue(queue.isEmpty()); // the second frame took the pooled planes
        out.get(1).release();
        // The frame released second is the one taken from the queue, so planes of this size are
        // reused.
        assertSame(pooled, queue.peek());

        // beauty with no face: 5x5 blur over the whole Y plane, tone-mapped; U and V shifted
        dart.call(CH, "setFilter", arg("filterId", "beauty"));
        VideoFrame in = frame(11, 11, 100, 50, 50);
        ((VideoFrame.I420Buffer) in.getBuffer()).getDataY().put(5 * 11 + 5, (byte) 200);
        track.onFrameCaptured(in);
        // Row 3 lies within the 5x5 window around the bright sample at (5,5): (24*100 + 200) / 25
        // = 104 before the curve.
        assertEquals(YuvPainter.sineCurve[104] & 0xFF, at(out.get(2), 0, 5, 3));
        // Row 2 is three rows from the bright sample, outside the window, so it stays at 100
        // before the curve.
        assertEquals(YuvPainter.sineCurve[100] & 0xFF, at(out.get(2), 0, 5, 2));
        // Chroma at 50 comes out as 40 in U and 64 in V.
        assertEquals(40, at(out.get(2), 1, 0, 0));
        assertEquals(64, at(out.get(2), 2, 0, 0));
    }

    @Test
    public void facesFoundInFramesPlaceTheAccessory() {
        DetectedFace face = new DetectedFace(new Rect(20, 16, 44, 40));
        face.landmarks.put(4, new Landmark(new PointF(26, 24)));
        face.landmarks.put(10, new Landmark(new PointF(38.7f, 24)));
        // The stub detector reports this single face for every frame.
        DetectorImpl.faces = Collections.singletonList(face);
        dart.call(CH, "attach", arg("trackId", "cam"));
        dart.call(CH, "setFilter", arg("filterId", "shades"));
        for (int i = 0; i < 3; i++) track.onFrameCaptured(frame(64, 48, 120, 128, 128));
        assertTrue(FaceTracker.processing.get()); // the third frame went to the detector
        // Once idle, detection has finished and the processing flag is clear again.
        dart.idle();
        assertFalse(FaceTracker.processing.get());
        FaceSnapshot s = (FaceSnapshot) FaceTracker.latestSnapshot.get();
        assertEquals(1, s.faceCount);
        // The landmark at x 38.7 is stored as 38, so the coordinate is truncated rather than
        // rounded.
        assertEquals(38, s.rightEyeX);
        assertEquals(64, s.rawWidth);

        track.onFrameCaptured(frame(64, 48, 120, 128, 128));
        // The fourth output frame, painted with the snapshot the detector just produced.
        VideoFrame f = out.get(3);
        assertEquals(16, at(f, 0, 26, 24)); // black lenses on both eyes
        assertEquals(16, at(f, 0, 23, 22));
        assertEquals(16, at(f, 0, 38, 25));
        assertEquals(120, at(f, 0, 32, 24)); // the bridge is 0 high here
        // Six rows below the first lens centre lies outside the lens, so Y keeps its 120.
        assertEquals(120, at(f, 0, 26, 30));

        // A failing detector still clears the processing flag, and the previous snapshot is kept
        // as the same object.
        DetectorImpl.failure = new IllegalStateException("no model");
        for (int i = 0; i < 3; i++) track.onFrameCaptured(frame(64, 48, 120, 128, 128));
        assertTrue(FaceTracker.processing.get());
        dart.idle();
        assertFalse(FaceTracker.processing.get());
        assertSame(s, FaceTracker.latestSnapshot.get());
    }
}
