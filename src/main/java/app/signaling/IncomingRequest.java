/*
 * Represents a request received on a media call, which the app answers with accept or decline.
 * Both answers first resolve a relay message for the call's session. They then reply with a status
 * payload of accepted or declined, under a directive that defaults to pause_resume_stream when
 * none was given. The public static strings are ready-made reason texts that can be passed to
 * decline.
 */
package app.signaling;

import android.util.Log;

import java.util.List;
import java.util.Map;

import l.a.a.relay.AckState;
import app.relay.Instruction;
import l.a.a.relay.PayloadBuilder;
import l.a.a.relay.Relay;

public class IncomingRequest {

    public static String disallowMediaUpdateMessage = "Disallow media update request";
    public static String disallowAddingStreamMessage = "Disallow adding stream request";
    public static String disallowStreamOptionsUpdateMessage = "Disallow stream options update request";
    public static String cannotResumeByAssociateMessage = "Cannot be resumed by associate";
    public static String conversationHeldMessage = "Conversation is held";

    private static final String LOG_TAG = IncomingRequest.class.getName();
    private String from;
    private String messageId;
    private String key;
    private MediaCall call;
    private String directive;
    private String context;

    public IncomingRequest(MediaCall call, String from, String key, String messageId, String directive) {
        this.call = call;
        this.from = from;
        this.key = key;
        this.messageId = messageId;
        this.directive = directive;
    }

    /**
     * Picks the relay to answer on. It tries the message found by this request's key, then the
     * session's message under the call id, and last a new message built from the call id and the
     * sender. Each later step runs only when the earlier one returned null.
     */
    private Relay resolveSession() {
        ConversationSession session = call.getSession();
        Relay message = session.findMessage(key);
        if (message == null) {
            message = session.getMessage(call.getId());
            if (message == null) {
                message = session.createMessage(call.getId(), from, null);
            }
        }
        return message;
    }

    public void accept() {
        Log.d(LOG_TAG, "Accept the request " + messageId + " from " + from);
        PayloadBuilder payloadBuilder = PayloadBuilder.create();
        payloadBuilder.put("status", AckState.accepted.name());
        List<Map<?, ?>> payload = payloadBuilder.asList();
        String directive = this.directive != null ? this.directive : Instruction.InstructionType.pause_resume_stream.name();
        Relay message = resolveSession();
        // The response is keyed on the incoming message id. The directive request with the
        // accepted payload is then created from that response and sent.
        message = message.createResponse(messageId);
        message.createRequest(directive, payload).send();
    }

    public void decline(String error) {
        PayloadBuilder payloadBuilder = PayloadBuilder.create();
        payloadBuilder.put("status", AckState.declined.name());
        List<Map<?, ?>> payload = payloadBuilder.asList();
        String directive = this.directive != null ? this.directive : Instruction.InstructionType.pause_resume_stream.name();
        Log.d(LOG_TAG, "Decline with directive: " + directive + " and reason " + error);
        Relay message = resolveSession();

        // The chain creates an error for the incoming message id and attaches the directive
        // request with the declined payload. It then adds the reason text as a further error and
        // sends.
        message.createError(messageId).createRequest(directive, payload).createError(error).send();
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return "{From: " + from + ", MessageId: " + messageId + "}";
    }

}
