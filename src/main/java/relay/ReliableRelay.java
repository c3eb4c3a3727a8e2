/*
 * Sends relay messages for one conversation and makes requests reliable. createRequest registers
 * each request in a cache keyed by message id. send pushes the frame over the conversation's
 * session when it is connected and, for requests, starts a 500 ms timer that runs handleTimeout.
 * Each polling pass skips answered requests and resends unanswered ones until their retry limit,
 * then reports a timeout through a listener. A partly answered request is split into per-target
 * requests. processResponse marks replies and drops requests that every target has answered;
 * methods that touch the cache are synchronized.
 */
package relay;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.signaling3.SessionState;

import app.conversation.ConversationImpl;
import app.live.call.Call2;
import app.live.call.Conversation;
import app.live.call.Window2;

public class ReliableRelay implements Relay {

    private static final String TAG = ReliableRelay.class.getName();
    /**
     * Fallbacks that handleTimeout uses when a message's timeout or retry limit is 0.
     */
    private int defaultTimeout = 10;
    private int defaultRetryLimit = 1;

    private ConversationImpl session;
    private String id;
    /**
     * Set from the constructor's second argument, which resolveType also looks up as a call or
     * screen-share id.
     */
    private String target;
    /**
     * Null with the list constructor; the single-participant constructor turns a null participant
     * into "*", which RelayMessage expands to every non-primary window manager.
     */
    private String targetId;
    private Map<String,RelayMessage > relayMessages;
    /**
     * Creation time as HHmmssSSS, appended to every generated id.
     */
    private String createTime;
    private String type;
    private List<Window2> messages;
    private RelayListener retryListener;

    public ReliableRelay(ConversationImpl session, String type, List<Window2> messages, String id) {
        this.session = session;
        this.target = type;
        this.messages = messages;
        this.id = id;
        this.relayMessages = new HashMap<String, RelayMessage>();
        // Needs session assigned first, because the lookup goes through the conversation.
        this.resolveType(type);
        createTime = new SimpleDateFormat("HHmmssSSS", Locale.US).format(new Date());

        Log.d(TAG, "ReliableRelay is created, create time is : " + createTime);
    }

    public ReliableRelay(ConversationImpl session, String type,  String participant, String id) {
        this.session = session;
        this.target = type;
        this.targetId = participant == null ? "*" : participant;
        this.id = id;
        this.relayMessages = new HashMap<String, RelayMessage>();
        this.resolveType(type);
        createTime = new SimpleDateFormat("HHmmssSSS", Locale.US).format(new Date());

        Log.d(TAG, "ReliableRelay is created, create time is : " + createTime);
    }
    //  Private methods

