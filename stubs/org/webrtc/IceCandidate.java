// Stand-in for the WebRTC library's class org.webrtc.IceCandidate, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
