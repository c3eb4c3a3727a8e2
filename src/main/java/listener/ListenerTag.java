package listener;

/**
 * Peer set-up listener: the stream's remote track is ready to show.
 */
public interface ListenerTag {
    /**
     * Told by the diagnostics collector on each stats report whose inbound frame exceeds 100x100.
     */
    default void onPeerReady(app.conversation.StreamImpl.RemoteTrackType kind) {
    }
}
