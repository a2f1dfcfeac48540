// Stand-in for in_app_purchase_android's pigeon PlatformUserChoiceDetails: original external
// transaction id (a), external transaction token (b), products (c).
package P4;

import java.util.List;

public class M_2 {
    public final String a;
    public final String b;
    public final List<N_2> c;

    public M_2(String a, String b, List<N_2> c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
