// Stand-in for the WebRTC library's interface org.webrtc.CapturerObserver, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
