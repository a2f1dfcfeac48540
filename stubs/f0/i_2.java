// Stand-in for media3's MediaMetricsListener: dropped (x) and played (y) frame counts, the data
// type of the last load (v) and the pending playback error (n).
package f0;

public class i_2 {
    public int x;
    public int y;
    public int v;
    public X.G_2 n;
}
