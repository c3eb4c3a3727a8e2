// Stand-in for the WebRTC library's class org.webrtc.AudioTrack, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
