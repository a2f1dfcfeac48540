// Stand-in for a sample of media3's SubtitleExtractor: its time in us (a) and its encoded cues (b).
package V0;

public class g_2 {
    public final long a;
    public final byte[] b;

    public g_2(long a, byte[] b) {
        this.a = a;
        this.b = b;
    }
}
