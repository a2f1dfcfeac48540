// Stand-in for flutter_webrtc's LocalTrack: a track made on this device, kept by the plugin under
// its id.
package com.cloudwebrtc.webrtc;

public class LocalTrack {
    private final String id;

    public LocalTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
