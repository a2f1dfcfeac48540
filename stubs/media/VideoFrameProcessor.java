// Stand-in for media3's VideoFrameProcessor.Factory, the type DefaultVideoFrameProcessor's factory
// builder builds.
package media;

public interface VideoFrameProcessor {
}
