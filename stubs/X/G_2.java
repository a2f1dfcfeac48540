// Stand-in for media3's PlaybackException.
package X;

public class G_2 extends Exception {
}
