/*
 * Coroutine body for one repeat step of a foreground task. It sends onRepeatEvent to the Dart side
 * over the task's channel, with no arguments and no result callback, then ticks the task's
 * lifecycle listeners. invoke builds a fresh copy bound to the given continuation and runs it at
 * once.
 */
package app.foreground;

import background.ForegroundTask;

import android.util.Log;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class RepeatTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ForegroundTask service;

    public RepeatTask(ForegroundTask task, Continuation continuation) {
        super(2, continuation);
        this.service = task;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((RepeatTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RepeatTask(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the resumed value carries a failure, before any work is done.
        kotlin.ResultKt.throwOnFailure(obj);
        try {
            ForegroundTask task = this.service;
            task.channel.invokeMethod("onRepeatEvent", null, null);
            task.lifecycle.tick();
            return Unit.INSTANCE;
        } catch (Exception e) {
            // An exception from the channel call or a listener is logged instead of propagated, so
            // the step ends normally. If the channel call throws, tick is skipped for that step.
            return Integer.valueOf(Log.e("a0", "repeatTask", e));
        }
    }
}
