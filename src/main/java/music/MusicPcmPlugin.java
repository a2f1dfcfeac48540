package music;

import android.os.Handler;
import android.util.Log;

import app.audio.EventForwarder;
import app.audio.MusicPcmDecoder;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import plugin.EventChannel;

/**
 * Streams a music file to Dart as 48 kHz stereo 16-bit PCM: "start" runs a MusicPcmDecoder on its
 * own thread, whose frames and errors reach Dart as event maps on the event channel, followed by
 * {"type":"complete"} when the file has been decoded to its end. MainActivity sets the channels
 * and the main-looper handler; MultiTypeHandler(29) answers the method channel.
 */
public final class MusicPcmPlugin {
    public MethodChannel pcmChannel;
    public EventChannel eventChannel;
    public Handler handler;
    public EventChannel.EventSink eventSink;
    public MusicPcmDecoder decoder;

    /** Replaces any running decoder with one for filePath, starting at startPositionMs. */
    public final void start(String filePath, long startPositionMs, MethodChannel.Result result) {
        if (filePath == null || filePath.length() == 0) {
            result.error("BAD_ARG", "filePath is required", null);
            return;
        }
        // The previous decoder is stopped as "stop" does: running cleared before the interrupt.
        MusicPcmDecoder previous = this.decoder;
        if (previous != null) {
            previous.running = false;
            Thread thread = previous.thread;
            if (thread != null) {
                thread.interrupt();
            }
            previous.thread = null;
        }
        // Posted on the handler after the last frame the same thread posted, so Dart gets it last.
        Function0<Unit> completion = () -> {
            this.handler.post(new EventDelivery(this, Collections.singletonMap("type", "complete")));
            return Unit.INSTANCE;
        };
        EventForwarder errorSink = new EventForwarder(this, 1);
        final MusicPcmDecoder decoder = new MusicPcmDecoder(filePath, startPositionMs, new EventForwarder(this, 0), completion, errorSink);
        decoder.running = true;
        Thread thread = new Thread(() -> {
            // A failure the decoder does not report itself must not end the app with its thread.
            try {
                decoder.decodeAudio();
            } catch (Throwable th) {
                Log.e("MusicPcmPlugin", "decoding " + filePath + " failed", th);
                errorSink.invoke("decoding failed: " + th);
            }
        }, "MusicPcmDecoder");
        decoder.thread = thread;
        this.decoder = decoder;
        thread.start();
        result.success(Boolean.TRUE);
    }
}
