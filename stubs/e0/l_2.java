// Stand-in for an ExoPlayer component handed out by a Supplier.
package e0;

public class l_2 {
}
