/*
 * Models one relay message of type REQUEST, RESPONSE, ERROR or MESSAGE, owned by a ReliableRelay
 * that sends it and, for requests, polls its retry and response state. The payload is gathered
 * through addParam and turned into a signaling frame by buildFrame each time toFrame is called.
 * For requests, prepareResponse seeds a per-target response map with FALSE and markResponded flips
 * entries to TRUE. That map decides when the relay stops resending.
 */
package relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.signaling2.Action;
import app.signaling2.ControlHeader;

import app.call.audio.FrameHeaders;
import app.live.call.Conversation;
import app.live.call.WindowManager2;
import app.live.call.Window2;

import recording.MessageEnvelope;

public class RelayMessage implements Message{
    private app.signaling2.Message frame;
    private MessageType type = MessageType.REQUEST;
    /**
     * Measured in seconds and compared with whole elapsed seconds in ReliableRelay's polling;
     * retryLimit likewise bounds re-sends there.
     */
    private int timeout = 10;
    private int retryLimit = 1;
    /**
     * Raised by ReliableRelay.send on every send of a request, so it is 1 after the first send.
     */
    private int retryCount = 0;
    private String reason;

    private List<MessageEnvelope.ContentMessage> errors;
    private List<MessageEnvelope.DirectiveMessage> destinations;
    private List<MessageEnvelope.ThreadMessage> responses;

    private RelayListener listener;
    private ReliableRelay relay;
    private long startTime;
    private boolean responded;
    private boolean sent;
    /**
     * Maps each target title to whether it has answered; responded is true once no FALSE entry
     * remains.
     */
    private Map<String, Boolean> responseMap;
    private String id;

    public RelayMessage(ReliableRelay relay, MessageType variable, String id) {
        this.relay = relay;
        // A null type keeps the REQUEST default.
        if (variable != null) {
            this.type = variable;
        }
        this.id = id;
        this.destinations = new ArrayList<MessageEnvelope.DirectiveMessage>();
        this.responses = new ArrayList<MessageEnvelope.ThreadMessage>();
        this.errors = new ArrayList<MessageEnvelope.ContentMessage>();
        this.responseMap = new HashMap<String, Boolean>();
    }

    /**
     * Each list contributes only its first entry to the command. ERROR frames carry code 406 and
     * the reason given through setReason.
     */
    private app.signaling2.Message buildFrame(RelayMessage message, boolean variable) {
        app.signaling2.Message frame = FrameHeaders.createModifyFrame(relay.getSession());
        Relay stream = message.getStream();
        // The enum name is passed to valueOf, so each Message.MessageType needs a
        // ControlHeader.MessageType constant of the same name; otherwise valueOf throws
        // IllegalArgumentException.
        frame.getControl().setType(ControlHeader.MessageType.valueOf(message.getType().name()));
        if (message.getType() == MessageType.ERROR) {
            frame.getHeader().setErrorCode(406);
            frame.getHeader().setReason(reason);
        }
        FrameHeaders.addStreamId(frame, stream.getTarget());
        FrameHeaders.addStreamType(frame, stream.getType());
        // Plain MESSAGE frames use the RELAY action, while requests, responses and errors use
        // RELIABLE_RELAY.
        frame.getHeader().setAction(message.getType() == MessageType.MESSAGE ? Action.RELAY.getValue() : Action.RELIABLE_RELAY.getValue());
        MessageEnvelope envelope = new MessageEnvelope();
        envelope.setFrom(message.getRelay().getPrimaryManager().getTitle());
        envelope.setMsgId(message.getId());
        envelope.setRelayId(stream.getId());
        if (message.isResponse()) {
            // Responses made by ReliableRelay.createResponse are already marked sent, so they
            // carry FINAL; unsent responses carry SUBSEQUENT.
            frame.getControl().setMessageState(message.isSent() ?
                    ControlHeader.CompletionState.FINAL : ControlHeader.CompletionState.SUBSEQUENT);
        }
        MessageEnvelope.ParticipantCommand command = new MessageEnvelope.ParticipantCommand();
        // The relay's session id goes in as the participant URI, and it may be null or "*".
        command.setParticipantUri(stream.getSessionId());
        command.addParticipants(stream.getMessages());

        if (! message.destinations.isEmpty()) {
            command.addCommand(message.destinations.get(0));
        }
        if (! message.errors.isEmpty()) {
            command.addData(message.errors.get(0));
        }
        if (! message.responses.isEmpty()) {
            command.addText(message.responses.get(0));
        }
        envelope.addMessage(command);
        FrameHeaders.addRelay(frame, envelope);
        return frame;
    }

