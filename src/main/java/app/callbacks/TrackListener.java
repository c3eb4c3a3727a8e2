/*
 * Track lifecycle callbacks keyed by track id: opened and updated carry the media state and
 * request, while closed carries a reason.
 */
package app.callbacks;

import app.relay.Event.EventType;
import app.signaling.IncomingRequest;
import app.signaling.MediaState;

public interface TrackListener {
    public void onTrackOpened(String sid, MediaState stream, IncomingRequest protocol);
    public void onTrackClosed(EventType reason, String sid);
    public void onTrackUpdated(String sid, MediaState mediaState, IncomingRequest message);
}
