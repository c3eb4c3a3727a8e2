// Stand-in for the WebRTC library's class org.webrtc.RtpSender, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    final String kind;
    final long ssrc;
    volatile MediaStreamTrack track;
    List<String> streamIds = new ArrayList<>();
    volatile long frameBase;

    RtpSender(String kind, long ssrc) {
        this.kind = kind;
        this.ssrc = ssrc;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
        if (newTrack != null && !kind.equals(newTrack.kind())) {
            return false;
        }
        track = newTrack;
        frameBase = newTrack instanceof VideoTrack ? ((VideoTrack) newTrack).frameCount() : 0;
        return true;
    }
}
