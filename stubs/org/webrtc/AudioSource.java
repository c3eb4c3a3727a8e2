// Stand-in for the WebRTC library's class org.webrtc.AudioSource, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
