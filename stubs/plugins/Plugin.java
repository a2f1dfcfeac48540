// Stand-in for the Flutter embedding's FlutterPlugin type: what an engine's plugin registry holds.
package plugins;

public interface Plugin {
}
