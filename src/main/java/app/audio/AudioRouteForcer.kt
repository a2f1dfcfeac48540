/*
 * Controls call audio on Android for a Flutter app: it picks the output route, attaches the
 * platform echo canceler and noise suppressor to the microphone's capture session, and raises and
 * restores the voice-call volume. attachNativeAec finds a recording session id first by reflection
 * into the WebRTC plugin's audio device module, then from AudioManager's active recordings. The
 * effects it creates stay in volatile fields until detachNativeAec releases them.
 * boostVoiceCallVolume saves the earlier volume once, so restoreVoiceCallVolume can put it back
 * and clear the marker. forceSpeakerphone checks oneToOneCall and isHeadsetConnected before
 * choosing between the API 31+ communication-device calls and the older speakerphone flag.
 */
package app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Forces speakerphone / earpiece routing via Android AudioManager.
 *
 * AEC: attaches a framework-level AcousticEchoCanceler + NoiseSuppressor to
 * the audio session of the active WebRTC capture AudioRecord.
 */
class AudioRouteForcer(
    val context: Context,
    messenger: BinaryMessenger,
) {
    /**
     * These fields hold the effects between attachNativeAec and detachNativeAec. A non-null
     * echoCanceler makes attachNativeAec return early with its enabled state instead of creating a
     * second effect.
     */
    @Volatile private var echoCanceler: AcousticEchoCanceler? = null
    @Volatile private var noiseSuppressor: NoiseSuppressor? = null

    // True for a 1-1 call, which stays on the earpiece: speaker requests are
    // skipped and releasing the speaker routes to the earpiece explicitly.
    @Volatile var oneToOneCall: Boolean = false

    /**
     * JvmField exposes this as a plain field, so Java callers read it directly. This class sets no
     * call handler on it.
     */
    @JvmField val channel = MethodChannel(messenger, "obvenia/audio_route_forcer")

    // Attach hardware AEC/NS to the active mic AudioRecord. Returns true if
    // AEC is attached and enabled.
    fun attachNativeAec(): Boolean {
        val existing = echoCanceler
        // Any throwable while reading enabled gives false. The stored effect is kept and no new
        // one is created.
        if (existing != null) return try { existing.enabled } catch (_: Throwable) { false }
        // Any reflection failure, such as a missing field, denied access or a null singleton,
        // leaves session null, so the AudioManager fallback below runs.
        val session: Int? = try {
            val plugin = com.cloudwebrtc.webrtc.FlutterWebRTCPlugin.sharedSingleton
            // The capture AudioRecord sits on the ADM's audioInput field;
            // reach it via reflection.
            val adm = plugin?.audioDeviceModule
            val audioInput = adm?.let {
                // getDeclaredField looks only at the runtime class itself and not its
                // superclasses, so the field must be declared on that exact class.
                val f = it.javaClass.getDeclaredField("audioInput").apply { isAccessible = true }
                f.get(it)
            }
            val audioRecord = audioInput?.let {
                val f = it.javaClass.getDeclaredField("audioRecord").apply { isAccessible = true }
                // as? gives null instead of throwing when the field holds something other than an
                // AudioRecord.
                f.get(it) as? AudioRecord
            }
            audioRecord?.audioSessionId
        } catch (t: Throwable) {
            android.util.Log.w("AudioRouteForcer", "nativeAec: ADM reflection failed", t)
            null
        }
        // Fall back to the active recording sessions AudioManager reports:
        // prefer VOICE_COMMUNICATION, then MIC, then any other source.
        val finalSession = if (session != null && session != 0) {
            android.util.Log.i("AudioRouteForcer", "nativeAec: session via ADM reflection = $session")
            session
        } else {
            val fallback = try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Each configuration reports the audio source and session id of one active
                // recording client.
                val configs = am.activeRecordingConfigurations
                if (configs.isEmpty()) {
                    android.util.Log.w("AudioRouteForcer", "nativeAec: activeRecordingConfigurations is empty")
                    null
                } else {
                    var preferredComm: Int? = null
                    var fallbackMic: Int? = null
                    var fallbackAny: Int? = null
                    // Only the first session of each kind is kept. Example: MIC with session 17,
                    // then VOICE_COMMUNICATION with session 42, then MIC with session 9 gives
                    // preferredComm 42 and fallbackMic 17, so 42 is chosen.
                    for (cfg in configs) {
                        val source = cfg.clientAudioSource
                        val sessionId = cfg.clientAudioSessionId
                        android.util.Log.i("AudioRouteForcer", "nativeAec: active recording source=$source session=$sessionId")
                        when (source) {
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> {
                                if (preferredComm == null) preferredComm = sessionId
                            }
                            MediaRecorder.AudioSource.MIC -> {
                                if (fallbackMic == null) fallbackMic = sessionId
                            }
                            else -> {
                                if (fallbackAny == null) fallbackAny = sessionId
                            }
                        }
                    }
                    preferredComm ?: fallbackMic ?: fallbackAny
                }
            } catch (t: Throwable) {
                android.util.Log.w("AudioRouteForcer", "nativeAec: activeRecordingConfigurations lookup failed", t)
                null
            }
            if (fallback != null) {
                android.util.Log.i("AudioRouteForcer", "nativeAec: session via AudioManager fallback = $fallback")
                fallback
            } else {
                android.util.Log.w("AudioRouteForcer", "nativeAec: no active AudioRecord session found")
                null
            }
        } ?: return false
        val sessionIdResolved = finalSession

        val aecAvailable = try { AcousticEchoCanceler.isAvailable() } catch (_: Throwable) { false }
        val nsAvailable = try { NoiseSuppressor.isAvailable() } catch (_: Throwable) { false }
        android.util.Log.i(
            "AudioRouteForcer",
            "attachNativeAec: session=$sessionIdResolved aecAvailable=$aecAvailable nsAvailable=$nsAvailable"
        )
        // The return value reflects only the echo canceler. Whether the noise suppressor attaches
        // does not change it.
        var attached = false
        if (aecAvailable) {
            try {
                val ae = AcousticEchoCanceler.create(sessionIdResolved)
                if (ae != null) {
                    // Effects are not enabled when created, so enabled is set before the effect is
                    // stored.
                    ae.enabled = true
                    echoCanceler = ae
                    attached = true
                    android.util.Log.i("AudioRouteForcer", "attachNativeAec: AEC attached enabled=${ae.enabled}")
                } else {
                    android.util.Log.w("AudioRouteForcer", "attachNativeAec: AcousticEchoCanceler.create returned null")
                }
            } catch (t: Throwable) {
                android.util.Log.w("AudioRouteForcer", "attachNativeAec: AEC create/enable failed", t)
            }
        }
        // A noise suppressor from an earlier call stays, as the echo canceler does above.
        if (nsAvailable && noiseSuppressor == null) {
            try {
                // Both effects bind to the same resolved session id, so they act on the same
                // capture stream.
                val ne = NoiseSuppressor.create(sessionIdResolved)
                if (ne != null) {
                    ne.enabled = true
                    noiseSuppressor = ne
                    android.util.Log.i("AudioRouteForcer", "attachNativeAec: NS attached enabled=${ne.enabled}")
                } else {
                    android.util.Log.w("AudioRouteForcer", "attachNativeAec: NoiseSuppressor.create returned null")
                }
            } catch (t: Throwable) {
                android.util.Log.w("AudioRouteForcer", "attachNativeAec: NS create/enable failed", t)
            }
        }
        return attached
    }

    /**
     * -1 means no volume is saved. Any value of 0 or more is the VOICE_CALL volume captured by the
     * first boost since the last restore.
     */
    @Volatile private var savedVoiceCallVolume: Int = -1

    fun boostVoiceCallVolume(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            // Only the first boost records the volume, so repeated boosts keep the pre-boost
            // level. Example: volume 3 of max 7, boosted twice, then restored, ends at 3, not 7.
            if (savedVoiceCallVolume < 0) savedVoiceCallVolume = current
            // Flags of 0 set the volume without showing the system volume UI or playing a sound.
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
            android.util.Log.i("AudioRouteForcer", "duplex boost VOICE_CALL $current -> $max")
            true
        } catch (t: Throwable) {
            android.util.Log.w("AudioRouteForcer", "boostVoiceCallVolume failed", t)
            false
        }
    }

    fun restoreVoiceCallVolume(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val v = savedVoiceCallVolume
        // Nothing was saved, or it was already restored: report false without touching the volume.
        if (v < 0) return false
        return try {
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, v, 0)
            android.util.Log.i("AudioRouteForcer", "duplex restore VOICE_CALL -> $v")
            // The marker is cleared only after a successful set, so a failed restore keeps the
            // saved value for a later try.
            savedVoiceCallVolume = -1
            true
        } catch (t: Throwable) {
            android.util.Log.w("AudioRouteForcer", "restoreVoiceCallVolume failed", t)
            false
        }
    }

    fun detachNativeAec() {
        val ae = echoCanceler
        val ne = noiseSuppressor
        // The fields are cleared before release, so a later attachNativeAec creates fresh effects
        // instead of reusing released ones.
        echoCanceler = null
        noiseSuppressor = null
        if (ae != null) {
            // Each disable and release has its own try. A failing disable still lets release run,
            // and a failure on the echo canceler does not skip the noise suppressor.
            try { ae.enabled = false } catch (_: Throwable) {}
            try { ae.release() } catch (t: Throwable) {
                android.util.Log.w("AudioRouteForcer", "detachNativeAec: AEC release failed", t)
            }
        }
        if (ne != null) {
            try { ne.enabled = false } catch (_: Throwable) {}
            try { ne.release() } catch (t: Throwable) {
                android.util.Log.w("AudioRouteForcer", "detachNativeAec: NS release failed", t)
            }
        }
        if (ae != null || ne != null) {
            android.util.Log.i("AudioRouteForcer", "detachNativeAec: released")
        }
    }

    /**
     * The branch that ends the call sets the result: false for a skipped request, true after
     * routing to a headset, the speakerphone state after the mode bounce, and otherwise whether
     * isSpeakerphoneOn ended up equal to speakerOn.
     */
    fun forceSpeakerphone(speakerOn: Boolean): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A 1-1 call stays on the earpiece: skip speaker requests.
        if (speakerOn && oneToOneCall) {
            android.util.Log.i("AudioRouteForcer", "forceSpeakerphone skipped: 1-1 call on earpiece")
            return false
        }
        // With a headset connected, never route to the speaker. On API 31+
        // route to the headset itself when it is an available communication
        // device.
        if (speakerOn && isHeadsetConnected()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // isHeadsetConnected also counts A2DP and USB_DEVICE outputs, which this
                    // filter does not match. Such devices fall through to the skip below.
                    val conn = am.availableCommunicationDevices.firstOrNull { dev ->
                        dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        dev.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        dev.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        dev.type == AudioDeviceInfo.TYPE_USB_HEADSET
                    }
                    if (conn != null) {
                        am.setCommunicationDevice(conn)
                        android.util.Log.i("AudioRouteForcer", "forceSpeakerphone: routed to headset type=${conn.type}")
                        return true
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.w("AudioRouteForcer", "forceSpeakerphone headset route failed: ${t.message}")
            }
            // This line is reached below API 31, when no matching communication device is listed,
            // or when setting it threw. The speaker is left untouched.
            android.util.Log.i("AudioRouteForcer", "forceSpeakerphone skipped: headset connected (legacy / no precise device)")
            return false
        }
        // API 31+: route through the communication device. On release, a 1-1
        // call targets BUILTIN_EARPIECE explicitly instead of clearing the
        // communication device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (speakerOn) {
                    val target = am
                        .availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    // If no built-in speaker is listed, nothing changes here and only the
                    // speakerphone flag below applies.
                    if (target != null) am.setCommunicationDevice(target)
                } else {
                    // 1-1: keep audio on the earpiece by selecting it directly.
                    // Otherwise clear the communication device.
                    if (oneToOneCall) {
                        val target = am
                            .availableCommunicationDevices
                            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                        if (target != null) {
                            am.setCommunicationDevice(target)
                            android.util.Log.i("AudioRouteForcer", "forceSpeakerphone(release): routed to earpiece explicitly")
                        } else {
                            am.clearCommunicationDevice()
                        }
                    } else {
                        am.clearCommunicationDevice()
                    }
                }
            } catch (t: Throwable) {
                // A failure here is only logged, and control goes on to the legacy flag.
                android.util.Log.w("AudioRouteForcer", "modern route API failed, falling back: ${t.message}")
            }
        }
        // Pre-API-31: bounce the audio mode to force a fresh routing decision
        // for setSpeakerphoneOn.
        if (speakerOn && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                // Switch to MODE_NORMAL and back to the original mode, setting
                // the speakerphone before and after.
                am.isSpeakerphoneOn = true
                val original = am.mode
                am.mode = AudioManager.MODE_NORMAL
                am.mode = original
                am.isSpeakerphoneOn = true
                android.util.Log.i("AudioRouteForcer", "mode-bounce force: mode=$original speakerphoneOn=${am.isSpeakerphoneOn}")
                // This returns on success and skips the plain set below. A throw falls through to
                // it.
                return am.isSpeakerphoneOn
            } catch (t: Throwable) {
                android.util.Log.w("AudioRouteForcer", "mode-bounce force failed, falling back to simple set", t)
            }
        }

        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speakerOn
        android.util.Log.i("AudioRouteForcer", "speakerphoneOn=$speakerOn (isOn=${am.isSpeakerphoneOn})")
        // The flag is read back rather than assuming the set worked, so false means the platform
        // did not apply the requested state.
        @Suppress("DEPRECATION")
        return am.isSpeakerphoneOn == speakerOn
    }

    /**
     * Whether a Bluetooth, wired or USB headset is among the output devices.
     * Used by [forceSpeakerphone] to avoid routing to the loudspeaker while a
     * headset is attached.
     */
    private fun isHeadsetConnected(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            // Output types are collected into a set first, and the result is true if any of them
            // is one of the listed types.
            val types = mutableSetOf<Int>()
            for (dev in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) types.add(dev.type)
            // USB_DEVICE and A2DP count as headsets here, so a USB audio device or a Bluetooth
            // speaker also blocks the loudspeaker route.
            types.any { t ->
                t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    t == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    t == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    t == AudioDeviceInfo.TYPE_USB_DEVICE
            }
        } catch (t: Throwable) {
            // On failure no headset is assumed, so forceSpeakerphone goes on to the speaker route.
            android.util.Log.w("AudioRouteForcer", "isHeadsetConnected failed", t)
            false
        }
    }

    // True when a Bluetooth A2DP or SCO output device is connected.
    fun isBluetoothAudioConnected(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            outputs.any { dev ->
                dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }
        } catch (t: Throwable) {
            // Errors report false, the same as when no Bluetooth device is present.
            android.util.Log.w("AudioRouteForcer", "isBluetoothAudioConnected failed", t)
            false
        }
    }
}
