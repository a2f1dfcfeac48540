/*
 * Drives the "obvenia/audio_route_forcer" channel through DartPlayer against Robolectric's shadow
 * AudioManager, and checks each answer both as the channel's reply and as the state the
 * AudioManager is left in. Each test starts a fresh DartPlayer whose AudioManager offers the
 * built-in speaker and earpiece as communication devices, and destroys it afterwards. The cases
 * cover forcing and releasing the speaker, the earpiece mode of one-to-one calls, headsets, the
 * voice call volume boost and its restore, and attaching the echo canceler to a capture session.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.obvenia.obvenia_mobile.DartPlayer;

import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.audio.JavaAudioDeviceModule;

/** The audio route channel, called from the Dart side, on Robolectric's AudioManager (API 35). */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {
    private DartPlayer dart;
    private AudioManager am;
    private ShadowAudioManager host;

    @Before
    public void start() {
        dart = DartPlayer.start();
        // The assertions read the route and volume from this AudioManager, taken from the
        // activity's application context.
        am = (AudioManager) dart.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        host = shadowOf(am);
        // Both devices must be offered: forcing selects the speaker and, in earpiece mode,
        // releasing selects the earpiece.
        host.setAvailableCommunicationDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
    }

    @After
    public void stop() {
        dart.destroy();
    }

    /**
     * Only the type is set, since the assertions compare device types only.
     */
    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * Returns only the reply's value; error codes and notImplemented are read from the full reply
     * instead.
     */
    private Object call(String method, Object arguments) {
        return dart.call("obvenia/audio_route_forcer", method, arguments).value;
    }

    @Test
    public void speakerIsForcedAndReleasedThroughTheCommunicationDevice() {
        // With no communication device chosen yet, the speaker counts as off.
        assertEquals(false, call("isSpeakerphoneOn", null));
        assertEquals(true, call("forceSpeakerphone", null));
        assertEquals(true, call("isSpeakerphoneOn", null));
        // Forcing shows up as the communication device being the built-in speaker.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
        assertEquals(true, call("releaseSpeakerphone", null));
        assertEquals(false, call("isSpeakerphoneOn", null));
        // Outside earpiece mode, releasing clears the communication device rather than choosing
        // another.
        assertNull(am.getCommunicationDevice());
        assertEquals(false, call("isBluetoothAudioConnected", null));
        // A method name the channel does not know is answered with notImplemented.
        assertTrue(dart.call("obvenia/audio_route_forcer", "routeToMars", null).notImplemented);
    }

    @Test
    public void oneToOneCallStaysOnTheEarpiece() {
        assertEquals(true, call("setCallEarpieceMode", true));
        // In earpiece mode forcing is refused with false and the speaker stays off.
        assertEquals(false, call("forceSpeakerphone", null));
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(true, call("releaseSpeakerphone", null));
        // In earpiece mode, releasing leaves the earpiece as the communication device instead of
        // clearing it.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
        // A non-Boolean argument ends the 1-1 mode.
        assertEquals(true, call("setCallEarpieceMode", "yes"));
        // Once the mode has ended, forcing succeeds again.
        assertEquals(true, call("forceSpeakerphone", null));
    }

    @Test
    public void headsetKeepsTheSpeakerOff() {
        // The only output is A2DP, which isConnected reports as Bluetooth audio.
        host.setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertEquals(true, call("isBluetoothAudioConnected", null));
        // A2DP cannot carry a call: the request is skipped and the route left alone.
        assertEquals(false, call("forceSpeakerphone", null));
        assertFalse(am.isSpeakerphoneOn());
        assertNull(am.getCommunicationDevice());
        // A wired headset that can carry the call takes it instead of the speaker.
        AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        host.setOutputDevices(Arrays.asList(wired));
        host.addAvailableCommunicationDevice(wired, false);
        // Forcing still answers true although the headset, not the speaker, took the route.
        assertEquals(true, call("forceSpeakerphone", null));
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.getCommunicationDevice().getType());
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void voiceCallVolumeIsRestoredOnceToTheFirstLevel() {
        // Restoring before any boost answers false, since no level has been saved.
        assertEquals(false, call("restoreVoiceCallVolume", null));
        // Level 3 is set directly so that the restored level is known.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        assertEquals(true, call("boostVoiceCallVolume", null));
        // A second boost also answers true, but the level saved by the first boost (3) is kept.
        assertEquals(true, call("boostVoiceCallVolume", null));
        int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(true, call("restoreVoiceCallVolume", null));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // The saved level is used once; a second restore finds nothing and answers false.
        assertEquals(false, call("restoreVoiceCallVolume", null));
    }

    @Test
    public void echoCancelerAttachesToTheCaptureSession() {
        // Registering an AEC descriptor on the host lets an echo canceler be created for a
        // session.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "aec", "host"));
        // The WebRTC SDK's own audio device module, built on the JVM (no native call).
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(dart.activity).createAudioDeviceModule();
        // The channel looks for the recording session in the plugin's shared audio device module.
        FlutterWebRTCPlugin.sharedSingleton.audioDeviceModule = adm;
        // Nothing records yet, in the module or on the host: no session.
        assertEquals(false, call("attachNativeAec", null));
        // A voice-communication recorder at 48 kHz, mono, 16-bit, with a 4096-byte buffer.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
        ReflectionHelpers.setField(record, "mSessionId", 77); // the host's AudioRecord gets no session id
        Object input = ReflectionHelpers.getField(adm, "audioInput");
        // Placing the recorder in the module's audio input gives the channel a session to attach
        // to.
        ReflectionHelpers.setField(input, "audioRecord", record);
        assertEquals(true, call("attachNativeAec", null));
        // Attaching again while attached also answers true.
        assertEquals(true, call("attachNativeAec", null));
        assertEquals(true, call("detachNativeAec", null));
        // Without the module's recorder the session comes from the host's active recordings.
        ReflectionHelpers.setField(input, "audioRecord", null);
        // The host now reports one active recording, with session 78.
        host.setActiveRecordingConfigurations(Arrays.asList(
                host.createActiveRecordingConfiguration(78, MediaRecorder.AudioSource.MIC, "app")), false);
        assertEquals(true, call("attachNativeAec", null));
    }
}
