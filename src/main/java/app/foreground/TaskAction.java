package app.foreground;

import background.SuspendBlock;

import callbacks.ResultCallback;

import kotlin.jvm.functions.Function0;

import intents.ServiceIntent;

import kotlin.Unit;

import models.StartMode;

/**
 * Runs one of three actions chosen by kind. 0 destroys the engine. 1 reports a start to Dart and
 * to the listeners. Any other value stops the service, but only while it is not running.
 */
public final class TaskAction implements Function0 {
    public final int kind;
    public final SuspendBlock owner;

    public TaskAction(SuspendBlock suspendBlock, int kind) {
        this.kind = kind;
        this.owner = suspendBlock;
    }

    @Override
    public final Object invoke() {
        SuspendBlock suspendBlock = this.owner;
        switch (this.kind) {
            case 0:
                suspendBlock.engine.destroy();
                return Unit.INSTANCE;
            case 1:
                ServiceIntent serviceIntent = suspendBlock.intent;
                String str = serviceIntent.action;
                // The hash only picks a candidate string and equals decides, so an action whose
                // hash collides still counts as SYSTEM.
                int hashCode = str.hashCode();
                // Starts requested through the plugin's api_* actions count as DEVELOPER, anything else as SYSTEM.
                StartMode startMode = (hashCode == -212670797 ? !str.equals("com.pravera.flutter_foreground_task.action.api_start") : !(hashCode == 481521696 ? str.equals("com.pravera.flutter_foreground_task.action.api_restart") : hashCode == 2050777240 && str.equals("com.pravera.flutter_foreground_task.action.api_update"))) ? StartMode.SYSTEM : StartMode.DEVELOPER;
                suspendBlock.channel.invokeMethod("onStart", startMode.ordinal(), new ResultCallback(1, new TaskAction(suspendBlock, 2)));
                suspendBlock.lifecycle.start(startMode);
                return Unit.INSTANCE;
            // Reached as kind 2, which the onStart call in case 1 registers as its result
            // callback.
            default:
                if (!suspendBlock.running) {
                    suspendBlock.stopService();
                    Unit unit = Unit.INSTANCE;
                }
                return Unit.INSTANCE;
        }
    }
}
