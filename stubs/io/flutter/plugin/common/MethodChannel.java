// Stand-in for the Flutter embedding's MethodChannel: a named channel on a BinaryMessenger whose
// handler receives Dart's calls, and through which the app calls Dart.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.methodHandlers.remove(name);
        } else {
            messenger.methodHandlers.put(name, handler);
        }
    }

    /** Sends a call to Dart; with nobody playing Dart it is dropped, as with no Dart listener. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        if (messenger.dart != null) {
            messenger.dart.onMethodCall(name, new MethodCall(method, arguments), callback);
        }
    }
}
