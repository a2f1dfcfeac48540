// Stand-in for Google Play services' TaskExecutors: MAIN_THREAD posts each listener to the main looper.
package tasks;

import android.os.Handler;
import android.os.Looper;

public final class MainExecutors {
    public static final TaskExecutor main = new Handler(Looper.getMainLooper())::post;
}