    private synchronized void handleTimeout(final TimerTask timerTask) {
        // One polling pass, run every 500 ms by each request's timer, over all cached messages.
        RelayMessage relayMessage;
        String messageId;
        int size;
        long now;

        // An empty cache stops this timer at once.
        if (relayMessages.isEmpty()) {
            Log.d(TAG, "Relay.handleTimeout no messages being tracked. Stopping interval timer");

            timerTask.cancel();
        } else {
            now = System.currentTimeMillis();
            // Only answered entries are subtracted, so an entry removed below for timing out still
            // counts in this pass, and the timer stops on a later pass.
            size = relayMessages.size();
            Log.d(TAG, "Relay.handleIntervalTimeout tracking " + size + " relay messages");

            // Iterating over a copy of the keys lets the loop remove entries from the map.
            List<String> keys = new ArrayList<String>();
            keys.addAll(relayMessages.keySet());
            for ( String key: keys) {
                messageId = key;
                Log.d(TAG,"Found key=" + messageId + " in relayMessages cache");

                relayMessage = relayMessages.get(messageId);
                if(relayMessage == null) continue;

                // Answered entries are only skipped here, not removed.
                if (relayMessage.isResponded()) {
                    Log.d(TAG, "Got all responses");
                    size--;
                    continue;
                }

                Map<String, Boolean> responses = relayMessage.getResponseMap();

                //Determine whether any destination has responded
                boolean success = false;
                for (boolean b : responses.values()) {
                    if (b) {
                        success = true;
                        break;
                    }
                }

                //Have we exceeded the timeout period?
                long elapsedMilliseconds = now - relayMessage.getStartTime();
                // Whole seconds elapsed, compared against the timeout limit.
                int elapsedSeconds = Math.round(elapsedMilliseconds/ 1000);

                int timeout = relayMessage.getTimeout();
                if (timeout == 0) {
                    timeout = defaultTimeout;
                }
                int retryLimit = relayMessage.getRetryLimit();
                if (retryLimit == 0) {
                    retryLimit = defaultRetryLimit;
                }

                Log.d(TAG, "elapsedSeconds = " + elapsedSeconds + ", timeout = " + timeout + "");
                // With the defaults, the first send at t=0 sets the count to 1. At 10 s, 1 <= 1,
                // so the message is re-sent and the count becomes 2. About 10 s after that, 2 > 1,
                // so onTimeout fires and the entry is removed. That makes one re-send in total.
                if (elapsedSeconds >= timeout) {
                    //Some succeeded
                    if (success) {

                        Log.d(TAG, "Only some relay destinations have responded. Creating separate relays for re-sends");

                        for (String session : responses.keySet()) {
                            if (!responses.get(session)) {
                                // Each target still FALSE gets a fresh request sent through a
                                // message channel made for that target; setNextMessage reseeds the
                                // old message's map, the new request is also cached here by
                                // createRequest, and the old entry is removed after the loop.
                                this.session.createMessage(target, session, null).send(createRequest(null).setNextMessage(relayMessage));
                            }
                        }

                        Log.d(TAG, "Removing Relay Message " + messageId + " from cache");
                    } else {
                        Log.d(TAG, "relayMessage.retryCount=" + relayMessage.getRetryLimit());
                        if (relayMessage.getRetryCount() <= retryLimit) {
                            Log.d(TAG, "Relay: About to retry sending timed out message. Calling retry handlers...");
                            // The message's own listener takes precedence over the relay's
                            // retryListener, and onRetry fires before the re-send.
                            if (relayMessage.getListener() != null) {
                                relayMessage.getListener().onRetry(elapsedMilliseconds, relayMessage.getRetryCount(), relayMessage);
                            } else if (retryListener != null) {
                                retryListener.onRetry(elapsedMilliseconds, relayMessage.getRetryCount(), relayMessage);
                            }
                            Log.d(TAG, "relay: re-sending timed out relay message: id=" + relayMessage.getId() + ", reattempts=" + relayMessage.getRetryCount());

                            // send restarts the clock, raises the count and schedules another
                            // timer, and continue keeps the entry cached.
                            send(relayMessage);
                            continue;
                        } else {
                            Log.d(TAG, "Relay: relay message has timed out after " + relayMessage.getRetryCount() + " reattempt(s): id=" + messageId);
                            if (relayMessage.getListener() != null) {
                                relayMessage.getListener().onTimeout(elapsedMilliseconds, relayMessage.getRetryCount(), relayMessage);
                            } else if (retryListener != null) {
                                retryListener.onTimeout(elapsedMilliseconds, relayMessage.getRetryCount(), relayMessage);
                            }

                            // The count is reset before the entry is dropped below.
                            relayMessage.resetRetry();
                        }
                    }
                    relayMessages.remove(messageId);
                }
            }

            if (size <= 0) {
                Log.d(TAG, "Relay.handleTimeout no messages being tracked. Stopping interval timer");

                timerTask.cancel();
            }

        }
    }

