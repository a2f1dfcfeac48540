// Stand-in for media3's FlacStreamMetadata: e is the sample rate, j the total number of samples.
package y0;

public class p {
    public final int e;
    public final long j;

    public p(int e, long j) {
        this.e = e;
        this.j = j;
    }
}
