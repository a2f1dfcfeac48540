// Stand-in for media3's MediaLoadData: a is the data type.
package q0;

public class A_2 {
    public final int a;

    public A_2(int a) {
        this.a = a;
    }
}