    private void resolveType(String id) {
        Call2 call = this.session.getCall(id);
        if (call == null) {
            call = this.session.getScreenShare(id);
        }
        // A call is looked up first and a screen share second; when neither matches, the type is
        // "audiovideo".
        this.type = call == null ? "audiovideo" : call.getType();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public Message createError(String id) {
        // Error messages are neither cached nor timed, and they keep the id they are given.
        return new RelayMessage(this, Message.MessageType.ERROR, id);
    }

    @Override
    public List<Window2> getMessages() {
        return messages;
    }

    @Override
    public Message createMessage(String id) {
        id = id == null ? this.generateId(Message.MessageType.MESSAGE) : id;

        return new RelayMessage(this, Message.MessageType.MESSAGE, id);
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public Message createResponse(String id) {
        RelayMessage message = new RelayMessage(this, Message.MessageType.RESPONSE, id);
        // Marked sent so that its frame carries the FINAL completion state.
        message.markSent();
        return message;
    }

    @Override
    public Message relayParams(String type, List<Map<?, ?>> params) {
        // createRequest caches the request before send starts its timer, so the first polling pass
        // already sees it.
        Message message = createRequest(null).addParam(type, params);
        send(message);
        return message;
    }

    @Override
    public Message send(Message message) {
        RelayMessage relayMessage = (RelayMessage) message;
        if (relayMessage.isRequest()) {
            // Start time and count are set on every send, including re-sends made by
            // handleTimeout.
            relayMessage.markStartTime();
            relayMessage.incrementRetry();
        }
        // When not CONNECTED, nothing is sent and null is returned, but a request's start time and
        // count were already updated, and its timer below still runs so it is retried or times out.
        boolean connected = session.getSession2().getState() == SessionState.CONNECTED;
        if (connected) {
            session.getSession2().sendMessage(relayMessage.toFrame());
        } else {
            Log.e(TAG, "Connection is not available, cannot send out the message!");
        }
        if (relayMessage.isRequest()) {
            // No initial delay and a 500 ms period; the task stops only through handleTimeout,
            // and stopping it also ends its timer's thread.
            final Timer timer = new Timer();
            // Each request send creates its own Timer, so several passes may poll the same cache;
            // synchronized on handleTimeout runs them one at a time.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //The task needs to call this.cancel().
                    handleTimeout(this);
                }

                @Override
                public boolean cancel() {
                    timer.cancel();
                    return super.cancel();
                }
            }, 0, 500);
        }
        return connected ? message : null;
    }

    @Override
    public String getSessionId() {
        return targetId;
    }

    public synchronized Message createRequest(String id) {
        if (id == null) id = generateId(Message.MessageType.REQUEST);

        Message request = new RelayMessage(this, Message.MessageType.REQUEST, id);
        // A caller-given id replaces any cached message with the same id.
        relayMessages.put(id, (RelayMessage) request);

        return request;
    }
    public synchronized String generateId(Message.MessageType type) {
        String id = "rly-";

        if (Message.MessageType.REQUEST == type) {
            id += "req";
        } else if (Message.MessageType.RESPONSE == type) {
            id += "res";
        } else if (Message.MessageType.ERROR == type) {
            id += "err";
        } else if (Message.MessageType.MESSAGE == type) {
            id += "msg";
        }

        int count = 0;

        // Only createRequest fills the cache, so non-request ids always count 1. Counts fall as
        // entries are removed, so the count is raised past any id still cached.
        for (RelayMessage message : relayMessages.values()) {
            if (message.getType() == type) {
                ++count;
            }
        }

        // A relay created at 142530123 with two requests cached gives "rly-req3-142530123". If
        // only "rly-req2-142530123" is cached, the count starts at 2, collides, and the loop moves
        // on to 3.
        ++count;
        while (relayMessages.containsKey(id + count + "-" + createTime)) {
            ++count;
        }

        id += count + "-" + createTime;

        return id;
    }

    public void setRetryListener(RelayListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Takes in a response or error to one of this relay's requests: the sender is marked as
     * answered, and a request every target has answered is no longer tracked. Unknown message ids
     * are ignored.
     */
    public synchronized void processResponse(String from, String msgId) {
        RelayMessage relayMessage = relayMessages.get(msgId);
        if (relayMessage == null) {
            Log.d(TAG, "No tracked relay message " + msgId);
            return;
        }
        relayMessage.markResponded(from);
        if (relayMessage.isResponded()) {
            Log.d(TAG, "Removing Relay Message " + msgId + " from cache");
            // Removing answered entries lets a later polling pass find the cache empty and cancel
            // its timer.
            relayMessages.remove(msgId);
        }
    }

    /**
     * RelayMessage reads the primary manager and the window managers from this conversation.
     */
    public Conversation getSession() {
        return session;
    }
}
