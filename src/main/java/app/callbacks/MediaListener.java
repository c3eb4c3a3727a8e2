/*
 * Callbacks for a media call's stream lifecycle: added streams, metadata and request-status
 * updates, opening, closing and pause events, plus media errors. The opening, closing and pause
 * callbacks also receive the call itself and the incoming request passed as their initiator.
 */
package app.callbacks;

import java.util.Map;

import app.relay.PauseState;
import app.signaling.CallError;
import app.signaling.IncomingRequest;
import app.signaling.MediaCall;
import app.signaling.MediaCall.CallState;
import app.signaling.MediaCall.RequestStatus;
import app.signaling.MediaCall.StreamEvent;
import app.signaling.MediaState;

import org.webrtc.MediaStream;

/**
 * Callbacks for media events of a {@link app.signaling.MediaCall}.
 */
public interface MediaListener {
    public void onStreamAdded(StreamEvent event, MediaStream stream);

    public void onStreamInfo(CallState state, Map<String, ?> newMetadata);

    public void onStreamUpdated(RequestStatus state, MediaState mediaState, Map<String,?> metadata);

    public void onStreamOpened(MediaCall call, MediaState mediaState, IncomingRequest initiator);

    public void onStreamClosed(MediaCall call, IncomingRequest initiator);

    public void onStreamEvent(MediaCall call, PauseState state, IncomingRequest initiator);

    public void onMediaError(CallError error);
}
