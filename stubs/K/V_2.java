// Stand-in for the app's reply function to the alternative-billing callback (kind 3, the only one
// the code builds): the outcome of telling Dart needs no further action.
package K;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class V_2 implements Function1<Object, Unit> {
    public V_2(int kind) {
    }

    @Override
    public Unit invoke(Object outcome) {
        return Unit.INSTANCE;
    }
}
