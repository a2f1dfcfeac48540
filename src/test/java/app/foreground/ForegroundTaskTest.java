package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import background.SuspendBlock;
import engine.FlutterEngine;
import intents.ServiceIntent;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTaskTest {
    private final List<MethodCall> calls = new ArrayList<>();
    private final List<MethodChannel.Result> results = new ArrayList<>();
    private final List<String> reached = new ArrayList<>();

    /** A task whose engine's messenger records what is sent to Dart, with listeners A then B. */
    private SuspendBlock task(String action) {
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
        SuspendBlock task = new SuspendBlock(engine, "flutter_foreground_task/background", new ServiceIntent(action));
        task.lifecycle.listeners.add(listener("A"));
        task.lifecycle.listeners.add(listener("B"));
        return task;
    }

    // A listener is cast to LifecycleDispatcher, so one is a nested dispatcher; its own list notes
    // each call that reaches it.
    @SuppressWarnings("unchecked")
    private LifecycleDispatcher listener(String name) {
        LifecycleDispatcher listener = new LifecycleDispatcher();
        listener.listeners = new ArrayList() {
            @Override
            public int size() {
                reached.add(name);
                return 0;
            }
        };
        return listener;
    }

    @Test
    public void startTellsDartTheModeAndStopsTheServiceOnAnswerUnlessRunning() {
        SuspendBlock byApi = task("com.pravera.flutter_foreground_task.action.api_restart");
        byApi.running = true;
        byApi.start();
        assertEquals("onStart", calls.get(0).method);
        assertEquals(1, calls.get(0).arguments); // DEVELOPER
        assertEquals(Arrays.asList("A", "B"), reached);
        results.get(0).success(null);
        assertFalse(byApi.serviceStopped);
        assertFalse(byApi.engine.destroyed);

        SuspendBlock bySystem = task("android.intent.action.BOOT_COMPLETED");
        bySystem.start();
        assertEquals(0, calls.get(1).arguments); // SYSTEM
        assertFalse(bySystem.serviceStopped);
        results.get(1).success(null);
        assertTrue(bySystem.serviceStopped);
        assertTrue(bySystem.engine.destroyed); // TaskAction 0
    }

    @Test
    public void repeatSendsOnRepeatEventAndTicksEveryIntervalUntilCancelled() {
        SuspendBlock task = task("com.pravera.flutter_foreground_task.action.api_start");
        task.startRepeat(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(3, calls.size());
        assertEquals("onRepeatEvent", calls.get(2).method);
        assertNull(calls.get(2).arguments);
        assertEquals(Arrays.asList("A", "B", "A", "B", "A", "B"), reached);
        task.stopRepeat();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, calls.size());

        // Long.MAX_VALUE waits for cancellation: the block never runs.
        task.startRepeat(Long.MAX_VALUE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        task.destroy();
        assertEquals(3, calls.size());
    }
}
