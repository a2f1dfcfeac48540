/*
 * No-argument action whose behaviour is picked by kind. Kind 0 destroys the task's engine; kind 1
 * reports a start to the Dart side and to the lifecycle listeners. Any other kind stops the
 * service unless the task is marked running. A kind-2 action is what the start call hands back in
 * its result callback.
 */
package app.foreground;

import background.ForegroundTask;

import callbacks.ResultCallback;

import kotlin.jvm.functions.Function0;

import intents.ServiceIntent;

import kotlin.Unit;

import models.StartMode;

public final class TaskAction implements Function0 {
    public final int kind;
    public final ForegroundTask owner;

    public TaskAction(ForegroundTask task, int kind) {
        this.kind = kind;
        this.owner = task;
    }

    @Override
    public final Object invoke() {
        ForegroundTask task = this.owner;
        switch (this.kind) {
            case 0:
                task.engine.destroy();
                return Unit.INSTANCE;
            case 1:
                ServiceIntent serviceIntent = task.intent;
                String action = serviceIntent.action;
                // Starts requested through the plugin's api_* actions count as DEVELOPER, anything else as SYSTEM.
                StartMode startMode = action.equals("com.pravera.flutter_foreground_task.action.api_start") || action.equals("com.pravera.flutter_foreground_task.action.api_restart") || action.equals("com.pravera.flutter_foreground_task.action.api_update") ? StartMode.DEVELOPER : StartMode.SYSTEM;
                // Sends the start mode's ordinal with onStart and passes a ResultCallback wrapping
                // a kind-2 action. Listeners are started right after the call is sent, without
                // waiting for any reply.
                task.channel.invokeMethod("onStart", startMode.ordinal(), new ResultCallback(1, new TaskAction(task, 2)));
                task.lifecycle.start(startMode);
                return Unit.INSTANCE;
            default:
                if (!task.running) {
                    task.stopService();
                }
                return Unit.INSTANCE;
        }
    }
}
