package app.audio;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;

import com.obvenia.obvenia_mobile.MainActivity;

/**
 * Forwards each screen capture to Flutter as "onScreenshot" on the activity's screenshot channel,
 * ignoring captures that follow the previous one within 500 ms.
 */
public final class ScreenshotCallback implements Activity.ScreenCaptureCallback {
    public final MainActivity activity;

    public ScreenshotCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScreenCaptured() {
        MainActivity activity = this.activity;
        long currentTime = System.currentTimeMillis();
        // lastEventTime advances only when an event passes, so captures at 0, 300 and 600 ms
        // forward the first and the last. The event is dropped when the channel is null, but the
        // time is still recorded.
        if(currentTime - activity.lastEventTime >= 500L) {
            activity.lastEventTime = currentTime;
            MethodChannel channel = activity.screenshotChannel;
            if(channel != null) {
                channel.invokeMethod("onScreenshot", null, null);
            }
        }

    }
}
