// Stand-in for the WebRTC library's class org.webrtc.MediaStreamTrack, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    void dispose() {
        disposed = true;
    }
}
