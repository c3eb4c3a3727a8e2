// Stand-in for the WebRTC library's interface org.webrtc.VideoDecoderFactory, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

// Defaults, because some of the project's factories implement neither method.
public interface VideoDecoderFactory {
    default VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }

    default VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
