// Stand-in for Google Play services' Task (with the completing side of its TaskCompletionSource):
// it finishes once, with a result or an exception, and then runs each success or failure listener
// on the executor it was added with, whether it was added before or after the task finished.
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import B2.e_2;

public class PendingTask {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public void setResult(Object value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(Object value, Exception e) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = e;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    private PendingTask whenComplete(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return this;
            }
        }
        r.run();
        return this;
    }

    public PendingTask addSuccessListener(Executor executor, e_2 listener) {
        return whenComplete(() -> {
            if (exception == null) {
                executor.execute(() -> listener.c(result));
            }
        });
    }

    public PendingTask addFailureListener(Executor executor, ErrorHandler listener) {
        return whenComplete(() -> {
            if (exception != null) {
                executor.execute(() -> listener.onDetectFailed(exception));
            }
        });
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Object getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized <X extends Throwable> Object getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        return getResult();
    }
}
