/*
 * Forwards WebRTC video frames to a target sink that can be swapped, so a track can keep one fixed
 * sink while renderers change; with no target, frames are dropped. Both methods share one lock, so
 * a swap never falls in the middle of a frame.
 */
package oracle.live.ui;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class VideoSinkProxy implements VideoSink {

    private VideoSink sink;

    public synchronized void setSink(VideoSink sink) {
        this.sink = sink;
    }

    @Override
    public synchronized void onFrame(VideoFrame videoFrame) {
        if (sink != null) {
            // Orientation is set from each frame's rotated size before it is drawn: 720×1280 is
            // portrait, while 1280×720 or a square frame is not.
            if (sink instanceof MceSurfaceViewRenderer) {
                if (videoFrame.getRotatedHeight() > videoFrame.getRotatedWidth()) {
                    ((MceSurfaceViewRenderer) sink).setPortrait(true);
                } else {
                    ((MceSurfaceViewRenderer) sink).setPortrait(false);
                }
            }
            sink.onFrame(videoFrame);
        }
    }

}
