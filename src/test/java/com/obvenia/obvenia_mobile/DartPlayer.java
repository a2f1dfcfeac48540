package com.obvenia.obvenia_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Dart side for the start and the tests: launches MainActivity under Robolectric (the
 * Flutter stand-in then configures the engine), delivers calls to the app's channels and records
 * every call and event the app sends to Dart.
 */
public final class DartPlayer implements BinaryMessenger.DartSide {
    /** A reply from the app to one call. */
    public static final class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            done = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            done = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            done = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply yet)";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + show(value);
        }
    }

    /** Something the app sent to Dart: a method call (with its reply slot) or a stream event. */
    public static final class Received {
        public final String channel;
        public final String method;
        public final Object value;
        public final MethodChannel.Result result;

        Received(String channel, String method, Object value, MethodChannel.Result result) {
            this.channel = channel;
            this.method = method;
            this.value = value;
            this.result = result;
        }

        @Override
        public String toString() {
            return method == null ? "event " + channel + " " + show(value) : "call " + channel + " " + method + " " + show(value);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public final List<Received> received = new ArrayList<>();
    /** Told of each call or event as it arrives (the start prints them). */
    public java.util.function.Consumer<Received> onReceived;

    private DartPlayer() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
        messenger.dart = this;
    }

    public static DartPlayer start() {
        return new DartPlayer();
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.call(channel, new MethodCall(method, arguments), reply);
        idle();
        return reply;
    }

    public void listen(String channel) {
        messenger.listen(channel, null);
        idle();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass for background work, running the main looper's tasks as they come. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /**
     * The device's part: serves a 16-bit PCM WAV file at this path through the platform's media
     * extractor, as an audio/raw track that a pass-through codec decodes 20 ms at a time.
     */
    public static void hostWav(String path) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int channels = wav.getShort(22);
        int rate = wav.getInt(24);
        int at = 12;
        while (wav.getInt(at) != 0x61746164) { // "data"
            at += 8 + wav.getInt(at + 4);
        }
        int size = Math.min(wav.getInt(at + 4), wav.capacity() - at - 8);
        byte[] pcm = Arrays.copyOfRange(wav.array(), at + 8, at + 8 + size);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm);
        int buffer = rate / 50 * channels * 2;
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(buffer, buffer, (in, out) -> out.put(in)));
    }

    public void destroy() {
        controller.pause().stop().destroy();
    }

    @Override
    public void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
        add(new Received(channel, call.method, call.arguments, result));
    }

    @Override
    public void onEvent(String channel, Object event) {
        add(new Received(channel, null, event, null));
    }

    private void add(Received r) {
        received.add(r);
        if (onReceived != null) onReceived.accept(r);
    }

    static String show(Object value) {
        if (value instanceof byte[]) {
            ByteBuffer b = ByteBuffer.wrap((byte[]) value).order(ByteOrder.LITTLE_ENDIAN);
            StringBuilder sb = new StringBuilder("bytes[" + b.capacity() + "] first samples");
            for (int i = 0; i < 4 && b.remaining() >= 2; i++) sb.append(' ').append(b.getShort());
            return sb.toString();
        }
        if (value instanceof java.util.Map) {
            StringBuilder sb = new StringBuilder("{");
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(e.getKey()).append('=').append(show(e.getValue()));
            }
            return sb.append('}').toString();
        }
        return String.valueOf(value);
    }
}
