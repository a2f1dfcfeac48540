// Stand-in for a media3 internal value passed through a Function.
package S0;

public class u_2 {
}
