/*
 * Attaches a frame filter processor to a flutter_webrtc local video track and switches its Y, U
 * and V lookup tables by filter name. attachProcessor finds the WebRTC plugin through the main
 * engine's registry, or else the shared singleton. It then finds the LocalVideoTrack by id and
 * adds a new processor whose tables start as identity tables. setFilter later replaces those
 * tables on the same processor object. The processor and its track id live in two fields: attach
 * sets them together after first detaching any earlier processor, and detachProcessor clears them
 * together. Track lookup falls back to reflective scans of the plugin's map fields and logs their
 * contents when nothing matches.
 */
package app.audio;

import io.flutter.plugin.common.MethodChannel;

import android.util.Log;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.LocalTrack;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import io.flutter.plugin.common.BinaryMessenger;

import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

import kotlin.ranges.RangesKt;

import engine.FlutterEngine;

import plugins.Plugin;

import kotlin.jvm.internal.Intrinsics;


public final class CameraFilterHandler {
    public final MethodChannel channel;
    public final FlutterEngine mainEngine;
    /**
     * Id of the track the current processor was added to; it is set only after addProcessor
     * returns and is nulled by detachProcessor.
     */
    public String trackId;
    /**
     * The attached processor, or null. setFilter edits this object's tables in place and answers
     * false while it is null.
     */
    public FrameFilterProcessor processor;

    public CameraFilterHandler(BinaryMessenger binaryMessenger, FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(binaryMessenger, "messenger");
        Intrinsics.checkNotNullParameter(flutterEngine, "mainEngine");
        this.mainEngine = flutterEngine;
        this.channel = new MethodChannel(binaryMessenger, "obvenia.camera_filter");
    }

