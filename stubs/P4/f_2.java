// Stand-in for in_app_purchase_android's pigeon InAppPurchaseCallbackApi: its messenger (a) and,
// through its companion (b), its codec.
package P4;

import io.flutter.plugin.common.BinaryMessenger;

public class f_2 {
    public static class Companion {
        private final F4.n_2 codec = new F4.n_2() {
        };

        public F4.n_2 a() {
            return codec;
        }
    }

    public static final Companion b = new Companion();

    public final BinaryMessenger a;

    public f_2(BinaryMessenger a) {
        this.a = a;
    }
}
