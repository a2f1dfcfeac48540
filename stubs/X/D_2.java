// Stand-in for a media3 Player event value handed to a Player.Listener.
package X;

public class D_2 {
}