    private List<String> getTargets() {
        List<String> targets = new ArrayList<String>();
        String session = relay.getSessionId();
        if (session != null) {
            // "*" stands for every window manager except the primary one; with managers A
            // (primary), B and C, the targets are B and C.
            if ("*".equals(session)) {
                String primary = relay.getSession().getPrimaryManager().getTitle();
                for (WindowManager2 manager : relay.getSession().getWindowManagers()) {
                    if (! primary.equals(manager.getTitle())) {
                        targets.add(manager.getTitle());
                    }
                }
            } else {
                targets.add(session);
            }
        }
        // Participant titles are added after the session targets; a duplicate title becomes a
        // single key when prepareResponse fills the response map.
        List<Window2> participants = relay.getMessages();
        if (participants != null && ! participants.isEmpty()) {
            for (Window2 participant : participants) {
                targets.add(participant.getManager().getTitle());
            }
        }
        return targets;
    }

    private app.signaling2.Message prepareResponse(Message message) {
        RelayMessage relayMessage = (RelayMessage) message;
        // Only requests track responses, and putting FALSE again resets any entry that had already
        // answered.
        if (isRequest()) {
            for (String key : getTargets()) {
                responseMap.put(key, Boolean.FALSE);
            }
        }
        frame = buildFrame(relayMessage, true);

        return frame;
    }

    @Override
    public Message setNextMessage(Message message) {
        // prepareResponse runs on the passed message, so that message's own response map is
        // reseeded and its frame is built; this message then keeps the same frame and is returned
        // for sending.
        frame = ((RelayMessage) message).prepareResponse(message);
        return this;
    }

    @Override
    public Message setReason(String reason) {
        // Stored as the ERROR frame reason; the message id from the constructor is unchanged.
        this.reason = reason;
        return this;
    }

    @Override
    public Message addParam(String key, List<Map<?, ?>> value) {
        destinations.add(new MessageEnvelope.DirectiveMessage(key, value));
        return this;
    }

    public Message markSent() {
        sent = true;
        return this;
    }

    public app.signaling2.Message toFrame() {
        // Builds a fresh frame from the current lists on every call; ReliableRelay.send sends this
        // result.
        return buildFrame(this, true);
    }

    public Conversation getRelay() {
        return relay.getSession();
    }

    @Override
    public MessageType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public RelayListener getListener() {
        return listener;
    }

    public Relay getStream() {
        return relay;
    }

    public Map<String, Boolean> getResponseMap() {
        return responseMap;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isResponded() {
        return responded;
    }

    /**
     * Increment the retry count
     * @method incrementRetry
     * @return {Number} The number of retries thus far
     */
    public int incrementRetry() {
        return ++retryCount;
    }

    public  boolean isSent() {
        return sent;
    }

    /**
     * @method isRequest
     * @return {Boolean} TRUE if the relay message is a request, otherwise FALSE
     */
    public  boolean isRequest() {
        return this.type == MessageType.REQUEST;
    }

    /**
     * @method isResponse
     * @return {Boolean} TRUE if the relay message is a response, otherwise FALSE
     */
    public boolean isResponse() {
        return this.type == MessageType.RESPONSE;
    }

    @Override
    public void send() {
        relay.send(this);
    }

    /**
     * Reset the retry count
     * @method resetRetry
     */
    public void resetRetry() {
        retryCount = 0;
    }

    /**
     * Records that the target has answered; once every tracked target has, the message counts as
     * responded and is no longer resent.
     */
    public void markResponded(String target) {
        responseMap.put(target, Boolean.TRUE);
        // With the map {B:false, C:false}, markResponded(B) leaves responded false and
        // markResponded(C) sets it true; a target not yet in the map is added as TRUE.
        responded = !responseMap.containsValue(Boolean.FALSE);
    }

    public void markStartTime() {
        // Wall-clock milliseconds, which ReliableRelay subtracts from the current time to find how
        // long the request has waited.
        startTime = System.currentTimeMillis();
    }
}
