// Stand-in for flutter_foreground_task's foreground task (not served): it owns the task's engine,
// its method channel to Dart, the lifecycle listeners and the intent the service was started with.
// Like the plugin's service it starts the task (TaskAction 1), runs the repeat loop (delayLoop with
// RepeatTask) and ends it (TaskAction 0), and tells the lifecycle listeners when its engine is
// ready (resume), its task ends (pause) and its engine is about to be destroyed (detach).
package background;

import app.foreground.DelayLoopKt;
import app.foreground.LifecycleDispatcher;
import app.foreground.RepeatTask;
import app.foreground.TaskAction;

import engine.FlutterEngine;

import intents.ServiceIntent;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

public class ForegroundTask {
    public final FlutterEngine engine;
    public final MethodChannel channel;
    public final LifecycleDispatcher lifecycle = new LifecycleDispatcher();
    public final ServiceIntent intent;
    /** True from start() until stopService(), as the plugin's service runs. */
    public boolean running;
    public boolean serviceStopped;
    private Job repeatJob;

    public ForegroundTask(FlutterEngine engine, String channelName, ServiceIntent intent) {
        this.engine = engine;
        this.channel = new MethodChannel(engine.dartExecutor.binaryMessenger, channelName);
        this.intent = intent;
    }

    /** The service starts and its engine is ready: the task starts, Dart and the listeners are told (TaskAction 1). */
    public void start() {
        running = true;
        lifecycle.resume();
        new TaskAction(this, 1).invoke();
    }

    /** Runs RepeatTask on the main thread every intervalMillis until stopRepeat or destroy; the loop waits off it. */
    public void startRepeat(long intervalMillis) {
        stopRepeat();
        repeatJob = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> DelayLoopKt.delayLoop(scope, intervalMillis, new RepeatTask(this, null), continuation));
    }

    public void stopRepeat() {
        if (repeatJob != null) {
            repeatJob.cancel((CancellationException) null);
            repeatJob = null;
        }
    }

    /** The task ends: the repeat loop stops and the engine is destroyed (TaskAction 0). */
    public void destroy() {
        stopRepeat();
        lifecycle.pause();
        lifecycle.detach();
        new TaskAction(this, 0).invoke();
    }

    /** The foreground service stops, which ends its task; stopping a stopped service does nothing. */
    public void stopService() {
        running = false;
        if (serviceStopped) {
            return;
        }
        serviceStopped = true;
        destroy();
    }
}