    /**
     * Diagnostic only. For each declared field of obj's runtime class that holds a Map, it logs
     * the entry count, then one line per entry with the key, the value's class and an id. The id
     * is the track id, a stream summary or '?'. str is the prefix printed before each field name.
     * Inherited fields are not visited, because getDeclaredFields covers only the class itself.
     */
    public static void dumpMapFields(Object obj, String str) {
        Field[] declaredFields = obj.getClass().getDeclaredFields();
        Intrinsics.checkNotNullExpressionValue(declaredFields, "getDeclaredFields(...)");
        for (Field field : declaredFields) {
            try {
                // Needed to read private fields. A failure here or in get is swallowed by the
                // outer catch, so one unreadable field does not stop the dump.
                field.setAccessible(true);
                Object value = field.get(obj);
                Map map;
                if (value instanceof Map) {
                    map = (Map) value;
                } else {
                    map = null;
                }
                if (map != null) {
                    Log.w("CameraFilterPlugin", "  " + str + "." + field.getName() + " has " + map.size() + " entries");
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        Object key = entry.getKey();
                        Object value2 = entry.getValue();
                        String name = value2 != null ? value2.getClass().getName() : "null";
                        String str2;
                        // If reading the id throws, '?' is printed and the loop carries on with
                        // the remaining entries.
                        try {
                            if (value2 instanceof MediaStreamTrack) {
                                str2 = ((MediaStreamTrack) value2).id();
                            } else if (value2 instanceof MediaStream) {
                                // Example: a stream with id abc and two video tracks prints
                                // stream(abc, video=2).
                                str2 = "stream(" + ((MediaStream) value2).getId() + ", video=" + ((MediaStream) value2).videoTracks.size() + ")";
                            } else {
                                str2 = "?";
                            }
                        } catch (Throwable th2) {
                            str2 = "?";
                        }
                        Log.w("CameraFilterPlugin", "    key=" + key + " class=" + name + " id=" + str2);
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Looks one level into obj. It scans the values of every Map held in obj's own declared fields
     * and returns the first LocalVideoTrack whose id equals str, or null if none does. When two
     * tracks share the id, the map's iteration order decides which one is returned. Any exception
     * while reading a field or walking its map skips the rest of that field.
     */
    public static LocalVideoTrack findTrackInFields(Object obj, String str) {
        Field[] declaredFields = obj.getClass().getDeclaredFields();
        Intrinsics.checkNotNullExpressionValue(declaredFields, "getDeclaredFields(...)");
        for (Field field : declaredFields) {
            try {
                field.setAccessible(true);
                Object value = field.get(obj);
                Map map = null;
                if (value instanceof Map) {
                    map = (Map) value;
                }
                if (map != null) {
                    for (Object next : map.values()) {
                        if (next instanceof LocalVideoTrack) {
                            if (Intrinsics.areEqual(((LocalVideoTrack) next).id(), str)) {
                                Log.i("CameraFilterPlugin", "found LocalVideoTrack " + str + " via " + obj.getClass().getSimpleName() + "." + field.getName());
                                return (LocalVideoTrack) next;
                            }
                        } else if (next instanceof MediaStream) {
                            for (VideoTrack track : ((MediaStream) next).videoTracks) {
                                Intrinsics.areEqual(track.id(), str);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Resolves a track id in three widening steps and returns at the first hit. First it asks the
     * plugin's getLocalTrack. Next it scans maps held directly in the plugin's fields. Last it
     * scans maps inside each object those fields point to. A getLocalTrack result that is not a
     * LocalVideoTrack counts as a miss. When every step fails, it logs all reachable maps and
     * returns null, so callers must handle null.
     */
    public static LocalVideoTrack findLocalVideoTrack(FlutterWebRTCPlugin flutterWebRTCPlugin, String str) {
        LocalVideoTrack localVideoTrack;
        LocalTrack localTrack = flutterWebRTCPlugin.getLocalTrack(str);
        if (localTrack instanceof LocalVideoTrack) {
            localVideoTrack = (LocalVideoTrack) localTrack;
        } else {
            localVideoTrack = null;
        }
        if (localVideoTrack != null) {
            Log.d("CameraFilterPlugin", "found track " + str + " via getLocalTrack()");
            return localVideoTrack;
        }
        LocalVideoTrack trackInFields = findTrackInFields(flutterWebRTCPlugin, str);
        if (trackInFields != null) {
            return trackInFields;
        }
        Field[] declaredFields = flutterWebRTCPlugin.getClass().getDeclaredFields();
        Intrinsics.checkNotNullExpressionValue(declaredFields, "getDeclaredFields(...)");
        for (Field field : declaredFields) {
            try {
                field.setAccessible(true);
                Object obj = field.get(flutterWebRTCPlugin);
                // Nulls are skipped because findTrackInFields calls getClass on its argument. Map
                // fields were already covered by the previous step.
                if (obj != null && !(obj instanceof Map) && !(obj instanceof String) && !obj.getClass().isPrimitive()) {
                    LocalVideoTrack trackInFields2 = findTrackInFields(obj, str);
                    if (trackInFields2 != null) {
                        return trackInFields2;
                    }
                }
            } catch (Throwable th) {
            }
        }
        // Reached only when every lookup missed. The dump covers the same two levels that were
        // searched above.
        Log.w("CameraFilterPlugin", "track " + str + " not found anywhere — dumping reachable maps:");
        try {
            dumpMapFields(flutterWebRTCPlugin, "plugin");
            Field[] declaredFields2 = flutterWebRTCPlugin.getClass().getDeclaredFields();
            Intrinsics.checkNotNullExpressionValue(declaredFields2, "getDeclaredFields(...)");
            for (Field field2 : declaredFields2) {
                try {
                    field2.setAccessible(true);
                    Object obj2 = field2.get(flutterWebRTCPlugin);
                    if (obj2 != null && !(obj2 instanceof Map) && !(obj2 instanceof String) && !obj2.getClass().isPrimitive()) {
                        dumpMapFields(obj2, "plugin." + field2.getName());
                    }
                } catch (Throwable th2) {
                }
            }
        } catch (Throwable th3) {
            // Errors for single fields are swallowed inside the loop. Only a failure outside it,
            // such as getDeclaredFields inside the first dumpMapFields call, arrives here.
            Log.w("CameraFilterPlugin", "  dump failed: " + th3.getMessage());
        }
        return null;
    }

    /**
     * Does nothing unless both trackId and processor are set. The track is looked up again by id,
     * so if it can no longer be found the processor is not removed from it. Even then,
     * FaceTracker.latestSnapshot is reset to EMPTY and both fields are nulled.
     */
    public final void detachProcessor() {
        String str = this.trackId;
        FrameFilterProcessor frameFilterProcessor = this.processor;
        if (str != null && frameFilterProcessor != null) {
            try {
                FlutterWebRTCPlugin plugin = findFlutterPlugin();
                LocalVideoTrack track = plugin != null ? findLocalVideoTrack(plugin, str) : null;
                if (track != null) {
                    track.removeProcessor(frameFilterProcessor);
                }
            } catch (Throwable th) {
                // A failure to find or remove the track is only logged. It does not keep the
                // fields set, so a later attach starts with both fields null.
                Log.w("CameraFilterPlugin", "detach failed cleanly", th);
            }
            FaceTracker.latestSnapshot.set(FaceSnapshot.EMPTY);
            this.processor = null;
            this.trackId = null;
        }
    }

    /**
     * Replies with BAD_ARG for a null or empty id, WEBRTC_UNAVAILABLE when no plugin is found, and
     * TRACK_NOT_FOUND when the id resolves to no LocalVideoTrack. Otherwise it replies true after
     * the processor is added.
     */
    public final void attachProcessor(String str, MethodChannel.Result result) {
        if (str == null || str.length() == 0) {
            result.error("BAD_ARG", "trackId is required", null);
            return;
        }
        // Detaching runs before the new lookups, so an attach that fails afterwards still leaves
        // processor and trackId null.
        detachProcessor();
        FlutterWebRTCPlugin plugin = findFlutterPlugin();
        if (plugin == null) {
            result.error("WEBRTC_UNAVAILABLE", "flutter_webrtc plugin not initialised", null);
            return;
        }
        LocalVideoTrack track = findLocalVideoTrack(plugin, str);
        if (track == null) {
            result.error("TRACK_NOT_FOUND", "no LocalVideoTrack with id=".concat(str), null);
            return;
        }
        // Each table starts as an identity table: entry i holds i for i = 0..255, so every value
        // maps to itself until setFilter installs a curve. Values 128..255 are stored as negative
        // bytes with the same bit pattern, for example 255 becomes -1.
        FrameFilterProcessor frameFilterProcessor = new FrameFilterProcessor();
        byte[] bArr = new byte[256];
        for (int i = 0; i < 256; i++) {
            bArr[i] = (byte) i;
        }
        frameFilterProcessor.lutY = bArr;
        byte[] bArr2 = new byte[256];
        for (int i2 = 0; i2 < 256; i2++) {
            bArr2[i2] = (byte) i2;
        }
        frameFilterProcessor.lutU = bArr2;
        byte[] bArr3 = new byte[256];
        for (int i3 = 0; i3 < 256; i3++) {
            bArr3[i3] = (byte) i3;
        }
        frameFilterProcessor.lutV = bArr3;
        // The fields are recorded only after addProcessor returns, so if it throws, this handler
        // keeps no reference to the new processor.
        track.addProcessor(frameFilterProcessor);
        this.processor = frameFilterProcessor;
        this.trackId = str;
        Log.i("CameraFilterPlugin", "attached processor to track ".concat(str));
        result.success(Boolean.TRUE);
    }

    /**
     * Records the filter name and installs three new table arrays on the attached processor. It
     * answers false and changes nothing when no processor is attached. Only the Y table is built
     * here; U and V come from YuvPainter.filterCurve with the same name, where the boolean picks U
     * (true) or V (false).
     */
    public final void setFilter(String str, MethodChannel.Result result) {
        FrameFilterProcessor frameFilterProcessor = this.processor;
        if (frameFilterProcessor == null) {
            Log.d("CameraFilterPlugin", "setFilter(" + str + ") called before attach; ignored");
            result.success(Boolean.FALSE);
            return;
        }
        frameFilterProcessor.filterName = str;
        byte[] bArr = new byte[256];
        // A switch on a String throws NullPointerException for null, so null is handled
        // separately. Null, like any unknown name, gets the identity table.
        if (str != null) {
            switch (str) {
                case "clarendon":
                    for (int i = 0; i < 256; i++) {
                        // Lifts the floor to 0.1, then stretches contrast by 1.15 around mid-grey.
                        // Example: i = 0 gives 0.1, then (0.1 - 0.5) * 1.15 + 0.5 = 0.04, which
                        // becomes 10. i = 255 gives 1.075, clamped to 1, which becomes 255.
                        bArr[i] = (byte) (RangesKt.coerceIn(((RangesKt.coerceIn(((i / 255.0f) * 0.9f) + 0.1f, 0.0f, 1.0f) - 0.5f) * 1.15f) + 0.5f, 0.0f, 1.0f) * 255.0f);
                    }
                    break;
                case "fade":
                    for (int i2 = 0; i2 < 256; i2++) {
                        // Squeezes the output into 0.14..0.92. i = 0 gives 0.14 * 255 = 35.7,
                        // stored as 35 because the cast truncates; i = 255 gives 234.
                        bArr[i2] = (byte) (RangesKt.coerceIn(((i2 / 255.0f) * 0.78f) + 0.14f, 0.0f, 1.0f) * 255.0f);
                    }
                    break;
                case "noir":
                    for (int i3 = 0; i3 < 256; i3++) {
                        // Steep contrast of 1.6 around mid-grey, clamped at both ends. i = 0 gives
                        // -0.3, clamped to 0. i = 255 gives 1.3, clamped to 1, so 255.
                        bArr[i3] = (byte) (RangesKt.coerceIn((((i3 / 255.0f) - 0.5f) * 1.6f) + 0.5f, 0.0f, 1.0f) * 255.0f);
                    }
                    break;
                case "dramatic":
                    for (int i4 = 0; i4 < 256; i4++) {
                        // Same shape as noir with a gentler slope of 1.35. i = 0 gives -0.175,
                        // clamped to 0, and i = 128 stays 128.
                        bArr[i4] = (byte) (RangesKt.coerceIn((((i4 / 255.0f) - 0.5f) * 1.35f) + 0.5f, 0.0f, 1.0f) * 255.0f);
                    }
                    break;
                case "vintage":
                    for (int i5 = 0; i5 < 256; i5++) {
                        // Squeezes the output into 0.1..0.92. i = 0 gives 25.5, truncated to 25; i
                        // = 255 gives 234.
                        bArr[i5] = (byte) (RangesKt.coerceIn(((i5 / 255.0f) * 0.82f) + 0.1f, 0.0f, 1.0f) * 255.0f);
                    }
                    break;
                case "lark":
                    for (int i6 = 0; i6 < 256; i6++) {
                        // Squeezes the output into 0.08..1.0. i = 0 gives 20.4, truncated to 20.
                        bArr[i6] = (byte) (RangesKt.coerceIn(((i6 / 255.0f) * 0.92f) + 0.08f, 0.0f, 1.0f) * 255.0f);
                    }
                    break;
                default:
                    for (int i7 = 0; i7 < 256; i7++) {
                        bArr[i7] = (byte) i7;
                    }
                    break;
            }
        } else {
            for (int i8 = 0; i8 < 256; i8++) {
                bArr[i8] = (byte) i8;
            }
        }
        // New arrays replace the old ones by reference. The previous tables are never edited.
        frameFilterProcessor.lutY = bArr;
        frameFilterProcessor.lutU = YuvPainter.filterCurve(str, true);
        frameFilterProcessor.lutV = YuvPainter.filterCurve(str, false);
        Log.i("CameraFilterPlugin", "filter set to ".concat(str == null ? "<null>" : str));
        result.success(Boolean.TRUE);
    }

    /**
     * Prefers the FlutterWebRTCPlugin registered on the main engine. If none is registered, it
     * falls back to the static sharedSingleton, which may be null, so callers must handle a null
     * result.
     */
    public final FlutterWebRTCPlugin findFlutterPlugin() {
        FlutterWebRTCPlugin flutterWebRTCPlugin;
        Plugin plugin = this.mainEngine.pluginRegistry.plugins.get(FlutterWebRTCPlugin.class);
        FlutterWebRTCPlugin flutterWebRTCPlugin2 = null;
        if (plugin instanceof FlutterWebRTCPlugin) {
            flutterWebRTCPlugin = (FlutterWebRTCPlugin) plugin;
        } else {
            flutterWebRTCPlugin = null;
        }
        if (flutterWebRTCPlugin != null) {
            return flutterWebRTCPlugin;
        }
        Log.w("CameraFilterPlugin", "main engine registry has no FlutterWebRTCPlugin — falling back to sharedSingleton (may be wrong instance)");
        FlutterWebRTCPlugin flutterWebRTCPlugin3 = FlutterWebRTCPlugin.sharedSingleton;
        if (flutterWebRTCPlugin3 instanceof FlutterWebRTCPlugin) {
            flutterWebRTCPlugin2 = flutterWebRTCPlugin3;
        }
        return flutterWebRTCPlugin2;
    }
}
