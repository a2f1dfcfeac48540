// Stand-in for in_app_purchase_android's pigeon PlatformUserChoiceProduct: id (a), offer token (b),
// type (c).
package P4;

public class N_2 {
    public final String a;
    public final String b;
    public final B_2 c;

    public N_2(String a, String b, B_2 c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
