// Stand-in for the WebRTC library's class org.webrtc.SessionDescription, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
