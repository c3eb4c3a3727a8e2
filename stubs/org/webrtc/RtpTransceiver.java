// Stand-in for the WebRTC library's class org.webrtc.RtpTransceiver, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    final RtpSender sender;
    final RtpReceiver receiver;
    String mid;
    String currentDirection;

    RtpTransceiver(String kind, long sendSsrc, long receiveSsrc) {
        this.kind = kind;
        this.sender = new RtpSender(kind, sendSsrc);
        this.receiver = new RtpReceiver(receiveSsrc);
    }

    boolean sending() {
        return "sendrecv".equals(currentDirection) || "sendonly".equals(currentDirection);
    }

    boolean receiving() {
        return "sendrecv".equals(currentDirection) || "recvonly".equals(currentDirection);
    }
}
