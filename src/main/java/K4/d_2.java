package K4;

import java.util.Map;

import music.MusicPcmPlugin;

import plugin.EventChannel;

/**
 * Delivers one event map of the music plugin (kind 18, the only kind) to the event sink Dart
 * currently listens on. EventForwarder posts it on the plugin's main-looper handler, so the sink is
 * used on the main thread; with no listener the event is dropped.
 */
public final class d_2 implements Runnable {
    public final int kind;
    public final MusicPcmPlugin owner;
    public final Map event;

    public d_2(int kind, MusicPcmPlugin owner, Map event) {
        this.kind = kind;
        this.owner = owner;
        this.event = event;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = this.owner.eventSink;
        if (sink != null) {
            sink.success(this.event);
        }
    }
}
