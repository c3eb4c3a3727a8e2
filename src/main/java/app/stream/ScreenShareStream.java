/*
 * Behaves like its AudioVideoStream base and delegates addStream unchanged. getType always reports
 * "screenshare", the type string StreamInfoImpl compares against to look up streams with
 * session.getScreenShareStream.
 */
package app.stream;

import java.util.Map;

import app.call.Call;
import app.signaling.ConversationSession;
import app.signaling.ManagedMediaCall;
import app.signaling.MediaState;

import org.webrtc.MediaStream;

public class ScreenShareStream extends AudioVideoStream implements ManagedMediaCall {

    public ScreenShareStream(ConversationSession session, MediaState streamOptions, Call callImpl, String type, StreamInfoImpl streamInfo) {
        super(session, streamOptions, callImpl, type, streamInfo);
    }

    @Override
    public void addStream(Map<String, Object> extendedProperties, MediaStream... streams) {
        super.addStream(extendedProperties, streams);
    }

    @Override
    public String getType() {
        return "screenshare";
    }

}
