// Stand-in for the WebRTC library's class org.webrtc.VideoFrame, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

// A frame without pixels: only its size.
public class VideoFrame {
    private final int width;
    private final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
