// Stand-in for the Flutter embedding's BasicMessageChannel: P(message, reply) sends a message to
// Dart on a named channel of a BinaryMessenger (as a call with no method name; the messenger stand-in
// carries no codec, so the codec is not used) and hands Dart's reply to the Reply: a value as is, an
// error as [code, message, details], no handler as null. With nobody playing Dart it is dropped.
package x3;

import java.util.Arrays;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class z {
    private final BinaryMessenger messenger;
    private final String name;

    public z(BinaryMessenger messenger, String name, F4.n_2 codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void P(Object message, final F4.c_2 reply) {
        if (messenger.dart == null) {
            return;
        }
        messenger.dart.onMethodCall(name, new MethodCall(null, message), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.k(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.k(Arrays.asList(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.k(null);
            }
        });
    }
}
