/*
 * Sets or clears FLAG_SECURE on the activity window, depending on the mode. The secure-flag
 * channel handler hands it to runOnUiThread because window flags are changed on the UI thread.
 * FLAG_SECURE keeps window content out of screenshots and non-secure displays.
 */
package app.audio;

import android.view.WindowManager;

import com.obvenia.obvenia_mobile.MainActivity;

/** Clears FLAG_SECURE on the activity window for mode 0 and sets it otherwise; failures are ignored. */
public final class SecureFlagTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public SecureFlagTask(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                try {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } catch (Throwable ignored) {
                }

                return;
            }
            default: {
                try {
                    // Passing the flag as both value and mask changes only that bit and leaves
                    // other window flags untouched.
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
