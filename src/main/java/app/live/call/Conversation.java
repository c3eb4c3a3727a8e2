package app.live.call;

import java.util.List;
import java.util.Map;

import listener.StreamEventListener;

import relay.Relay;

/**
 * A conversation with a remote participant. It owns calls, window managers and Relay messages.
 */
public interface Conversation {
    /**
     * SessionClient.createVideoCall asks for video.
     */
    enum MediaType { audio, video, none }

    /** Retrieves local id or username of the participant. */
    String getLocalId();

    /** Remote id or username of the participant. */
    String getRemoteId();

    /** Key that distinguish a conversation from the rest. */
    String getKey();

    /** Retrieves the context information for this conversation and contained call(s). */
    Map<String, String> getContext();

    /** Add properties to be used in all calls from this conversation.
     * @param properties properties to be serialized.
     */
    void addProperties(Map<String, Object> properties);

    /**
     * Get the conversation call config.
     * @return MediaConfig.
     */
    MediaConfig getCallConfig();

    /**
     * Set Target name.
     * @param name Name of target id.
     * @return This instance.
     */
    Conversation withTarget(String name);

    /**
     * Set Media Type.
     * @param type MediaType for this conversation.
     * @return This instance.
     */
    Conversation withMediaType(MediaType type);

    /**
     * Close this conversation.
     */
    void close();

    /**
     * Send a message with mimeType, subject, body and list of paramsList.
     * @param mimeType type of message.
     * @param body body.
     * @param subject subject.
     * @param paramsList list of MediaParams.
     */
    void sendMessage(String mimeType, String body, String subject, List<Map<?, ?>> paramsList);

    /**
     * Receives the stream events of calls in this conversation.
     */
    void setListener(StreamEventListener listener);

    /**
     * Add conversation property headers.
     * @param headers header values.
     * @return This instance.
     */
    Conversation withHeaders(Map<String, String> headers);

    /**
     * Set conversation default property values.
     * @return This instance.
     */
    Conversation withDefaults();

    /**
     * Check if this conversation is in progress.
     * @return true if active call is in progress.
     */
    boolean isActive();

    /**
     * Start a new call in this session with the given media config.
     * @param type of call to start.
     * @param currentConfig media config.
     * @param pauseState pause state of the call.
     * @return Call instance.
     */
    ActiveCall startCall(String type, MediaConfig currentConfig, PauseState pauseState);

    /**
     * Add participant to container
     * @param id participant's name.
     * @param mediaConfig initial media configuration.
     * @return This instance.
     */
    Conversation withParticipant(String id, String type, MediaConfig mediaConfig, PauseState pauseState);

    /**
     * Joins a call using the instance of this session.
     *
     * @param userId uniqueIdentifier of the requesting user.
     * @param mediaConfig media config for this conversation.
     * @param pauseState pause state of the call.
     */
    Call2 joinCall(String userId, MediaConfig mediaConfig, PauseState pauseState);

    /**
     * Get a call by its unique id.
     * @param callId Unique id.
     * @return Instance of call.
     */
    Call2 getCall(String callId);

    /**
     * Find a window manager by title.
     * @param title title of the window manager.
     * @return WindowManager2.
     */
    WindowManager2 getWindowManager(String title);

    /**
     * Get the primary window manager.
     * @return WindowManager2.
     */
    WindowManager2 getPrimaryManager();

    /**
     * Sets message subject.
     * @param subject message subject.
     * @return This instance.
     */
    Conversation withSubject(String subject);

    /**
     * Includes every manager that getWindowManager and getPrimaryManager can return.
     */
    List<WindowManager2> getWindowManagers();

    /**
     * CallMessenger uses this second, keyed by call id, after getMessageById finds nothing.
     */
    Relay findMessage(String messageId);

    /**
     * CallMessenger falls back to this, with the call id as messageId, when neither lookup finds a
     * message.
     */
    Relay createMessage(String messageId, String mimeType, String subject);

    /**
     * CallMessenger tries this first and treats a null result as not found.
     */
    Relay getMessageById(String messageId);
}
