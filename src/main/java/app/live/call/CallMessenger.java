/*
 * Answers one incoming request on a call with either an accept or a decline reply sent through the
 * call's conversation. Both paths build a single "status" parameter and fall back to the
 * pause_resume_stream directive name when none was given. They then find or create the relay
 * message and send the reply tied to the stored messageId.
 */
package app.live.call;

import android.util.Log;

import java.util.List;
import java.util.Map;

import recording.Instruction;

import relay.InvitationResponse;
import relay.ParamsBuilder;
import relay.Relay;

public class CallMessenger {
    public static String MSG_DISALLOW_MEDIA_UPDATE = "Disallow media update request";
    public static String MSG_CONVERSATION_HELD = "Conversation is held";
    public static String MSG_DISALLOW_ADD_STREAM = "Disallow adding stream request";
    private static final String TAG = CallMessenger.class.getCanonicalName();

    private Call2 call;
    private String messageKey;
    private String from;
    private String messageId;
    private String directive;

    public CallMessenger(Call2 call, String from, String messageKey, String messageId, String directive) {
        this.call = call;
        this.from = from;
        this.messageKey = messageKey;
        this.messageId = messageId;
        this.directive = directive;
    }

    /**
     * Get an existing message from conversation using call context id or message id.
     * @return Message in charge of this message.
     */
    private Relay getOrCreateMessage() {
        // The message is looked up first by messageKey, then by the call id. Only if both lookups
        // miss is a new one created under the call id, with from as the second argument and a null
        // subject.
        Conversation c = call.getConversation();
        Relay message = c.getMessageById(this.messageKey);

        if(message == null) {
            message = c.findMessage(call.getCallId());
        }

        if(message == null) {
            message = c.createMessage(call.getCallId(), from, null);
        }

        return message;
    }

    /**
     * Send an accept response to the sender for the message.
     */
    public void accept() {
        Log.d(TAG, "Accept the request " + messageId + " from " + from);

        ParamsBuilder params = ParamsBuilder.create();
        params.put("status", InvitationResponse.accepted.name());
        List<Map<?, ?>> paramsList = params.toList();

        // A null directive falls back to pause_resume_stream, so the parameter list is always
        // keyed by a name. decline applies the same rule.
        String directiveName = directive;
        if(directiveName == null) {
            directiveName  = Instruction.InstructionName.pause_resume_stream.name();
        }

        Relay message = getOrCreateMessage();
        // The accepted reply answers messageId rather than messageKey, which only served to locate
        // the message.
        message.createResponse(messageId)
                .addParam(directiveName, paramsList)
                .send();
    }

    /**
     * Send a declined response to the sender for the message.
     * @param errorMessage Reason for decline.
     */
    public void decline(String errorMessage) {
        ParamsBuilder params = ParamsBuilder.create();
        params.put("status", InvitationResponse.declined.name());
        List<Map<?, ?>> paramsList = params.toList();

        String directiveName = directive;
        if(directiveName == null) {
            directiveName  = Instruction.InstructionName.pause_resume_stream.name();
        }

        Log.d(TAG, "Decline with directive: " + directiveName + " and reason " + errorMessage);
        Relay message = getOrCreateMessage();

        // Unlike accept, the decline goes out as an error reply and carries errorMessage as its
        // reason.
        message.createError(messageId).addParam(directiveName, paramsList).setReason(errorMessage).send();
    }

    @Override
    public String toString() {
        return "{From: " + from + ", MessageId: " + messageId + "}";
    }
}
