/*
 * Declares a conversation session that owns its media calls, stream controllers and relay
 * messages. The with-methods return a ConversationSession so setup can be chained. Calls are
 * created, started and found through the session, and relay messages are created, looked up by id
 * or by type, and sent through it.
 */
package app.signaling;

import java.util.List;
import java.util.Map;

import app.callbacks.ClientEventListener;
import l.a.a.relay.Relay;

public interface ConversationSession {

    enum MediaKind {
        audio, video, none
    }

    ConversationSession withMediaKind(MediaKind mediaKind);

    ConversationSession createCall(String callType, String context, MediaState mediaState, SessionState sessionState);

    ConversationSession withContext(Map<String, String> context);

    ConversationSession withDefaults();

    ConversationSession withKey(String key);

    ConversationSession withSubject(String subject);

    void close();

    List<MediaCall> getCalls();

    ClientEventListener getConfig();

    Map<String, String> getContext();

    StreamController getController(String name);

    StreamController getDefaultController();

    List<StreamController> getControllers();

    Relay createMessage(String messageType, String fromId, String toId);

    /**
     * IncomingRequest tries findMessage first, then getMessage, then createMessage when it
     * resolves the relay for a reply, and it checks the first two for null.
     */
    Relay findMessage(String messageId);

    Relay getMessage(String messageType);

    ManagedMediaCall createManagedCall(String callType, MediaState mediaState, SessionState sessionState);

    MediaCall findCall(String callId);

    String getKey();

    MediaState getMediaState();

    String getSessionId();

    void sendMessage(String messageId, String messageType, String type, List<Map<?, ?>> content);

    void setContext(Map<String, Object> context);

    void setListener(ClientEventListener eventListener);

    MediaCall startCall(String callId, MediaState mediaState, SessionState sessionState);

    boolean isActive();

    String getLocalId();
}
