// Stand-in for the Google Play services Tasks executor type (the executor a task's listeners run on).
package tasks;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
}
