// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common), which is not
// served here. It carries no codec: it keeps the handler registered for each channel name, so the
// side that plays Dart can deliver calls and listens to them, and hands what the app sends to Dart
// (method calls and stream events) to whoever plays Dart.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

import plugin.EventChannel;

public class BinaryMessenger {
    /** The Dart side, as seen from the app: it receives the calls and events the app sends. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);

        void onEvent(String channel, Object event);
    }

    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    public DartSide dart;

    /** Delivers a call from Dart to the handler on the channel; with none it is not implemented. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Dart listens on an event channel: the stream handler gets a sink that sends to Dart. */
    public void listen(final String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, event -> {
                if (dart != null) {
                    dart.onEvent(channel, event);
                }
            });
        }
    }

    /** Dart cancels its subscription to an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
