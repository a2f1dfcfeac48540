// Stand-in for media3's CueGroup.
package Z;

public class c_2 {
}
