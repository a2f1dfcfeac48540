/*
 * Tests ForegroundTask, which calls Dart over a method channel on its engine's messenger and
 * passes lifecycle calls on to registered listeners. The task helper installs a Dart side that
 * records every method call together with its result callback, so a test can answer a call later.
 * It also adds listeners A then B, which log each call they receive into reached. pump runs
 * Robolectric's paused main looper while real time passes, which the repeat timing needs.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import background.ForegroundTask;
import engine.FlutterEngine;
import intents.ServiceIntent;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import models.StartMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTaskTest {
    private final List<MethodCall> calls = new ArrayList<>();
    private final List<MethodChannel.Result> results = new ArrayList<>();
    private final List<String> reached = new ArrayList<>();

    /** A task whose engine's messenger records what is sent to Dart, with listeners A then B. */
    private ForegroundTask task(String action) {
        FlutterEngine engine = new FlutterEngine();
        engine.dartExecutor.binaryMessenger.dart = new BinaryMessenger.DartSide() {
            @Override
            public void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
                calls.add(call);
                results.add(result);
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        };
        // In these tests the intent's action decides the start mode sent with onStart: the restart
        // action gives 1 (DEVELOPER) and the boot action gives 0 (SYSTEM).
        ForegroundTask task = new ForegroundTask(engine, "flutter_foreground_task/background", new ServiceIntent(action));
        task.lifecycle.listeners.add(listener("A"));
        task.lifecycle.listeners.add(listener("B"));
        return task;
    }

    /** A listener that notes each call reaching it. */
    private LifecycleListener listener(String name) {
        return new LifecycleListener() {
            public void detach() { reached.add(name + " detach"); }
            public void pause() { reached.add(name + " pause"); }
            public void resume() { reached.add(name + " resume"); }
            public void tick() { reached.add(name + " tick"); }
            public void start(StartMode startMode) { reached.add(name + " start " + startMode); }
        };
    }

    /** Runs the main looper's work until done holds or millis of real time pass. */
    private static void pump(BooleanSupplier done, long millis) throws InterruptedException {
        // The loop idles at least once even when done already holds. The 2 ms sleep lets real time
        // advance between idles, so interval-based repeats become due.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    @Test
    public void startTellsDartTheModeAndEachListenerEveryLifecycleCall() throws InterruptedException {
        ForegroundTask task = task("com.pravera.flutter_foreground_task.action.api_restart");
        task.start();
        assertEquals("onStart", calls.get(0).method);
        assertEquals(1, calls.get(0).arguments); // DEVELOPER
        // Only after Dart answers onStart does the task report itself running.
        results.get(0).success(null);
        assertTrue(task.running);
        assertFalse(task.serviceStopped);
        assertFalse(task.engine.destroyed);
        task.startRepeat(50);
        // Waiting for the second recorded call, the first onRepeatEvent, lets each listener see
        // exactly one tick before stopService.
        pump(() -> calls.size() == 2, 5000);
        task.stopService();
        assertTrue(task.engine.destroyed);
        // resume and start come before the first tick, and stopService pauses and then detaches.
        // Every step reaches A before B, following the order the listeners were added.
        assertEquals(Arrays.asList("A resume", "B resume", "A start DEVELOPER", "B start DEVELOPER", "A tick", "B tick",
                "A pause", "B pause", "A detach", "B detach"), reached);
    }

    @Test
    public void aServiceStoppedBeforeDartAnswersStaysStopped() {
        ForegroundTask task = task("android.intent.action.BOOT_COMPLETED");
        task.start();
        assertEquals(0, calls.get(0).arguments); // SYSTEM
        // Stopping before Dart replies destroys the engine at once. The late success that follows
        // must leave the task not running and still stopped.
        task.stopService();
        assertTrue(task.engine.destroyed);
        results.get(0).success(null);
        assertFalse(task.running);
        assertTrue(task.serviceStopped);
        // Each of A and B was detached exactly once.
        assertEquals(2, reached.stream().filter(r -> r.endsWith("detach")).count());
    }

    @Test
    public void repeatRunsOnTheMainThreadEveryIntervalUntilStopped() throws InterruptedException {
        ForegroundTask task = task("com.pravera.flutter_foreground_task.action.api_start");
        long started = System.nanoTime();
        // Three repeat calls at 100 ms need at least 300 ms of real time. This shows the interval
        // is waited before every call, including the first.
        task.startRepeat(100);
        pump(() -> calls.size() == 3, 5000);
        assertTrue(System.nanoTime() - started >= 300_000_000L);
        assertEquals("onRepeatEvent", calls.get(2).method);
        assertNull(calls.get(2).arguments);
        task.stopRepeat();
        // After stopRepeat, 300 ms, three intervals, passes with no further call.
        pump(() -> false, 300);
        assertEquals(3, calls.size());

        // Back to back, the loop still leaves the main looper free for other work.
        boolean[] ran = {false};
        // With interval 0 the repeats come back to back, yet the Runnable posted below still runs.
        // The loop therefore returns to the looper between iterations instead of holding it.
        task.startRepeat(0);
        pump(() -> calls.size() > 10, 5000);
        new Handler(Looper.getMainLooper()).post(() -> ran[0] = true);
        pump(() -> ran[0], 5000);
        assertTrue(ran[0]);
        int stopped = calls.size();
        task.stopRepeat();
        pump(() -> false, 200);
        assertEquals(stopped, calls.size());

        // Long.MAX_VALUE waits for cancellation: the block never runs.
        task.startRepeat(Long.MAX_VALUE);
        pump(() -> false, 200);
        // destroy ends the pending wait. The call count stays unchanged, so the block never ran.
        task.destroy();
        assertEquals(stopped, calls.size());
    }
}
