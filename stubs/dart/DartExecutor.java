// Stand-in for the Flutter embedding's DartExecutor: no Dart runs here; it only carries the
// engine's messenger.
package dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    public final BinaryMessenger binaryMessenger = new BinaryMessenger();
}
