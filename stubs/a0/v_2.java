// Stand-in for media3's Util (constrainValue).
package a0;

public final class v_2 {
    private v_2() {
    }

    /** value kept within min..max. */
    public static long j(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
