// Stand-in for media3's LoadEventInfo.
package q0;

public class v_2 {
}
