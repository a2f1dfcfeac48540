// Stand-in for the Flutter embedding's FlutterFragment: only the delegate's flag that says whether
// the engine came from the host (a cached or injected engine) rather than being built here.
package embedding;

public class FlutterFragment {
    public static final class Delegate {
        public boolean isFlutterEngineFromHost;
    }

    public final Delegate delegate = new Delegate();
}
