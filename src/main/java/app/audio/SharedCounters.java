/*
 * Holds a static HashMap and an AtomicInteger starting at 0, shared by every class that uses them.
 */
package app.audio;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SharedCounters {
    public static final HashMap entries = new HashMap<>();
    public static final AtomicInteger idCounter = new AtomicInteger(0);
}
