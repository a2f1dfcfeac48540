// Stand-in for Play Billing's UserChoiceDetails.Product: id (a), type (b) and offer token (c).
package C1;

public class x_2 {
    public final String a;
    public final String b;
    public final String c;

    public x_2(String a, String b, String c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
