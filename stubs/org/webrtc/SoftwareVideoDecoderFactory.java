// Stand-in for the WebRTC library's class org.webrtc.SoftwareVideoDecoderFactory, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    private final VideoCodecInfo[] codecs = VideoCodecInfo.defaults();

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return VideoCodecInfo.supports(codecs, info) ? new VideoDecoder() {
            @Override
            public String toString() {
                return "software " + info.name + " decoder";
            }
        } : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return codecs.clone();
    }
}
