// Stand-in for the WebRTC library's class org.webrtc.SoftwareVideoEncoderFactory, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoCodecInfo[] codecs = VideoCodecInfo.defaults();

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return VideoCodecInfo.supports(codecs, info) ? new VideoEncoder() {
            @Override
            public String toString() {
                return "software " + info.name + " encoder";
            }
        } : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return codecs.clone();
    }
}
