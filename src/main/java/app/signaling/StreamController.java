/*
 * Groups the call views of one named controller within a ConversationSession and holds its track
 * listener.
 */
package app.signaling;

import java.util.List;

import app.callbacks.TrackListener;

public interface StreamController {
    CallView getCall(String callId);

    List<CallView> getCalls();

    String getName();

    TrackListener getListener();

    void setListener(TrackListener trackListener);

    ConversationSession getSession();
}
