// Stand-in for flutter_webrtc's LocalVideoTrack: a camera track that runs each captured frame
// through its external processors, in the order they were added, and hands the result to its sink.
package com.cloudwebrtc.webrtc.video;

import com.cloudwebrtc.webrtc.LocalTrack;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class LocalVideoTrack extends LocalTrack {
    /** A hook that may replace each captured frame by another. */
    public interface ExternalVideoFrameProcessing {
        VideoFrame onFrame(VideoFrame frame);
    }

    private final List<ExternalVideoFrameProcessing> processors = new ArrayList<>();
    /** Where the processed frames go (renderers, the encoder); none is allowed. */
    public VideoSink sink;

    public LocalVideoTrack(String id) {
        super(id);
    }

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        synchronized (processors) {
            processors.add(processor);
        }
    }

    public void removeProcessor(ExternalVideoFrameProcessing processor) {
        synchronized (processors) {
            processors.remove(processor);
        }
    }

    /**
     * A frame from the camera. As in WebRTC, a frame handed on is valid only during the call (a sink
     * that keeps it retains it), so each frame a processor made is released once handed on; the
     * captured frame stays the capturer's.
     */
    public void onFrameCaptured(VideoFrame frame) {
        VideoFrame out = frame;
        synchronized (processors) {
            for (ExternalVideoFrameProcessing processor : processors) {
                VideoFrame next = processor.onFrame(out);
                if (out != frame && next != out) {
                    out.release();
                }
                out = next;
            }
        }
        if (sink != null) {
            sink.onFrame(out);
        }
        if (out != frame) {
            out.release();
        }
    }
}
