// Stand-in for the Flutter embedding's FlutterEngine: no renderer and no Dart VM; it holds the
// Dart executor (with the messenger) and the registry of plugins, by plugin class.
package engine;

import java.util.HashMap;

import dart.DartExecutor;
import plugins.Plugin;

public class FlutterEngine {
    public static final class PluginRegistry {
        public final HashMap<Class<?>, Plugin> plugins = new HashMap<>();
    }

    public final DartExecutor dartExecutor = new DartExecutor();
    public final PluginRegistry pluginRegistry = new PluginRegistry();
    public boolean destroyed;

    /** Releases the plugins and every channel handler; the engine is not used again. */
    public void destroy() {
        pluginRegistry.plugins.clear();
        dartExecutor.binaryMessenger.methodHandlers.clear();
        dartExecutor.binaryMessenger.streamHandlers.clear();
        destroyed = true;
    }
}
