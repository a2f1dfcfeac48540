/*
 * Host activity of the app. When an engine is attached, it registers generated plugins and wires
 * native handlers on their channels. These cover camera filtering, music PCM decoding with an
 * event stream, audio routing, a ChannelPlugin channel, and three screen channels for gestures,
 * secure window and screenshots. Objects whose handlers must later be detached are kept in fields,
 * and cleanUpFlutterEngine clears those handlers, stops the decoder thread and nulls the fields.
 * On Android 14 and later, a screen capture callback is registered from onStart to onStop.
 * isScreenshotUri tests whether a media entry is a fresh screenshot.
 */
package com.obvenia.obvenia_mobile;

import plugin.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import music.MusicPcmPlugin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.audio.AudioRouteForcer;
import app.audio.CameraFilterHandler;
import app.audio.MusicPcmDecoder;
import app.audio.ScreenChannelHandler;
import app.audio.ScreenshotCallback;

import bridge.ChannelPlugin;

import dart.DartExecutor;

import app.dispatch.DispatchHandler;

import embedding.FlutterFragment;
import embedding.FlutterFragmentActivity;

import engine.FlutterEngine;

import kotlin.io.CloseableKt;

import app.transport.MultiTypeHandler;

import java.util.Locale;

import io.flutter.plugin.common.BinaryMessenger;

import kotlin.jvm.internal.Intrinsics;

import screenshot.ScreenshotObserver;

import org.webrtc.Logging;

import streams.EventStreamHandler;

import kotlin.text.StringsKt;

import util.GeneratedPluginRegister;

public final class MainActivity extends FlutterFragmentActivity {
    public MusicPcmPlugin musicPcmPlugin;
    public AudioRouteForcer audioRouteForcer;
    public ChannelPlugin roomSessionPlugin;
    public ScreenshotObserver screenshotObserver;
    public MethodChannel screenshotChannel;
    public long lastEventTime;
    /**
     * Non-null while a callback is registered; onStart checks it so it never registers twice.
     */
    public ScreenshotCallback screenCaptureCallback;
    public long lastCaptureTime;
    public CameraFilterHandler cameraFilterHandler;
    /**
     * Channel names shared with the Dart side; each one gets its own ScreenChannelHandler kind in
     * configureFlutterEngine.
     */
    public final String gesturesChannelName;
    public final String screenshotChannelName;
    public final String secureWindowChannelName;

    public MainActivity() {
        this.gesturesChannelName = "obvenia/system_gestures";
        this.screenshotChannelName = "obvenia/screenshot";
        this.secureWindowChannelName = "obvenia/secure_window";
    }

