// Stand-in for media3's DecoderCounters: g dropped buffers, e rendered output buffers.
package e0;

public class h_2 {
    public int g;
    public int e;
}
