/*
 * A StreamImpl that also serves as an ActiveCall and always reports its type as "screenshare".
 * Construction and stream adding are handed to StreamImpl unchanged.
 */
package app.conversation;

import java.util.Map;

import app.live.call.ActiveCall;
import app.live.call.Conversation;
import app.live.call.MediaConfig;

import app.call.Call;

import org.webrtc.MediaStream;

public class ScreenShareStream extends StreamImpl implements ActiveCall {

    public ScreenShareStream(Conversation conversation, MediaConfig config, Call call, String contact, LocalStream stream)
    {
        super(conversation, config, call, contact, stream);
    }

    @Override
    public String getType() {
        return "screenshare";
    }

    @Override
    public void addStreams(Map<String, Object> participantOptions, MediaStream... streams) {
        super.addStreams(participantOptions, streams);
    }
}
