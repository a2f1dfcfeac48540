package app.audio;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static, so one map and one counter per process; inFlight starts at 0. pools holds a queue of
 * free frames per size, keyed ((long) width << 32) | height; inFlight counts frames handed out by
 * FrameFilterProcessor.applyFilter and not yet released.
 */
public abstract class ImagePool {
    public static final HashMap pools = new HashMap<>();
    public static final AtomicInteger inFlight = new AtomicInteger(0);

    /**
     * Runs when the buffer wrapping the frame is released: the frame goes back to its size's queue,
     * where the next applyFilter of that size takes it, and inFlight goes down.
     */
    public static void release(ImageFrame frame) {
        long poolKey = (long) frame.width << 32 | frame.height;
        ConcurrentLinkedQueue queue;
        // applyFilter made this size's queue before it handed the frame out.
        synchronized (pools) {
            queue = (ConcurrentLinkedQueue) pools.get(poolKey);
        }
        queue.offer(frame);
        inFlight.decrementAndGet();
    }
}
