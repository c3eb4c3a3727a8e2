package l.a.a.relay;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.protocol.core.message.SignalingMessage;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.StreamController;
import app.sdk.signaling.model.RelayPayload;
import app.call.audio.FrameHelper;

public class RelayMessage implements Message {
    private static final String TAG = RelayMessage.class.getName();

    // A collection of all the commands within this message and associated parameters.
    private List<RelayPayload.Command> payloads;

    // A collection of attachments(texts) within this message.
    private List<RelayPayload.Text> attachments;

    // A collection of extra key/value pairs which will be carried as "data" within this message.
    private List<RelayPayload.Tag> extras;

    // A state indicator of how many responses have been recognized for "tracked destinations".
    private Map<String, Boolean> destinations;

    /**
     * Stays REQUEST when the constructor is given a null type.
     */
    private RelayMessage.MessageType type = RelayMessage.MessageType.REQUEST;

    // A timeout (in seconds) after which this relay request is considered timed out.
    private int timeout = 10; // in seconds

    // The max numbers of times to retry this relay message before giving up if we don't receive all the responses from each recipient.
    // The timeout applies to each attempt.
    private int maxRetries = 1; // we assume one retry only

    // Internal. A holder of a reference by which to return the built result in this class.
    private SignalingMessage result;

    // Internal. A reference to the relay instance.
    private ReliableRelay relay;

    // Internal. A relay message id.
    private String messageId;

    // Internal. A callback for the relay message to invoke when it is timed out.
    private RelayCallback callback;

    // Count of how many times this request has been reattempted since originating.
    // This value is used to determine if the message timed out after X number of retries.
    private int retryCount = 0;

    // Internal. Used to determine when the relay message timed out.
    private long startTime;

    // Set once all expected responses for this message have been received.
    private boolean complete;

    // A flag used internally by a relay to indicate if this message is the last of all it's responses.
    private boolean last;

    // Internal. An error message.
    private String error;

    public RelayMessage(ReliableRelay relay, MessageType type, String messageId){
        this.relay = relay;
        if(type != null) {
            this.type = type;
        }
        this.messageId = messageId;
        payloads = new ArrayList();
        attachments = new ArrayList();
        extras = new ArrayList();
        destinations = new HashMap();
    }

    @Override
    public Message addPayload(String action, List<Map<?,?>> parameters){
        payloads.add(new RelayPayload.Command(action, parameters));
        return this;
    }

    @Override
    public Message relayTo(Message message) {
        // Any Message that is not a RelayMessage throws ClassCastException here.
        RelayMessage incoming = (RelayMessage)message;
        // The incoming message fills its own destination map and builds the frame from its own
        // relay and payloads. That frame is kept in this message's result.
        result = incoming.prepareResult(message);
        return this;
    }

    @Override
    public void send() {
        // Delegates to the relay, which drops the message when the session is not connected.
        relay.dispatch(this);
    }

    // Internal.
    private SignalingMessage prepareResult(Message incoming) {
        RelayMessage msg = (RelayMessage)incoming;
        // If this is a request, then set up a look-up for tracked destinations in this request's each response.
        // These will be used to determine when all incoming responses have been received.
        if(isRequest()) {
            // Every destination starts as not responded. markResponded flips an entry to true, and
            // completion is counted against this map.
            for(String endpoint: getDestinations()){
                destinations.put(endpoint, false);
            }
        }
        result = buildResult(msg, true);
        return result;
    }

