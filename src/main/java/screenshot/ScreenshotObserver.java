package screenshot;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.obvenia.obvenia_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Watches the media store's images and forwards each new screenshot row to Flutter as
 * "onScreenshot" on the activity's screenshot channel. A row that is not a screenshot, or is old,
 * sends nothing; a screenshot within 500 ms of the last one forwarded is dropped, since the media
 * store may report one capture more than once.
 */
public final class ScreenshotObserver extends ContentObserver {
    public final MainActivity activity;

    public ScreenshotObserver(Handler handler, MainActivity activity) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        MainActivity activity = this.activity;
        if (!MainActivity.isScreenshotUri(activity, uri)) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // lastCaptureTime advances only when an event passes, as ScreenshotCallback does with
        // lastEventTime.
        if (currentTime - activity.lastCaptureTime >= 500L) {
            activity.lastCaptureTime = currentTime;
            MethodChannel channel = activity.screenshotChannel;
            if (channel != null) {
                channel.invokeMethod("onScreenshot", null, null);
            }
        }
    }
}
