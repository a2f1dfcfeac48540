/*
 * Checks that SequentialExecutor runs submitted tasks one at a time, in submission order, on a
 * delegate executor, and how it reports a delegate's rejection. The first test redirects the
 * static LOG logger to a local handler to capture a failing task. The second test uses delegates
 * that throw, with and without running the drain first.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequentialExecutorTest {
    /**
     * Collects each task's output. JUnit makes a new instance for every test, so each test starts
     * with an empty list.
     */
    private final List<String> ran = new ArrayList<>();

    @Test
    public void runsInOrderOnTheMainLooperAndAThrowingTaskIsLoggedAndSkipped() {
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Parent handlers are turned off so the failure is captured only here. The finally block
        // restores both settings because LOG is static and shared with other tests.
        SequentialExecutor.LOG.addHandler(handler);
        SequentialExecutor.LOG.setUseParentHandlers(false);
        try {
            SequentialExecutor executor = new SequentialExecutor(MainThreadExecutor.INSTANCE);
            executor.execute(() -> ran.add("a"));
            // The throwing middle task does not stop the drain: c still runs after it, and its
            // exception becomes the single log record.
            executor.execute(() -> {
                throw new IllegalStateException("boom");
            });
            executor.execute(() -> ran.add("c"));
            assertTrue(ran.isEmpty()); // posted, not run inline
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("a", "c"), ran);
            assertEquals(1, logged.size());
            assertEquals("boom", logged.get(0).getThrown().getMessage());

            // Idle again, the executor takes new work through a new drain.
            executor.execute(() -> ran.add("d"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("a", "c", "d"), ran);
        } finally {
            SequentialExecutor.LOG.removeHandler(handler);
            SequentialExecutor.LOG.setUseParentHandlers(true);
        }
    }

    @Test
    public void rejectionIsThrownOnlyWhenTheTaskCouldBeTakenBack() {
        SequentialExecutor rejecting = new SequentialExecutor(drain -> {
            throw new RejectedExecutionException();
        });
        // A delegate that refuses the drain before running it lets the executor take the task back
        // out of its queue and rethrow, which leaves queue empty.
        assertThrows(RejectedExecutionException.class, () -> rejecting.execute(() -> ran.add("x")));
        assertTrue(rejecting.queue.isEmpty());

        // The delegate ran the drain before rejecting: the task has run, so nothing is thrown.
        SequentialExecutor late = new SequentialExecutor(drain -> {
            drain.run();
            throw new RejectedExecutionException();
        });
        // execute returns normally here because y had already run by the time the delegate threw.
        late.execute(() -> ran.add("y"));
        assertEquals(Arrays.asList("y"), ran);
    }
}
