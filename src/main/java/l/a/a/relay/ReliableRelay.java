package l.a.a.relay;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.protocol.core.message.SignalingMessage;
import app.signaling3.SessionState;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.MediaCall;
import app.sdk.signaling.model.RelayPayload;
import app.stream.ConversationImpl;
import app.call.audio.FrameHelper;

/**
 * Sends relay messages through the client's session. Requests are tracked by message id until all
 * destinations respond, retries run out, or they time out.
 */
public class ReliableRelay implements Relay {
    private static final String TAG = ReliableRelay.class.getName();

    // A state indicator of the id of the relay.
    private String relayId;

    // The id of the call or stream this relay belongs to.
    private String source;

    // The destination controller of this relay, or "*" for all controllers except the default one.
    private String target;

    // An optional endpoints list to send to.
    private List<CallView> endpoints;

    // A state indicator of the client connection your ReliableRelay messages will be sent through.
    private ConversationImpl client;

    // An internal map which tracks numbers of messages (requests) that have been sent through this relay.
    private Map<String, RelayMessage> pendingMessages;

    // Default time for which this set of relays will wait before being declared a timeout/failure.
    private int defaultTimeout = 10; // in seconds

    // Default number of retries for this set of relays. This is used as default if value for a relay message is not set.
    private int defaultMaxRetries = 1;

    // Default relay callback which will be used if a block is not provided within a request.
    private RelayCallback defaultCallback;

    // A state indicator which encodes the resource type of this relay's data stream.
    private String serviceType;

    /**
     * Creation time as HHmmssSSS, appended to generated ids. For example, 14:30:05.123 gives
     * 143005123.
     */
    private String createTime;

    public ReliableRelay(ConversationImpl client, String source, String target, String relayId) {
        this.client = client;
        this.source = source;
        // A null target becomes "*", which means all controllers except the default one.
        this.target = (target == null) ? "*" : target;
        this.relayId = relayId;

        pendingMessages = Collections.synchronizedMap(new HashMap<String, RelayMessage>());

        resolveType(source);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmssSSS", Locale.US);
        createTime = dateFormat.format(new Date());
        Log.d(TAG, "ReliableRelay is created, create time is : " + createTime);
    }

    /**
     * The target stays null here, so destinations come only from the given endpoints.
     */
    public ReliableRelay(ConversationImpl client, String source, List<CallView> to, String relayId) {
        this.client = client;
        this.source = source;
        this.endpoints = to;
        this.relayId = relayId;

        pendingMessages = Collections.synchronizedMap(new HashMap<String, RelayMessage>());

        resolveType(source);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmssSSS", Locale.US);
        createTime = dateFormat.format(new Date());
        Log.d(TAG, "ReliableRelay is created, create time is : " + createTime);
    }

    private void resolveType(String intendedId) {
        MediaCall call = client.findCall(intendedId);
        if (call == null) {
            call = client.getScreenShareStream(intendedId);
        }

        // The source is looked up as a call first, then as a screen-share stream. "audiovideo" is
        // used when neither is found.
        this.serviceType = (call == null) ? "audiovideo" : call.getType();
    }

    @Override
    public String getSource() {
        return source;
    }

    /**
     * The number is one more than the count of pending messages of the same type, raised further
     * while that id is still pending. For example, two pending requests give rly-req3-143005123.
     * Only requests are ever stored as pending, so other
     * types always get 1.
     */
    public String generateId(Message.MessageType type) {
        String id = "rly-";
        if (Message.MessageType.REQUEST == type) {
            id = (id + "req");
        } else if (Message.MessageType.RESPONSE == type) {
            id = (id + "res");
        } else if (Message.MessageType.ERROR == type) {
            id = (id + "err");
        } else if (Message.MessageType.MESSAGE == type) {
            id = (id + "msg");
        }
        int incomingNum = 0;
        synchronized (pendingMessages) {
            for (Message msg : pendingMessages.values()) {
                if (msg.getType() == type) {
                    incomingNum++;
                }
            }
        }
        incomingNum++;
        while (pendingMessages.containsKey(id + incomingNum + "-" + createTime)) {
            incomingNum++;
        }
        String out = (id + incomingNum + "-" + createTime);
        return out;
    }

    @Override
    public Message createError(String messageId) {
        return new RelayMessage(this, Message.MessageType.ERROR, messageId);
    }

