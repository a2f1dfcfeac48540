/*
 * Answers Flutter method-channel calls, with the mode chosen at construction deciding which method
 * names the instance handles. Mode 0 turns Dart lists of rect maps into Android Rects on the decor
 * view. Mode 1 schedules a SecureFlagTask on the UI thread. The default mode creates one
 * ScreenshotObserver on the activity and registers it for the external images URI. In every mode
 * an unknown method name gets notImplemented.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import screenshot.ScreenshotObserver;

import android.content.ContentResolver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.obvenia.obvenia_mobile.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Method-channel handler: gesture exclusion rects (mode 0), the secure window flag (mode 1)
 * and registration of the screenshot observer (other modes).
 */
public final class ScreenChannelHandler implements MethodChannel.MethodCallHandler {
    public final int mode;
    public final MainActivity activity;

    public ScreenChannelHandler(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        switch (mode) {
    case 0: {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if(Intrinsics.areEqual(method, "setExclusionRects")) {
            // Gesture exclusion rects exist from API 29 (Q), so older devices get false to tell
            // Dart nothing was applied.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                result.success(Boolean.valueOf(false));
            } else {
                // A missing rects argument becomes an empty list, which replaces any rects set
                // earlier with none.
                List rectsArg = (List)call.argument("rects");
                if(rectsArg == null) {
                    rectsArg = CollectionsKt.emptyList();
                }
                Iterable rectEntries = rectsArg;
                ArrayList rects = new ArrayList(CollectionsKt.collectionSizeOrDefault(rectEntries, 10));

                for(Iterator iterator = rectEntries.iterator(); iterator.hasNext(); ) {
                    // Each entry must be a Map with Integer values. A missing side defaults to 0,
                    // e.g. {left: 0, top: 100, right: 80} gives Rect(0, 100, 80, 0).
                    Map m = (Map)iterator.next();
                    Integer leftX = (Integer)m.get("left");
                    Integer topY = (Integer)m.get("top");
                    Integer rightX = (Integer)m.get("right");
                    Integer bottomY = (Integer)m.get("bottom");
                    rects.add(new Rect(leftX != null?leftX.intValue():0, topY != null?topY.intValue():0, rightX != null?rightX.intValue():0, bottomY != null?bottomY.intValue():0));
                }

                // The new list replaces, rather than adds to, the rects set before.
                activity.getWindow().getDecorView().setSystemGestureExclusionRects(rects);
                result.success(Boolean.valueOf(true));
            }
        } else if(Intrinsics.areEqual(method, "clearExclusionRects")) {
            // Below API 29 nothing is cleared, but the call still reports true.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GestureExclusion.clear(activity.getWindow().getDecorView());
            }

            result.success(Boolean.valueOf(true));
        } else {
            result.notImplemented();
        }
        break;
    }
    case 1: {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if(Intrinsics.areEqual(method, "addSecureFlag")) {
            // true reports only that the change was scheduled; SecureFlagTask ignores its own
            // failures, so Dart never learns the outcome.
            activity.runOnUiThread(new SecureFlagTask(activity, 1));
            result.success(Boolean.valueOf(true));
        } else if(Intrinsics.areEqual(method, "clearSecureFlag")) {
            activity.runOnUiThread(new SecureFlagTask(activity, 0));
            result.success(Boolean.valueOf(true));
        } else {
            result.notImplemented();
        }
        break;
    }
    default: {
        Intrinsics.checkNotNullParameter(call, "call");
        if(Intrinsics.areEqual(call.method, "start")) {
            // A later start while an observer exists only returns true, so registration happens
            // once per activity.
            if(activity.screenshotObserver == null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                activity.screenshotObserver = new ScreenshotObserver(mainHandler, activity);

                // If registration throws, the failure is ignored and the observer stays assigned,
                // so later starts will not retry. The call still returns true.
                try {
                    ContentResolver resolver = activity.getContentResolver();
                    Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ScreenshotObserver registered = activity.screenshotObserver;
                    Intrinsics.checkNotNull(registered);
                    // Passing true also delivers changes to descendant URIs, so additions of
                    // individual images reach the observer.
                    resolver.registerContentObserver(imagesUri, true, registered);
                } catch (Throwable ignored) {
                }
            }

            result.success(Boolean.valueOf(true));
        } else {
            result.notImplemented();
        }
    }
        }
    }
}
