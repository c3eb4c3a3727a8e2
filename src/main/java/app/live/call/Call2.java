package app.live.call;

import app.conversation.StreamImpl;

import java.util.Map;

import listener.ListenerTag;
import listener.MapListener;

import oracle.live.ui.CallMarker;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

import recording.MediaDirective;

/**
 * One call inside a Conversation. Window2.attach takes one to display.
 */
public interface Call2 {
    /**
     * Possible call states.
     */
    enum CallState2 {
        NONE,
        STARTED,
        RESPONDED,
        ESTABLISHED,
        FAILED,
        ERROR,
        ENDED
    }

    /**
     * Possible stream events.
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
     * Current request status.
     */
    enum RequestStatus {
        RECEIVED,
        SENT,
        ACCEPTED,
        REJECTED
    }

    /**
     * Volume Levels.
     */
    enum VolumeLevel {
        /**
         * SessionClient starts at OFF until setVolumeLevel is called.
         */
        OFF,
        HALF,
        FULL
    }

    /**
     * Retrieves id of this instance.
     * @return String id.
     */
    String getCallId();

    /**
     * Retrieves the type of this instance.
     * @return type
     */
    String getType();

    /**
     * Gets the current media config for this call.
     * @return MediaConfig.
     */
    MediaConfig getMediaConfig();

    /**
     * Set Datamaps parameters.
     * @param params Datamaps param for call.
     */
    void setParameters(Map<String, Object> params);

    void setListener(CallMarker listener);

    /**
     * Retrieves the owner of this instance.
     * @return the owning conversation.
     */
    Conversation getConversation();

    /**
     * Takes the same MediaDirective type that PauseState stores and serializes.
     */
    void setPauseResume(MediaDirective janusCommand);

    void setStateListener(MapListener listener);

    Window2 getWindow();

    /**
     * Initialize PeerConnectionFactory.
     * @param factory PeerConnectionFactory to use.
     */
    void initFactory(PeerConnectionFactory factory);

    /**
     * Get current state of this call.
     * @return state.
     */
    CallState2 getCallState();

    /**
     * Add stream(s) to the call.
     * @param mediaTypes Datamaps param for call.
     * @param streams mediaStreams to add to the call.
     */
    void addStreams(Map<String, Object> mediaTypes, MediaStream... streams);

    void setPeerHandlers(ListenerTag listener, StreamImpl.RemoteTrackType trackType);
}