    @Override
    public Message createRequest(String action, List<Map<?, ?>> parameters) {
        // newRequest registers the message as pending before dispatch, so timeouts and responses
        // can find it by id.
        Message outgoing = newRequest(null).addPayload(action, parameters);
        dispatch(outgoing);
        return outgoing;
    }

    @Override
    public Message dispatch(Message message) {
        RelayMessage relayMessage = (RelayMessage) message;
        // Every request send, retries included, restamps the start time and counts an attempt.
        if (relayMessage.isRequest()) {
            relayMessage.markStarted();
            relayMessage.incrementRetryCount();
        }

        // Send the message only when connection status is OK.
        boolean connected = client.getSessionConfig().getState() == SessionState.CONNECTED;
        if (connected) {
            client.getSessionConfig().send(relayMessage.build());
        } else {
            Log.e(TAG, "Connection is not available, cannot send out the message!");
            // When the session is down, a request stays pending with its start time set, and its
            // timer below still runs so retries and timeouts fire.
        }

        if (relayMessage.isRequest()) {
            // Every request dispatch, each retry included, creates another Timer with its own
            // thread. Each task cancels itself and its timer once nothing is pending or nothing is active.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    checkTimeouts(this);
                }

                @Override
                public boolean cancel() {
                    timer.cancel();
                    return super.cancel();
                }
            };
            // Check timeouts right away, then repeat every 500ms
            timer.schedule(task, 0, 500);
        }

        return connected ? relayMessage : null;
    }

    /**
     * The response reuses the packet's msgId. It is not marked last, so its frame carries
     * SUBSEQUENT.
     */
    public Message fromResponse(SignalingMessage packet) {
        RelayPayload relay = FrameHelper.getRelay(packet);
        RelayMessage message = new RelayMessage(this, Message.MessageType.RESPONSE, relay.getMsgId());
        return message;
    }

    /**
     * Unknown msgIds are ignored. When consolidate is true, the payload goes to
     * onSubsequentResponse instead of onFinalResponse.
     */
    public void processFinalResponse(SignalingMessage packet, boolean consolidate) {
        Log.d(TAG, "Relay " + getId() + " processing final response...");
        RelayPayload relay = FrameHelper.getRelay(packet);
        String msgId = relay.getMsgId();
        String fromId = relay.getFrom();
        RelayMessage routedMsg = (RelayMessage) findMessage(msgId);
        if (routedMsg == null) {
            return;
        }
        // This runs before counting. A sender that was not tracked is added, so the map always
        // holds at least one entry below.
        routedMsg.markResponded(fromId);

        List<RelayPayload.Segment> messages = relay.getMessages();

        // given we have one single payload message per relay segment,
        // unwrap/forward assuming only one segment in the inbound relay object
        if (!messages.isEmpty()) {
            // Missing command, text or data entries are passed to the callback as null.
            RelayPayload.Command command = messages.get(0).getCommands().isEmpty() ? null : messages.get(0).getCommands().get(0);
            RelayPayload.Text text = messages.get(0).getText().isEmpty() ? null : messages.get(0).getText().get(0);
            RelayPayload.Tag tag = messages.get(0).getData().isEmpty() ? null : messages.get(0).getData().get(0);

            if (routedMsg.getCallback() != null) {
                RelayCallback callback = routedMsg.getCallback();
                if (!consolidate) {
                    callback.onFinalResponse(command, text, tag);
                } else {
                    callback.onSubsequentResponse(command, text, tag);
                }
            } else {
                if (defaultCallback != null) {
                    if (!consolidate) {
                        defaultCallback.onFinalResponse(command, text, tag);
                    } else {
                        defaultCallback.onSubsequentResponse(command, text, tag);
                    }
                }
            }
        }

        // only if sent to multiple endpoints
        Map<String, Boolean> destinations = routedMsg.getDestinationMap();
        int totalEndpoints = destinations.size();
        int responseRecords = 0;
        // With a single destination nothing is counted and the entry is removed at once. For
        // example, {B: true, C: false} gives 1 of 2, so the entry stays.
        if (totalEndpoints > 1) {
            for (String endpoint : destinations.keySet()) {
                Log.d(TAG, "processSubsequentResponse: gotRelayResponses[" + endpoint + "] is set to '" + routedMsg.getDestinationMap().get(endpoint) + "'");
                if (routedMsg.getDestinationMap().get(endpoint)) {
                    responseRecords++;
                }
            }
        }
        // If got all the responses then the relay request can be removed
        Log.d(TAG, "Number of destinations=" + totalEndpoints + ", number of responses received=" + responseRecords);
        if (totalEndpoints == 1 || responseRecords == totalEndpoints) {
            Log.d(TAG, "  Removing msgId entry from relayMessages request cache");
            pendingMessages.remove(msgId);
        }
    }

    // Marks the sender as responded and completes the message once all destinations have answered.
    public void processSubsequentResponse(SignalingMessage packet) {
        Log.d(TAG, "Relay " + getId() + " processing subsequent response...");

        RelayPayload relay = FrameHelper.getRelay(packet);
        String msgId = relay.getMsgId();
        String fromId = relay.getFrom();

        RelayMessage routedMsg = (RelayMessage) findMessage(msgId);
        if (routedMsg == null) {
            return;
        }
        // Indicate there is a response from this handler
        routedMsg.markResponded(fromId);

        // Unlike the final path, this one never removes the entry. checkTimeouts skips completed
        // messages but leaves them in the map.
        int totalEndpoints = routedMsg.getDestinationMap().size();
        int numOfRespondents = 0;
        if (totalEndpoints > 1) {
            for (String id : routedMsg.getDestinationMap().keySet()) {
                Log.d(TAG, "processSubsequentResponse: gotRelayResponses[" + id +"] is set to '"+ routedMsg.getDestinationMap().get(id) + "'");
                if (routedMsg.getDestinationMap().get(id)) {
                    numOfRespondents++;
                }
            }
        }
        // Mark the message as completed
        if (totalEndpoints == 1 || numOfRespondents == totalEndpoints) {
            Log.d(TAG, "Got all expected responses");
            routedMsg.markComplete();
        }
        else {
            Log.d(TAG, "Number of destinations=" + totalEndpoints + ", number of responses received=" + numOfRespondents);
        }
    }

    @Override
    public String getTarget() {
        return this.target;
    }

    @Override
    public List<CallView> getEndpoints() {
        return this.endpoints;
    }

    @Override
    public Message createResponse(String messageId) {
        RelayMessage msg = new RelayMessage(this, Message.MessageType.RESPONSE, messageId);
        // Responses created here are marked last, so their frames carry FINAL.
        msg.markLast();
        return msg;
    }

    @Override
    public Message createMessage(String messageId) {
        // MESSAGE ids are generated, but the message is never put in pendingMessages, so it gets
        // no timeout or retries.
        if (messageId == null) {
            messageId = generateId(Message.MessageType.MESSAGE);
        }
        RelayMessage msg = new RelayMessage(this, Message.MessageType.MESSAGE, messageId);
        return msg;
    }

    @Override
    public String getServiceType() {
        return this.serviceType;
    }

    // Builds a response message for the given packet and sends it.
    public void processResponse(SignalingMessage packet) {
        // The response is sent as SUBSEQUENT with the packet's msgId and is not tracked.
        Message message = fromResponse(packet);
        dispatch(message);
    }

    public Message newRequest(String messageId) {
        if (messageId == null) {
            messageId = generateId(Message.MessageType.REQUEST);
        }
        RelayMessage msg = new RelayMessage(this, Message.MessageType.REQUEST, messageId);
        // A repeated id replaces the earlier pending message under that key.
        pendingMessages.put(messageId, msg);
        return msg;
    }
    
    public ConversationSession getClient() {
        return client;
    }

    public Message findMessage(String messageId) {
        return pendingMessages.get(messageId);
    }

    @Override
    public String getId() {
        return relayId;
    }

    private synchronized void checkTimeouts(TimerTask task) {
        // Stops this task as soon as nothing is pending.
        if (pendingMessages.isEmpty()) {
            Log.d(TAG, "Relay.handleTimeout no messages being tracked. Stopping interval timer");
            task.cancel();
            return;
        }

        final long now = System.currentTimeMillis();
        int activeMsgNum = pendingMessages.size();
        Log.d(TAG, "Relay.handleIntervalTimeout tracking " + activeMsgNum + " relay messages");

        List<String> keysToRemove = new ArrayList();
        // The loop runs over a copy of the keys, because entries are removed and retries add new
        // ones during the pass. New entries are not visited until the next tick.
        synchronized (pendingMessages) {
            keysToRemove.addAll(pendingMessages.keySet());
        }
        for (String key : keysToRemove) {
            Log.d(TAG, "Found key=" + key + " in relayMessages cache");
            RelayMessage relayMessage = pendingMessages.get(key);

            // A sanity check for the request messages cache.
            if (relayMessage == null) {
                continue;
            }

            if (relayMessage.isComplete()) {
                // got all responses
                Log.d(TAG, "Got all responses");
                // Completed messages stay in the map but no longer count as active.
                activeMsgNum--;
                continue;
            }

            final Map<String, Boolean> destinationsMap = relayMessage.getDestinationMap();
            boolean gotPartialResponses = false;
            for (Boolean val : destinationsMap.values()) {
                if (val) {
                    gotPartialResponses = true;
                    break;
                }
            }

            long duration = (now - relayMessage.getStartTime());
            // duration / 1000 is integer division, so elapsed is whole seconds rounded down. For
            // example, 10999 ms gives 10.
            int elapsed = Math.round(duration / 1000);
            int timeout = relayMessage.getTimeout();
            // A value of 0 falls back to this relay's defaults.
            if (timeout == 0) {
                timeout = defaultTimeout;
            }
            int maxRetries = relayMessage.getMaxRetries();
            if (maxRetries == 0) {
                maxRetries = defaultMaxRetries;
            }

            Log.d(TAG, "elapsedSeconds = " + elapsed + ", timeout = " + timeout);

            if (elapsed >= timeout) {
                // When some destinations have answered, each silent one gets its own relay and a
                // new request built from this message. The original entry is then removed.
                if (gotPartialResponses) {
                    Log.d(TAG, "Only some relay destinations have responded. Creating separate relays for re-sends");

                    for (String id : destinationsMap.keySet()) {
                        if (!destinationsMap.get(id)) {
                            Relay retryRelay = client.createRelay(source, id, null);
                            retryRelay.dispatch(newRequest(null).relayTo(relayMessage));
                        }
                    }
                    Log.d(TAG, "Removing Relay Message " + key +" from cache");
                }
                else {
                    Log.d(TAG, "relayMessage.retryCount=" + relayMessage.getMaxRetries());
                    // The count includes the first send. With maxRetries 1, the first timeout sees
                    // 1 and resends; the second sees 2 and times out.
                    if (relayMessage.getRetryCount() <= maxRetries) {
                        Log.d(TAG, "Relay: About to retry sending timed out message. Calling retry handlers...");
                        // message has not timed out yet
                        if (relayMessage.getCallback() != null) {
                            RelayCallback retryHandler = relayMessage.getCallback();
                            retryHandler.onRetry(duration, relayMessage.getRetryCount(), relayMessage);
                        } else {
                            if (defaultCallback != null) {
                                defaultCallback.onRetry(duration, relayMessage.getRetryCount(), relayMessage);
                            }
                        }
                        Log.d(TAG, "relay: re-sending timed out relay message: id=" + relayMessage.getMessageId() + ", reattempts=" + relayMessage.getRetryCount());
                        // Resending restamps the start time, raises the count and starts another
                        // timer. The entry stays pending.
                        dispatch(relayMessage);
                        continue;
                    }

                    // message has not sent responses by the timeout!
                    Log.d(TAG, "Relay: relay message has timed out after " + relayMessage.getRetryCount() + " reattempt(s): id=" + key);

                    if (relayMessage.getCallback() != null) {
                        RelayCallback timeoutHandler = relayMessage.getCallback();
                        timeoutHandler.onTimeout(duration, relayMessage.getRetryCount(), relayMessage);
                    } else {
                        if (defaultCallback != null) {
                            defaultCallback.onTimeout(duration, relayMessage.getRetryCount(), relayMessage);
                        }
                    }
                    // The count is reset before the entry leaves the map.
                    relayMessage.resetRetryCount();
                }
                pendingMessages.remove(key);
            }
        }

        // activeMsgNum only drops for completed messages, so the timer stops once every entry
        // counted at the start of the pass was complete.
        if (activeMsgNum <= 0) {
            Log.d(TAG, "Relay.handleTimeout no messages being tracked. Stopping interval timer");
            task.cancel();
        }
    }
}
