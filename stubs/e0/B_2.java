// Stand-in for an ExoPlayer implementation listener: q is the player it belongs to, whose media
// metadata is K.
package e0;

public class B_2 {
    public static class Player {
        public X.B_2 K;
    }

    public final Player q;

    public B_2(Player q) {
        this.q = q;
    }
}
