// Stand-in for the Kotlin callback a pigeon call is given (kind 3, the only one the code builds):
// hands the outcome to the app's reply function.
package C5;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class c_2 implements Function1<Object, Unit> {
    private final K.V_2 onReply;

    public c_2(int kind, K.V_2 onReply) {
        this.onReply = onReply;
    }

    @Override
    public Unit invoke(Object outcome) {
        return onReply.invoke(outcome);
    }
}
