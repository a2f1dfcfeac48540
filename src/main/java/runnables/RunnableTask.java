package runnables;

/**
 * A task submitted to a SequentialExecutor, wrapped so the executor can take back exactly this
 * submission by identity. Kind 1 is the only kind.
 */
public final class RunnableTask implements Runnable {
    public final Runnable task;
    public final int kind;

    public RunnableTask(Runnable task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.task.run();
    }

    @Override
    public final String toString() {
        return this.task.toString();
    }
}
