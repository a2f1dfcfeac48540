package music;

import java.util.Map;

import plugin.EventChannel;

/**
 * Delivers one event map of the music plugin to the event sink Dart currently listens on.
 * EventForwarder posts it on the plugin's main-looper handler, so the sink is used on the main
 * thread; with no listener the event is dropped.
 */
public final class EventDelivery implements Runnable {
    public final MusicPcmPlugin owner;
    public final Map event;

    public EventDelivery(MusicPcmPlugin owner, Map event) {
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
