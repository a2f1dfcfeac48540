// Stand-in for a media3 internal object a Function is built on.
package S0;

public class n_2 {
}
