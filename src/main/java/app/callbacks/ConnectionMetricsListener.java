/*
 * Single callback that receives a map of connection metric values for one track of a call in a
 * session.
 */
package app.callbacks;

import java.util.Map;

import app.signaling.ConversationSession;
import app.signaling.MediaCall;
import app.signaling.MediaState;

/**
 * This interface reports connection metric values
 */
public interface ConnectionMetricsListener {
    public void onMetricsReport(
        ConversationSession session,
        MediaCall call,
        MediaState track,
        Map<String,?> metrics);
}
