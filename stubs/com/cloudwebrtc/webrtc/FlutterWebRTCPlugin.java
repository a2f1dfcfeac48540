// Stand-in for the flutter_webrtc plugin's FlutterWebRTCPlugin: the last instance made is the
// shared singleton; it holds the audio device module and the local tracks by id.
package com.cloudwebrtc.webrtc;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.audio.JavaAudioDeviceModule;

import plugins.Plugin;

public class FlutterWebRTCPlugin implements Plugin {
    public static FlutterWebRTCPlugin sharedSingleton;
    public JavaAudioDeviceModule audioDeviceModule;
    /** The tracks made on this device, by id; whoever opens a camera or microphone adds its track. */
    public final Map<String, LocalTrack> localTracks = new HashMap<>();

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    /** The local track with this id, or null. */
    public LocalTrack getLocalTrack(String trackId) {
        return localTracks.get(trackId);
    }
}
