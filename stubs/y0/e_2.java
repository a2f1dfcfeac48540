// Stand-in for media3's BinarySearchSeeker.SeekTimestampConverter.
package y0;

public interface e_2 {
    long e(long timeUs);
}
