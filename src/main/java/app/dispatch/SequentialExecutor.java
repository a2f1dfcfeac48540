/*
 * Feeds tasks into one queue and hands a single drain runnable to a delegate executor, using
 * runState to track whether a drain still needs scheduling. Every change to the queue or state
 * happens while holding the queue's monitor, apart from one read of runState right after
 * scheduling.
 */
package app.dispatch;

import runnables.RunnableTask;

import workers.DrainRunnable;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

public final class SequentialExecutor implements Executor {
    public static final Logger LOG = Logger.getLogger(SequentialExecutor.class.getName());
    public final Executor delegate;
    public final ArrayDeque queue = new ArrayDeque();
    public int runState = 1;
    public long runCounter = 0;
    public final DrainRunnable drainRunnable = new DrainRunnable(this);

    public SequentialExecutor(Executor delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
    }

    /**
     * In states 3 and 4, the raw task is only queued and the delegate is not called. Otherwise the
     * task is wrapped, the state becomes 2 and the drain is scheduled. If afterwards the state is
     * still 2 and runCounter is unchanged, the state moves to 3.
     */
    @Override
    public final void execute(Runnable task) {
        Preconditions.checkNotNull(task);
        long counterAtScheduling;
        RunnableTask submittedTask;
        synchronized (this.queue) {
            int state = this.runState;
            if (state != 4 && state != 3) {
                counterAtScheduling = this.runCounter;
                submittedTask = new RunnableTask(task, 1);
                this.queue.add(submittedTask);
                this.runState = 2;
            } else {
                this.queue.add(task);
                return;
            }
        }
        try {
            this.delegate.execute(this.drainRunnable);
            if (this.runState != 2) {
                return;
            }
            synchronized (this.queue) {
                if (this.runCounter == counterAtScheduling && this.runState == 2) {
                    this.runState = 3;
                }
            }
        } catch (Throwable t) {
            // If scheduling throws, the wrapped task is removed when the state is 1 or 2. The
            // throwable is rethrown unless it is a RejectedExecutionException whose task could not
            // be removed.
            synchronized (this.queue) {
                boolean shouldSuppress = (this.runState == 1 || this.runState == 2) && this.queue.removeLastOccurrence(submittedTask);
                if (!(t instanceof RejectedExecutionException) || shouldSuppress) {
                    throw t;
                }
            }
        }
    }

    public final String toString() {
        return "SequentialExecutor@" + System.identityHashCode(this) + "{" + this.delegate + "}";
    }
}
