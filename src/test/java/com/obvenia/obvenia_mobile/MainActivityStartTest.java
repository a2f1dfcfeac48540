/*
 * Starts MainActivity through DartPlayer and checks the exact method and stream channels it
 * registers on the engine's messenger. It then checks that cleanUpFlutterEngine unregisters most
 * of them and drops the music plugin, and that destroying the activity destroys the engine.
 */
package com.obvenia.obvenia_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startRegistersEveryChannelAndDestroyReleasesThem() {
        DartPlayer dart = DartPlayer.start();
        // Set equality fails on any extra or missing channel name, not only on missing ones.
        assertEquals(new HashSet<>(Arrays.asList("obvenia.camera_filter", "obvenia/music_pcm",
                "obvenia/audio_route_forcer", "obvenia/room_session", "obvenia/system_gestures",
                "obvenia/secure_window", "obvenia/screenshot")), dart.messenger.methodHandlers.keySet());
        assertEquals(new HashSet<>(Arrays.asList("obvenia/music_pcm/events")), dart.messenger.streamHandlers.keySet());

        dart.activity.cleanUpFlutterEngine(dart.activity.getFlutterEngine());
        // The gestures and secure-window channels are not kept by MainActivity, so they stay.
        assertEquals(new HashSet<>(Arrays.asList("obvenia/system_gestures", "obvenia/secure_window")),
                dart.messenger.methodHandlers.keySet());
        assertTrue(dart.messenger.streamHandlers.isEmpty());
        // The music plugin field is released along with its event channel.
        assertNull(dart.activity.musicPcmPlugin);
        dart.destroy();
        // Only destroy, not cleanUpFlutterEngine, marks the engine destroyed.
        assertTrue(dart.activity.getFlutterEngine().destroyed);
    }
}
