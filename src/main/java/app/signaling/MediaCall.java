package app.signaling;

import java.util.Map;

import app.callbacks.MediaListener;
import app.callbacks.PeerSetupListener;
import app.relay.PauseState;
import app.stream.AudioVideoStream.RemoteKind;

import oracle.live.ui.JsonEventListener;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

/**
 *
 * MediaCall interface needs to be implemented by a class which wants
 * send/receive services for media. It also contains properties of a
 * call like the current audio-video state.
 */

public interface MediaCall
{
    /**
     * Values returned by getCallState().
     */
    enum CallState {
        NONE, STARTED, RESPONDED, ESTABLISHED, FAILED, ERROR, ENDED,
    }

    /**
     * SignalingConnection starts at OFF and keeps this value until setMode is called.
     */
    enum VideoMode {
        OFF, HALF, FULL
    }

    enum RequestStatus {
        RECEIVED, SENT, ACCEPTED, REJECTED
    }

    /**
     * Local and remote events mirror each other: added, removed and error for each side.
     */
    enum StreamEvent {
        LOCAL_STREAM_ADDED,
        LOCAL_STREAM_REMOVED,
        LOCAL_STREAM_ERROR,
        REMOTE_STREAM_ADDED,
        REMOTE_STREAM_REMOVED,
        REMOTE_STREAM_ERROR
    }

    /**
     * Unique id for the call.
     */
    String getId();

    /**
     * Type of call established
     */
    String getType();

    /**
     * Gets the mediaState of the call.
     */
    MediaState getMediaState();

    /**
     * Sets the call context
     */
    void setContext(Map<String, Object> context);

    /**
     * Adds more media streams to the call.
     */
    void addStream(Map<String, Object> updateData, MediaStream... streams);

    /**
     * Updates the media state and streams of the call.
     */
    void updateStream(MediaState nativeState, Map<String, Object> updateData, MediaStream... streams);

    /**
     * It sets remote pause-resume state
     */
    void setPauseState(PauseState pauseState);

    /**
     * Sets a media listener
     */
    void setMediaListener(MediaListener mediaListener);

    /**
     * Registers the peer setup listener for one kind of remote stream.
     */
    void setRemoteState(PeerSetupListener setupListener, RemoteKind kind);

    /**
     * Sets a renderer callback for local/remote tracks
     */
    void setVideoRenderer(JsonEventListener eventListener);

    /**
     * Gives the call the WebRTC PeerConnectionFactory it works with.
     */
    void setFactory(PeerConnectionFactory factory);

    /**
     * Associated conversation session
     */
    ConversationSession getSession();

    /**
     * Removes the streams from call.
     */
    void removeStream(MediaState nativeState, Map<String, Object> updateData, MediaStream... streams);

    /**
     * Associated view for this call
     *
     */
    CallView getView();

    /**
     * Current state of the call.
     */
    CallState getCallState();

    /**
     * Returns the media streams of the call.
     */
    MediaStream[] getStreams();
}
