package com.obvenia.obvenia_mobile;

import android.graphics.PointF;
import android.graphics.Rect;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import detection.DetectorImpl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import vision.DetectedFace;
import vision.Landmark;

/**
 * The start (not a test; surefire's default run does not pick it up): launches MainActivity in
 * Robolectric, plays the Dart side from the call script named by -Dscript=FILE, prints each reply
 * and each call or event the app sends to Dart, then destroys the activity.
 *
 * Script lines: {@code CHANNEL METHOD [JSON arguments]}, {@code listen CHANNEL},
 * {@code wait MILLISECONDS}; blank lines and lines starting with # are skipped. The device's part:
 * {@code wav FILE} serves a WAV file through the media extractor; {@code camera TRACK} starts a
 * local camera track; {@code faces [{"box":[l,t,r,b],"landmarks":{"4":[x,y]}}]} sets the faces
 * the detector sees; {@code frame TRACK {"width":w,"height":h,"y":Y,"u":U,"v":V,"probe":[[x,y]]}}
 * captures a flat frame and prints the processed frame's Y, U and V at each probe point.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) throw new IllegalArgumentException("name the call script with -Dscript=FILE");
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        DartPlayer dart = DartPlayer.start();
        dart.onReceived = r -> System.out.println("<< " + r);
        System.out.println("started " + dart.activity.getClass().getName());
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("listen")) {
                dart.listen(words[1]);
            } else if (words[0].equals("wait")) {
                dart.waitFor(Long.parseLong(words[1]));
            } else if (words[0].equals("wav")) {
                DartPlayer.hostWav(words[1]);
            } else if (words[0].equals("camera")) {
                plugin(dart).localTracks.put(words[1], new LocalVideoTrack(words[1]));
            } else if (words[0].equals("faces")) {
                DetectorImpl.faces = faces(new JSONArray(words[1] + (words.length > 2 ? " " + words[2] : "")));
            } else if (words[0].equals("frame")) {
                frame(dart, (LocalVideoTrack) plugin(dart).getLocalTrack(words[1]), new JSONObject(words[2]));
            } else {
                Object args = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                System.out.println("< " + dart.call(words[0], words[1], args));
            }
        }
        dart.destroy();
        System.out.println("destroyed; channels still registered: " + dart.messenger.methodHandlers.keySet());
    }

    static FlutterWebRTCPlugin plugin(DartPlayer dart) {
        return (FlutterWebRTCPlugin) dart.activity.getFlutterEngine().pluginRegistry.plugins.get(FlutterWebRTCPlugin.class);
    }

    static List<DetectedFace> faces(JSONArray json) throws Exception {
        List<DetectedFace> faces = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject o = json.getJSONObject(i);
            JSONArray b = o.getJSONArray("box");
            DetectedFace face = new DetectedFace(new Rect(b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3)));
            JSONObject marks = o.optJSONObject("landmarks");
            for (Iterator<String> k = marks == null ? new ArrayList<String>().iterator() : marks.keys(); k.hasNext(); ) {
                String type = k.next();
                JSONArray p = marks.getJSONArray(type);
                face.landmarks.put(Integer.parseInt(type), new Landmark(new PointF((float) p.getDouble(0), (float) p.getDouble(1))));
            }
            faces.add(face);
        }
        return faces;
    }

    /** The camera captures one flat frame; the processed frame's samples are printed. */
    static void frame(DartPlayer dart, LocalVideoTrack track, JSONObject o) throws Exception {
        int w = o.getInt("width"), h = o.getInt("height"), cw = (w + 1) / 2, ch = (h + 1) / 2;
        JSONArray probes = o.optJSONArray("probe");
        track.sink = f -> {
            VideoFrame.I420Buffer b = (VideoFrame.I420Buffer) f.getBuffer();
            StringBuilder sb = new StringBuilder("frame " + track.id() + " " + b.getWidth() + "x" + b.getHeight());
            for (int i = 0; probes != null && i < probes.length(); i++) {
                int x = probes.optJSONArray(i).optInt(0), y = probes.optJSONArray(i).optInt(1);
                sb.append(String.format(" (%d,%d) Y=%d U=%d V=%d", x, y, b.getDataY().get(y * b.getStrideY() + x) & 0xFF,
                        b.getDataU().get(y / 2 * b.getStrideU() + x / 2) & 0xFF, b.getDataV().get(y / 2 * b.getStrideV() + x / 2) & 0xFF));
            }
            System.out.println("<< " + sb);
        };
        track.onFrameCaptured(new VideoFrame(JavaI420Buffer.wrap(w, h, plane(w * h, o.getInt("y")), w,
                plane(cw * ch, o.getInt("u")), cw, plane(cw * ch, o.getInt("v")), cw, null), 0, System.nanoTime()));
        dart.idle();
    }

    static ByteBuffer plane(int size, int value) {
        ByteBuffer b = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) b.put(i, (byte) value);
        return b;
    }

    /** JSON as the Flutter codec hands it to the app: maps, lists, Integer/Long/Double, null. */
    static Object toJava(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, toJava(o.get(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(toJava(a.get(i)));
            return list;
        }
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) return ((Long) json).intValue();
        return json;
    }
}
