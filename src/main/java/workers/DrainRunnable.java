package workers;

import app.dispatch.SequentialExecutor;

import java.util.logging.Level;

/**
 * The one worker a SequentialExecutor hands to its delegate: it runs the queued tasks one after
 * another until the queue is empty. States as the executor uses them: 1 idle, 2 queuing, 3 queued,
 * 4 running.
 */
public final class DrainRunnable implements Runnable {
    public final SequentialExecutor executor;

    public DrainRunnable(SequentialExecutor executor) {
        this.executor = executor;
    }

    @Override
    public final void run() {
        SequentialExecutor executor = this.executor;
        synchronized (executor.queue) {
            // Another drain is already emptying the queue; it will reach the new tasks too.
            if (executor.runState == 4) {
                return;
            }
            executor.runState = 4;
            executor.runCounter++;
        }
        boolean interrupted = false;
        try {
            while (true) {
                Runnable task;
                synchronized (executor.queue) {
                    task = (Runnable) executor.queue.poll();
                    if (task == null) {
                        executor.runState = 1;
                        return;
                    }
                }
                // A task sees no interrupt meant for the thread; the flag is set again at the end.
                interrupted |= Thread.interrupted();
                try {
                    task.run();
                } catch (RuntimeException e) {
                    SequentialExecutor.LOG.log(Level.SEVERE, "Exception while executing runnable " + task, e);
                }
            }
        } catch (Error e) {
            synchronized (executor.queue) {
                executor.runState = 1;
            }
            throw e;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
