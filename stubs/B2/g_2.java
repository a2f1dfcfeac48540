// Stand-in for Google Play services' OnCompleteListener.
package B2;

import tasks.PendingTask;

public interface g_2 {
    void i(PendingTask task);
}
