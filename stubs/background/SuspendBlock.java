// Stand-in for flutter_foreground_task's foreground task (not served), despite its name not a
// suspend block: it owns the task's engine, its method channel to Dart, the lifecycle listeners and
// the intent the service was started with. Like the plugin's service it starts the task
// (TaskAction 1), runs the repeat loop (delayLoop with RepeatTask) and ends it (TaskAction 0).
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

public class SuspendBlock {
    public final FlutterEngine engine;
    public final MethodChannel channel;
    public final LifecycleDispatcher lifecycle = new LifecycleDispatcher();
    public final ServiceIntent intent;
    /** Set while the service is meant to keep running. */
    public boolean running;
    public boolean serviceStopped;
    private Job repeatJob;

    public SuspendBlock(FlutterEngine engine, String channelName, ServiceIntent intent) {
        this.engine = engine;
        this.channel = new MethodChannel(engine.dartExecutor.binaryMessenger, channelName);
        this.intent = intent;
    }

    /** The task starts: Dart and the listeners are told (TaskAction 1). */
    public void start() {
        new TaskAction(this, 1).invoke();
    }

    /** Runs RepeatTask on the main thread every intervalMillis until stopRepeat or destroy. */
    public void startRepeat(long intervalMillis) {
        stopRepeat();
        repeatJob = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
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
        new TaskAction(this, 0).invoke();
    }

    /** The foreground service stops, which ends its task. */
    public void stopService() {
        serviceStopped = true;
        destroy();
    }
}
