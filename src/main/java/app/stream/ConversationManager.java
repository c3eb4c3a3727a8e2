/*
 * Creates conversations and routes each incoming message to the conversation named by its id. Both
 * paths add the local user as a participant, give the conversation its own CallManager bound to
 * this package's session, and register it as an entry before it is used.
 */
package app.stream;

import java.util.Collection;

import app.call.CallManager;
import app.callbacks.ConnectionMetricsListener;
import app.signaling.ConversationSession;
import app.signaling.MediaState;
import app.signaling.SignalingConnection;
import app.signaling2.Message;
import app.signaling3.SessionPackage;
import app.signaling3.Task;

public class ConversationManager extends SessionPackage {
    private SignalingConnection client;
    private ConnectionMetricsListener listener;

    public ConversationManager(SignalingConnection client) {
        this(client, "conversation");
    }

    public ConversationManager(SignalingConnection client, String name) {
        super(name);

        this.client = client;
    }

    /**
     * The subject, media kind and media state are set here. A null state makes the conversation
     * fall back to the default for its media kind.
     */
    public ConversationSession createConversation(String key, String subject, ConversationSession.MediaKind mediaKind, MediaState state) {
        ConversationImpl conversation = new ConversationImpl(client, this, key);

        conversation.withSubject(subject);
        conversation.setMediaType(mediaKind);
        conversation.setMediaState(state);
        conversation.addParticipant(getSession().getUserName());

        CallManager callManager = new CallManager("conversation");

        callManager.attachSession(getSession());
        conversation.setTransport(callManager);
        addEntry(conversation);

        return conversation;
    }

    @Override
    protected void onEntries(Collection<Task> entries) {

    }

    public void setListener(ConnectionMetricsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMessage(Message message) {
        String id = message.getControl().getConversationId();
        ConversationImpl conversation = (ConversationImpl) getEntry(id);

        // An unknown id creates a conversation with the message's initiator and that id. It keeps
        // the default media kind and no subject.
        if (conversation == null) {
            conversation = new ConversationImpl(client, this, message.getHeader().getInitiator(), id);
            conversation.addParticipant(getSession().getUserName());

            CallManager callManager = new CallManager("conversation");

            callManager.attachSession(getSession());
            conversation.setTransport(callManager);
            addEntry(conversation);
        }

        // The message is then offered to the conversation's handler chain.
        conversation.onResponse(message);
    }

    public ConnectionMetricsListener getListener() {
        return listener;
    }

}
