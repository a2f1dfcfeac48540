// Stand-in for media3's MediaMetadata, a value a Player.Listener is told of.
package X;

public class B_2 {
}