    // A media row counts as a screenshot when its name or path mentions one and it was added less than 6 seconds ago.
    public static final boolean isScreenshotUri(MainActivity mainActivity, Uri uri) {
        // Any exception from the query or the cursor yields false instead of propagating.
        try {
            // Android 10 (Q) and later expose relative_path in place of the _data file path, so
            // column 1 holds whichever path exists. The column order matches the indexes read
            // below.
            String[] projection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{"_display_name", "relative_path", "date_added"} : new String[]{"_display_name", "_data", "date_added"};
            Cursor cursor = mainActivity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return false;
            }
            try {
                // An empty result closes the cursor and reports no screenshot.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return false;
                }
                String name = cursor.getString(0);
                if (name == null) {
                    name = "";
                }
                String path = cursor.getString(1);
                if (path == null) {
                    path = "";
                }
                // Name and path are joined and lowercased with the root locale, so matching
                // ignores case whatever the device language. For example,
                // "IMG_1.png|Pictures/Screenshots/" contains "screenshot".
                String lowerCase = (name + "|" + path).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                if (!StringsKt.contains(lowerCase, "screenshot", false) && !StringsKt.contains(lowerCase, "screencapture", false)) {
                    cursor.close();
                    return false;
                }
                long dateAdded = cursor.getLong(2);
                // date_added is in seconds, so the clock is converted from milliseconds. For
                // example, now = 10,004,500 ms gives 10,004 s, and date_added 10,000 gives age 4,
                // which counts as recent. A negative age or one of 6 or more is rejected.
                long age = (System.currentTimeMillis() / 1000) - dateAdded;
                boolean recent = (0 <= age) && (age < 6);
                cursor.close();
                return recent;
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
        } catch (Throwable unused) {
            return false;
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        DartExecutor dartExecutor = flutterEngine.dartExecutor;
        FlutterFragment flutterFragment = this.flutterFragment;
        // Falls back to finding the fragment by its tag when the field is not yet set.
        if (flutterFragment == null) {
            flutterFragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        }
        // Generated plugins are registered here unless the fragment reports the engine as supplied
        // by the host.
        if (flutterFragment == null || !flutterFragment.delegate.isFlutterEngineFromHost) {
            GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
        }
        try {
            // Limits WebRTC debug output to errors; a failure here is ignored so the rest of setup
            // still runs.
            Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);
        } catch (Throwable unused) {
        }
        BinaryMessenger messenger = dartExecutor.binaryMessenger;
        Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");
        CameraFilterHandler cameraFilterHandler = new CameraFilterHandler(messenger, flutterEngine);
        // Each native object is created, then its handler is attached, then it is stored so
        // cleanup can detach it later.
        MultiTypeHandler multiTypeHandler = new MultiTypeHandler(27, cameraFilterHandler);
        cameraFilterHandler.channel.setMethodCallHandler(multiTypeHandler);
        this.cameraFilterHandler = cameraFilterHandler;
        MusicPcmPlugin plugin = new MusicPcmPlugin();
        plugin.pcmChannel = new MethodChannel(messenger, "obvenia/music_pcm");
        plugin.eventChannel = new EventChannel(messenger, "obvenia/music_pcm/events");
        // Both channels and the main-looper handler are assigned before any channel handler is
        // attached, so an incoming call already finds them in place.
        plugin.handler = new Handler(Looper.getMainLooper());
        MultiTypeHandler multiTypeHandler2 = new MultiTypeHandler(29, plugin);
        plugin.pcmChannel.setMethodCallHandler(multiTypeHandler2);
        plugin.eventChannel.setStreamHandler(new EventStreamHandler(23, plugin));
        Log.i("MusicPcmPlugin", "ready");
        this.musicPcmPlugin = plugin;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        AudioRouteForcer audioRouteForcer = new AudioRouteForcer(applicationContext, messenger);
        MultiTypeHandler multiTypeHandler3 = new MultiTypeHandler(26, audioRouteForcer);
        audioRouteForcer.channel.setMethodCallHandler(multiTypeHandler3);
        Log.i("AudioRouteForcer", "ready");
        this.audioRouteForcer = audioRouteForcer;
        ChannelPlugin channelPlugin = new ChannelPlugin(messenger);
        DispatchHandler dispatchHandler = new DispatchHandler(2);
        channelPlugin.channel.setMethodCallHandler(dispatchHandler);
        this.roomSessionPlugin = channelPlugin;
        // Gestures and secure-window use ScreenChannelHandler kinds 0 and 1. The screenshot
        // channel uses kind 2 and is also kept in a field.
        new MethodChannel(messenger, this.gesturesChannelName).setMethodCallHandler(new ScreenChannelHandler(this, 0));
        new MethodChannel(messenger, this.secureWindowChannelName).setMethodCallHandler(new ScreenChannelHandler(this, 1));
        MethodChannel methodChannel = new MethodChannel(messenger, this.screenshotChannelName);
        methodChannel.setMethodCallHandler(new ScreenChannelHandler(this, 2));
        this.screenshotChannel = methodChannel;
    }

    @Override
    public final void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        CameraFilterHandler cameraFilterHandler = this.cameraFilterHandler;
        if (cameraFilterHandler != null) {
            // The camera filter's processor is detached before its channel handler is cleared.
            cameraFilterHandler.detachProcessor();
            cameraFilterHandler.channel.setMethodCallHandler(null);
        }
        // Each field is nulled after its teardown, so a later configureFlutterEngine starts from
        // empty fields.
        this.cameraFilterHandler = null;
        MusicPcmPlugin plugin = this.musicPcmPlugin;
        if (plugin != null) {
            // Each clear is wrapped so one failing channel does not stop the remaining teardown.
            try {
                plugin.pcmChannel.setMethodCallHandler(null);
            } catch (Throwable unused) {
            }
            try {
                plugin.eventChannel.setStreamHandler(null);
            } catch (Throwable unused2) {
            }
            // The event sink is dropped together with the stream handler.
            plugin.eventSink = null;
            MusicPcmDecoder musicPcmDecoder = plugin.decoder;
            if (musicPcmDecoder != null) {
                // Stops the decoder by clearing its running flag and interrupting its thread, then
                // drops the thread reference; this does not wait for the thread to finish.
                musicPcmDecoder.running = false;
                Thread thread = musicPcmDecoder.thread;
                if (thread != null) {
                    thread.interrupt();
                }
                musicPcmDecoder.thread = null;
            }
            plugin.decoder = null;
        }
        this.musicPcmPlugin = null;
        AudioRouteForcer audioRouteForcer = this.audioRouteForcer;
        if (audioRouteForcer != null) {
            try {
                audioRouteForcer.channel.setMethodCallHandler(null);
            } catch (Throwable unused3) {
            }
        }
        this.audioRouteForcer = null;
        ChannelPlugin channelPlugin = this.roomSessionPlugin;
        if (channelPlugin != null) {
            channelPlugin.channel.setMethodCallHandler(null);
        }
        this.roomSessionPlugin = null;
        ScreenshotObserver observer = this.screenshotObserver;
        // A stored content observer is unregistered from the resolver; any error is ignored.
        if (observer != null) {
            try {
                getContentResolver().unregisterContentObserver(observer);
            } catch (Throwable unused4) {
            }
        }
        this.screenshotObserver = null;
        MethodChannel methodChannel = this.screenshotChannel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.screenshotChannel = null;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Screen capture callbacks need Android 14 (API 34). A non-null callback means one is
        // already registered, so repeated onStart calls skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || this.screenCaptureCallback != null) {
            return;
        }
        try {
            ScreenshotCallback callback = new ScreenshotCallback(this);
            this.screenCaptureCallback = callback;
            // Callbacks are delivered on the main thread's executor.
            registerScreenCaptureCallback(getMainExecutor(), callback);
        } catch (Throwable unused) {
        }
    }

    @Override
    public final void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ScreenshotCallback screenshotCallback = this.screenCaptureCallback;
            if (screenshotCallback != null) {
                try {
                    // Unregistering and clearing the field lets the next onStart register a new
                    // callback; errors while unregistering are ignored.
                    unregisterScreenCaptureCallback(screenshotCallback);
                } catch (Throwable unused) {
                }
                this.screenCaptureCallback = null;
            }
        }
        // The callback is removed before the superclass stop runs.
        super.onStop();
    }
}
