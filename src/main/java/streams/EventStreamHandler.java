package streams;

import music.MusicPcmPlugin;

import plugin.EventChannel;

/**
 * The stream handler of the music plugin's event channel (kind 23, the only kind): the sink of the
 * current Dart listener is kept on the plugin, which sends the decoder's events through it.
 */
public final class EventStreamHandler implements EventChannel.StreamHandler {
    public final int kind;
    public final MusicPcmPlugin plugin;

    public EventStreamHandler(int kind, MusicPcmPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        this.plugin.eventSink = events;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.plugin.eventSink = null;
    }
}