    // Internal.
    private SignalingMessage buildResult(RelayMessage msg, boolean addPayload) {
        // Everything comes from msg, except the ERROR reason, which is read from this instance's
        // error field.
        SignalingMessage result = FrameHelper.createConversationFrame(relay.getClient());
        Relay responseRelay = msg.getRelay();

        // control
        result.getControl().setType(ControlHeader.MessageType.valueOf(msg.getType().name()));
        // ERROR frames carry status 406 and the text set by withError.
        if (msg.getType() == MessageType.ERROR) {
            result.getHeader().setErrorCode(406);
            result.getHeader().setReason(error);
        }

        // The stream id and type come from the relay's source and from the service type resolved
        // when the relay was created.
        FrameHelper.setStreamId(result, responseRelay.getSource());
        FrameHelper.setStreamType(result, responseRelay.getServiceType());

        // header
        if (msg.getType() == MessageType.MESSAGE) {
            // Only MESSAGE uses the plain relay action. REQUEST, RESPONSE and ERROR all go out as
            // a reliable relay.
            result.getHeader().setAction(Action.RELAY.getValue());
        } else {
            result.getHeader().setAction(Action.RELIABLE_RELAY.getValue());
        }
        RelayPayload relay = new RelayPayload();
        // The sender is the default controller's name. The relay passes a responder's from value
        // to markResponded, so it must match a destination name.
        relay.setFrom(msg.getClient().getDefaultController().getName());
        relay.setMsgId(msg.getMessageId());
        relay.setRelayId(responseRelay.getId());
        // Only responses carry a completion state: FINAL when markLast was called, otherwise
        // SUBSEQUENT.
        if(msg.isResponse()) {
            result.getControl().setMessageState(msg.isLast() ?
                    ControlHeader.CompletionState.FINAL :
                    ControlHeader.CompletionState.SUBSEQUENT
                );
        }

        RelayPayload.Segment message = new RelayPayload.Segment();
        message.setUri(responseRelay.getTarget());
        message.addParticipants(responseRelay.getEndpoints());
        // One segment per frame, holding at most the first command, the first data entry and the
        // first text. The receiving side reads only the first segment as well.
        if (!msg.payloads.isEmpty()) {
            message.addCommand(msg.payloads.get(0));
        }
        if (!msg.extras.isEmpty()) {
            message.addData(msg.extras.get(0));
        }
        if(!msg.attachments.isEmpty()) {
            message.addText(msg.attachments.get(0));
        }
        relay.addMessage(message);

        FrameHelper.setRelay(result, relay);

        return result;
    }

    /**
     * Names that must respond. For target "*" this is every controller except the default one, for
     * example controllers A (default), B and C give [B, C]. Any other target adds just itself, and
     * each endpoint adds its controller's name. Duplicates collapse once they are put into the
     * destinations map.
     */
    private List<String> getDestinations() {
        List<String> out = new ArrayList();
        String to = relay.getTarget();
        if (to != null) {
            if (to.equals("*")) {
                String controllerToIgnore = relay.getClient().getDefaultController().getName();
                for(StreamController controller: relay.getClient().getControllers()) {
                    if(!controllerToIgnore.equals(controller.getName())){
                        out.add(controller.getName());
                    }
                }
            } else {
                out.add(to);
            }
        }

        List<CallView> views = relay.getEndpoints();
        if (views != null && !views.isEmpty()) {
            for (CallView view: views) {
                out.add(view.getController().getName());
            }
        }
        return out;
    }

    public Message markLast () {
        last = true;
        return this;
    }

    @Override
    public Message withError(String msg) {
        this.error = msg;
        return this;
    }

    // Builds the outgoing frame for this message.
    public SignalingMessage build() {
        // Rebuilt on every call, so each send or retry carries the current payloads.
        return buildResult(this, true);
    }

    // This method should be called after a response was handled. Provided with an id of a handler,
    // it should mark the given handler has responded.
    public void markResponded(String destination) {
        // A name that is not tracked yet is added as true, which grows the map size that
        // completion counts use.
        Log.d(TAG, "receivedResponseFrom " + destination);
        Log.d(TAG, "Marking tracked destination " + destination + " as responded");
        destinations.put(destination, true);
    }


    public ConversationSession getClient() {
        return relay.getClient();
    }

    public String getMessageId() {
        return messageId;
    }

    public RelayCallback getCallback() {
        return callback;
    }

    public Relay getRelay() {
        return this.relay;
    }

    /**
     * Returns the live map. The relay counts responses straight from it.
     */
    public Map<String, Boolean> getDestinationMap() {
        return destinations;
    }

    @Override
    public RelayMessage.MessageType getType() {
        return type;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * In seconds. It stays at its default of 10 here. The relay substitutes its own default only
     * when this is 0.
     */
    public int getTimeout() {
        return timeout;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * The relay calls this on every request send, so the first send already brings the count to 1.
     */
    public int incrementRetryCount() {
        return ++retryCount;
    }

    public boolean isLast() {
        return last;
    }

    public boolean isRequest() {
        return type == MessageType.REQUEST;
    }

    public boolean isResponse() {
        return type == MessageType.RESPONSE;
    }

    // Marks this instance as being "complete"
    public void markComplete() {
        this.complete = true;
    }

    public void resetRetryCount() {
        this.retryCount = 0;
    }

    public void markStarted() {
        // Every request dispatch restamps this, so the timeout is measured from the latest
        // attempt.
        this.startTime = System.currentTimeMillis();
    }
}
