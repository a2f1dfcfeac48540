// Stand-in for the Flutter embedding's GeneratedPluginRegister: registers the plugins the app
// bundles and looks up (the WebRTC plugin) in the engine's registry.
package util;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

import engine.FlutterEngine;

public final class GeneratedPluginRegister {
    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
        flutterEngine.pluginRegistry.plugins.put(FlutterWebRTCPlugin.class, new FlutterWebRTCPlugin());
    }
}
