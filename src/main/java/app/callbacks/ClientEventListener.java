/*
 * Callback contract through which client-level events reach the application: messages and call
 * events from a peer, a started call with its remote media state and cached candidate maps, peer
 * state errors, added tracks, subscription enquiries and visibility changes.
 */
package app.callbacks;

import java.util.List;
import java.util.Map;

import app.relay.EnquiryData;
import app.relay.Event.EventType;
import app.signaling.ConversationSession;
import app.signaling.ErrorResponse;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.signaling.StreamController;

public interface ClientEventListener {

    public void onMessage(ConversationSession session, String peerId, String id, String data);
    public void onCallEvent(ConversationSession session, String peerId, String id, Map<?, ?> data);
    public void onCallStarted(ConversationSession client, MediaCall call, String callId, String peerId, MediaState remote, List<Map<?,?>> cachedCandidates);
    public void onPeerState(ErrorResponse reason);

    public void onTrackAdded(EventType type, StreamController controller);

    public void onSubscribe(EnquiryData data);

    public void onVisibilityChanged(boolean isVisible);
}
