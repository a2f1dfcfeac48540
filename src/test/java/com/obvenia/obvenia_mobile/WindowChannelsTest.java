/*
 * Drives the window-related channels through DartPlayer and checks the effect on the activity's
 * window, decor view and content resolver. Each test starts its own activity. Gesture and
 * secure-window calls are checked against the decor view and window flags. Screenshot detection is
 * checked on two paths: media-store change notifications served by a local provider, and the
 * platform screen-capture observer reached through reflection. Both paths count onScreenshot calls
 * the app sends to Dart. The room-session test checks replies, the error reply on bad arguments,
 * and the state after destroy.
 */
package com.obvenia.obvenia_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IScreenCaptureObserver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WindowChannelsTest {
    /** The device's media store (the host's part): image rows by id, as name, relative path, date added (s). */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * The rows are static, so they outlive one activity and must be filled before the change
         * notification that should find them.
         */
        static final Map<Long, Object[]> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row must have as many values as the projection has columns, in the same order:
            // name, relative path, date added.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = rows.get(ContentUris.parseId(uri));
            // An id with no row gives an empty cursor, not null.
            if (row != null) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Arguments alternate key and value, so map("left", 1, "top", 2) gives {left=1, top=2}. No
     * arguments give an empty map.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static long screenshotsSent(DartPlayer dart) {
        // Only onScreenshot calls on the screenshot channel count; stream events and other methods
        // are ignored.
        return dart.received.stream().filter(r -> r.channel.equals("obvenia/screenshot") && "onScreenshot".equals(r.method)).count();
    }

    @Test
    public void gesturesSetClearAndReplaceExclusionRects() {
        DartPlayer dart = DartPlayer.start();
        View decor = dart.activity.getWindow().getDecorView();
        Map<String, Object> rects = map("rects", Arrays.asList(map("left", 1, "top", 2, "right", 30), map("bottom", 9)));
        assertEquals(true, dart.call("obvenia/system_gestures", "setExclusionRects", rects).value);
        assertEquals(Arrays.asList(new Rect(1, 2, 30, 0), new Rect(0, 0, 0, 9)), decor.getSystemGestureExclusionRects());
        assertEquals(true, dart.call("obvenia/system_gestures", "clearExclusionRects", null).value);
        assertTrue(decor.getSystemGestureExclusionRects().isEmpty());
        dart.call("obvenia/system_gestures", "setExclusionRects", rects);
        // A map with no "rects" key clears the rectangles set just before.
        assertEquals(true, dart.call("obvenia/system_gestures", "setExclusionRects", map()).value);
        assertTrue(decor.getSystemGestureExclusionRects().isEmpty());
        // A method the channel does not know is answered with notImplemented.
        assertTrue(dart.call("obvenia/system_gestures", "hide", null).notImplemented);
    }

    @Test
    public void secureWindowAddsAndClearsFlagSecure() {
        DartPlayer dart = DartPlayer.start();
        assertEquals(true, dart.call("obvenia/secure_window", "addSecureFlag", null).value);
        assertTrue((dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(true, dart.call("obvenia/secure_window", "clearSecureFlag", null).value);
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertTrue(dart.call("obvenia/secure_window", "blur", null).notImplemented);
    }

    @Test
    public void mediaStoreScreenshotRowsReachDartOnceUntilCleanup() {
        // The provider is registered under the media-store authority before the activity starts,
        // so the app's queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        DartPlayer dart = DartPlayer.start();
        ContentResolver resolver = dart.activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertEquals(true, dart.call("obvenia/screenshot", "start", null).value);
        assertEquals(true, dart.call("obvenia/screenshot", "start", null).value);
        // The second start does not add a second observer.
        assertEquals(1, shadowOf(resolver).getContentObservers(images).size());

        // Date added is in seconds, as in the media store.
        long now = System.currentTimeMillis() / 1000;
        MediaStoreProvider.rows.put(1L, new Object[] {"IMG_1.jpg", "DCIM/Camera/", now});
        MediaStoreProvider.rows.put(2L, new Object[] {"Screenshot_2.png", "Pictures/Screenshots/", now - 60});
        MediaStoreProvider.rows.put(3L, new Object[] {"3.png", "Pictures/Screenshots/", now});
        // Only row 3 is counted: row 1 is outside the screenshots folder and row 2 is 60 s old.
        // The name prefix alone does not decide.
        for (long id = 1; id <= 3; id++) {
            resolver.notifyChange(ContentUris.withAppendedId(images, id), null);
            // Idling runs the observer's main-looper work before the count is read.
            dart.idle();
            assertEquals(id == 3 ? 1 : 0, screenshotsSent(dart));
        }
        // The media store reports the same capture again at once: debounced.
        resolver.notifyChange(ContentUris.withAppendedId(images, 3), null);
        dart.idle();
        assertEquals(1, screenshotsSent(dart));

        // Destroying the activity unregisters the observer and clears its field.
        dart.destroy();
        assertTrue(shadowOf(resolver).getContentObservers(images).isEmpty());
        assertNull(dart.activity.screenshotObserver);
    }

    @Test
    public void screenCaptureCallbackSendsOnScreenshotWith500msDebounceWhileStarted() {
        DartPlayer dart = DartPlayer.start();
        // The activity's private screen-capture handler holds the observer the platform would
        // call, and the map of registered callbacks.
        Object handler = ReflectionHelpers.getField(dart.activity, "mScreenCaptureCallbackHandler");
        IScreenCaptureObserver host = ReflectionHelpers.getField(handler, "mObserver");
        Map<?, ?> registered = ReflectionHelpers.getField(handler, "mScreenCaptureRegistrations");
        // Exactly one callback is registered, and it is the activity's own.
        assertEquals(Collections.singleton(dart.activity.screenCaptureCallback), registered.keySet());

        // Two captures in a row send only one onScreenshot, because the second falls inside the
        // debounce window.
        captured(host, dart);
        captured(host, dart);
        assertEquals(1, screenshotsSent(dart));
        // Moving lastEventTime back by 500 ms is enough to let the next capture through. So the
        // window ends at 500 ms.
        dart.activity.lastEventTime -= 500; // as if 500 ms had passed
        captured(host, dart);
        assertEquals(2, screenshotsSent(dart));

        // Pause and stop already unregister the callback, before destroy runs.
        dart.controller.pause().stop();
        assertTrue(registered.isEmpty());
        assertNull(dart.activity.screenCaptureCallback);
        dart.controller.destroy();
    }

    /**
     * onScreenCaptured declares a checked RemoteException. It is rethrown as an AssertionError so
     * the test fails on it.
     */
    private static void captured(IScreenCaptureObserver host, DartPlayer dart) {
        try {
            host.onScreenCaptured();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        // Idling delivers the resulting call to Dart before it is counted.
        dart.idle();
    }

    @Test
    public void roomSessionRepliesAndTurnsThrowablesIntoForceLeave() {
        DartPlayer dart = DartPlayer.start();
        String room = "obvenia/room_session";
        Map<String, Object> session = map("clientId", "c1", "fingerprint", "f1", "apiBaseUrl", "https://api.example");
        assertEquals(true, dart.call(room, "setRoomSession", session).value);
        assertEquals(true, dart.call(room, "clearRoomSession", null).value);
        assertTrue(dart.call(room, "joinRoom", null).notImplemented);
        // A clientId given as a number instead of a string makes the handler throw. The throw is
        // answered with the FORCE_LEAVE_ERR error, not with notImplemented.
        DartPlayer.Reply bad = dart.call(room, "setRoomSession", map("clientId", 42));
        assertEquals("FORCE_LEAVE_ERR", bad.errorCode);
        assertFalse(bad.notImplemented);

        dart.destroy();
        // After destroy the room channel no longer handles calls, so the reply is notImplemented.
        assertTrue(dart.call(room, "setRoomSession", session).notImplemented);
    }
}
