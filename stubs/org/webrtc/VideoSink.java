// Stand-in for the WebRTC library's interface org.webrtc.VideoSink, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
