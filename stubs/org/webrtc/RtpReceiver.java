// Stand-in for the WebRTC library's class org.webrtc.RtpReceiver, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class RtpReceiver {
    volatile long ssrc;
    volatile MediaStreamTrack track;

    RtpReceiver(long ssrc) {
        this.ssrc = ssrc;
    }
}
