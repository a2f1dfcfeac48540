// Stand-in for the Flutter embedding's EventChannel: a named stream on a BinaryMessenger whose
// stream handler is told when Dart listens and cancels, and sends events through the sink.
package plugin;

import io.flutter.plugin.common.BinaryMessenger;

public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.streamHandlers.remove(name);
        } else {
            messenger.streamHandlers.put(name, handler);
        }
    }
}
