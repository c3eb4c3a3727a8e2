/*
 * Keeps one conversation's calls, participants and message relays, and ties them to the signalling
 * session it belongs to. Calls are built by createStream through the CallManager given in
 * setTransport, registered both in an id map and in a creation-ordered list, and recorded as
 * stream info on the local user's participant. Incoming messages enter onResponse and pass through
 * a fixed chain of six handlers, while each sendMessage call creates a new relay for its outgoing
 * command. An ICE listener on each call announces stream_active once per connection, and onStart
 * ends every call and empties all collections. setTransport must run before any call is created.
 */
package app.stream;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.call.Call;
import app.call.CallManager;
import app.call.IceConnectionListener;
import app.callbacks.ClientEventListener;
import app.callbacks.StatsReportListener;
import app.relay.Event.EventType;
import app.relay.RecordingRules;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.ManagedMediaCall;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.signaling.SessionState;
import app.signaling.SignalingConnection;
import app.signaling.StreamController;
import app.signaling2.Message;
import app.signaling3.JsonUtils;
import app.signaling3.Task;
import app.signaling3.WebSocketSession;
import l.a.a.relay.PayloadBuilder;
import l.a.a.relay.Relay;
import l.a.a.relay.ReliableRelay;
import relay.handler.ChainedHandler;
import relay.handler.MessageHandler2;
import relay.handler.RelayHandler;
import relay.handler.ResponseHandler;
import relay.handler.StreamControlHandler;
import relay.handler.StreamStartHandler;
import relay.handler.StreamStopHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class ConversationImpl extends Task implements ConversationSession {

    private static final String TAG = ConversationImpl.class.getName();

    /**
     * Calls keyed by stream id. Because this is a HashMap, every by-type lookup iterates in hash
     * order, not in creation order.
     */
    private Map<String, MediaCall> streams = new HashMap<>();



    /**
     * Holds the same calls as streams, in creation order. addCall and replaceStream keep the two
     * in step, and onStart walks this list to end calls.
     */
    private List<MediaCall> orderedStreams = new ArrayList<>();
    /**
     * Subject with spaces turned into underscores and an '@' part always present, as withSubject
     * stores it.
     */
    private String topic;
    private Map<String, StreamController> participants = new HashMap<>();
    private String channel;
    private MediaKind mediaType = MediaKind.video;
    /** The media state the conversation was created with; null when none was given. */
    private MediaState mediaState;
    private String key;
    private Map<String, String> context = new HashMap<>();
    /**
     * Most recently removed participant, so that removing the same id again returns this object
     * instead of touching the map.
     */
    private ParticipantImpl lastRemovedParticipant;
    private String sessionId;
    private List<MediaCall> removedStreams = new ArrayList<>();
    /**
     * True after withKey and false after setKey. isActive reports this flag.
     */
    private boolean keyManaged = false;
    private RecordingRules config;
    private CallManager transport;
    private StatsReportListener listener;
    /**
     * Participant and options recorded by createCall and consumed by transferToParticipant.
     */
    private ParticipantImpl pendingParticipant;
    private SessionState callOptions;
    private boolean recording = false;
    private ClientEventListener eventListener;
    private boolean ended = false;
    private SignalingConnection client;
    private String initiator;
    private boolean active = false;
    /**
     * Relays keyed by their local id. generated ids depend on the map size.
     */
    private Map<String, Relay> relays = new HashMap<>();
    /**
     * Creation time formatted as HHmmssSSS. It is the suffix of every generated stream and relay
     * id.
     */
    private String createTime;
    private ChainedHandler handlerChain;

    /**
     * Used for conversations started locally. A non-empty key goes through setKey, so isActive
     * stays false, and the session's user name becomes the initiator.
     */
    public ConversationImpl(SignalingConnection client, ConversationManager manager, String key) {
        super(manager);
        if (key != null && !key.isEmpty()) {
            setKey(key);
        }

        initialize(client, getSessionConfig().getUserName());
    }

    /**
     * Used for conversations first seen in an incoming message: the remote initiator is kept and
     * the given id is passed on to the Task.
     */
    public ConversationImpl(SignalingConnection client, ConversationManager manager, String initiator, String uuId) {
        super(manager, uuId);

        initialize(client, initiator);
    }

    /**
     * Numbers relays as the current count plus one, with createTime as suffix. For example, with
     * two relays stored and createTime T, the id is r3-T.
     */
    private String generateRelayId() {
        int relaySize = relays.size();
        Log.d(TAG, "Found " + relaySize + " Relays");
        relaySize = relaySize + 1;
        String relayId = "r" + relaySize + "-" + createTime;
        return relayId;
    }

    /**
     * A given id is returned unchanged. For null, the first call of the type that is not ENDED,
     * ERROR or FAILED is chosen; if all are in those states, the first one is returned anyway; if
     * there are none of the type, null comes back. "First" follows HashMap order.
     */
    private String resolveStreamId(String type, String streamId) {
        if (streamId == null) {
            List<MediaCall> availableStreams = getStreamsByType(type);

            if (!availableStreams.isEmpty()) {
                for (MediaCall stream : availableStreams) {
                    if (stream.getConnectionState() == MediaCall.CallState.ENDED ||
                            stream.getConnectionState() == MediaCall.CallState.ERROR ||
                            stream.getConnectionState() == MediaCall.CallState.FAILED) {
                        continue;
                    }

                    return stream.getId();
                }

                return availableStreams.get(0).getId();
            }
        }

        return streamId;
    }

    /**
     * Links each handler to the one after it and returns the head, so a message reaches later
     * handlers only through setNext. At least one handler must be passed, or handlers[0] throws.
     */
    private ChainedHandler chainHandlers(ChainedHandler... handlers) {
        for (int i = 0; i < handlers.length - 1; i++) {
            handlers[i].setNext(handlers[i + 1]);
        }

        return handlers[0];
    }

    /**
     * Every element must be an AudioVideoStream, or the cast throws. The transport ends each
     * element's Call in list order.
     */
    private void closeStreams(List streams) {
        for (int i = 0, size = streams.size(); i < size; i++) {
            AudioVideoStream stream = (AudioVideoStream) streams.get(i);
            Call connection = stream.getConnection();

            transport.endCall(connection);
        }
    }

    /**
     * Every call is added to both the map and the ordered list, so the two collections never
     * disagree about membership.
     */
    private void addCall(MediaCall stream) {
        streams.put(stream.getId(), stream);
        orderedStreams.add(stream);
    }


    /**
     * Shared by both constructors. The handler order fixed here is the order in which incoming
     * messages are offered to the handlers.
     */
    private void initialize(SignalingConnection client, String initiator) {
        this.client = client;
        this.initiator = initiator;
        this.createTime = new SimpleDateFormat("HHmmssSSS", Locale.US).format(new Date());
        Log.d(TAG, "Conversation is created, CREATOR is : " + initiator + ", create time is :" + createTime);
        this.handlerChain = chainHandlers(
                new RelayHandler(),
                new StreamStartHandler(),
                new ResponseHandler(),
                new MessageHandler2(),
                new StreamControlHandler(),
                new StreamStopHandler()
        );
    }


    /**
     * Fills in defaults (a generated id, and the conversation's media state), opens a Call through
     * the transport under this conversation's name, records the stream on the local user's
     * participant, wraps the call by type, and registers it. The transport must already be set, or
     * this throws a NullPointerException.
     */
    private MediaCall createStream(String type, String streamId, MediaState options, SessionState sessionOptions) {
        Log.d(TAG, "TRANSFER: ConversationImpl.createStream: type=" + type);
        if (streamId == null) {
            streamId = generateStreamId(type);
        }

        if (options == null) {
            options = getMediaState();
        }

        Call call = transport.createCall(initiator, null, getName());
        // Maps the client's mode to the call mode by enum name. A name missing from Call.CallMode
        // makes valueOf throw IllegalArgumentException.
        call.setMode(Call.CallMode.valueOf(client.getMode().name()));
        call.setStreamId(streamId);

        // Creates the local user's participant if it is not there yet, so the stream info always
        // has an owner.
        ParticipantImpl participant = (ParticipantImpl) getDefaultController();

        StreamInfoImpl stream = participant.addStream(streamId, type, options, sessionOptions);

        AudioVideoStream audioVideoStream;

        // Only the exact type "screenshare" gets a ScreenShareStream. Any other type, including
        // "audiovideo", gets a plain AudioVideoStream.
        if ("screenshare".equals(type)) {
            audioVideoStream = new ScreenShareStream(this, options, call, streamId, stream);
        } else {
            audioVideoStream = new AudioVideoStream(this, options, call, streamId, stream);
        }

        // The listener is bound to this specific stream, so ICE changes announce or reset only
        // that stream's state.
        audioVideoStream.getConnection().setIceListener(new IceStateListener(audioVideoStream));

        addCall(audioVideoStream);

        return audioVideoStream;
    }

    /**
     * Matches by exact type string across the whole map and returns a new list in hash order.
     */
    private List<MediaCall> getStreamsByType(String type) {
        List<MediaCall> audioVideoStreams = new ArrayList<>();
        Collection<MediaCall> streams = this.streams.values();

        for (MediaCall stream1 : streams) {
            if (stream1.getType().equals(type)) {
                audioVideoStreams.add(stream1);
            }
        }

        return audioVideoStreams;
    }

    private boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Casts each screenshare call to ManagedMediaCall, so a call of that type that is not a
     * ManagedMediaCall throws here.
     */
    public List<ManagedMediaCall> getScreenShareStreams() {
        List<ManagedMediaCall> result = new ArrayList<>();

        for (MediaCall stream : getStreamsByType("screenshare")) {
            result.add((ManagedMediaCall) stream);
        }

         return result;
    }

    public WebSocketSession getSessionConfig() {
        WebSocketSession session = getHandler().getSession();
        return session;
    }

    public StatsReportListener getListener() {
        return listener;
    }

    public Map<String, MediaCall> getStreams() {
        return streams;
    }

    public String getConversationTopic() {
        if (topic == null) {
            return null;
        }

        String conversationTopic = topic.substring(0, topic.indexOf("@")).replaceAll("_", " ");

        return conversationTopic;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isActive2() {
        return active;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Builds the JSON form used by toString.
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        JsonUtils.putValue(json, "initiator", initiator);
        JsonUtils.putValue(json, "streams", streams);
        JsonUtils.putValue(json, "participants", new JSONObject(participants));
        JsonUtils.putValue(json, "subSessionId", getName());
        JsonUtils.putValue(json, "recording_status", recording);
        JsonUtils.putValue(json, "conversation_topic", getConversationTopic());
        JsonUtils.putValue(json, "conversation_key", getKey());
        JsonUtils.putValue(json, "conversation_channel", getMediaType());
        JsonUtils.putValue(json, "web_context", new JSONObject(getContext()));

        return json;
    }


    /**
     * Only sets the ended flag; it does not close any call.
     */
    public ConversationSession end() {
        ended = true;

        return this;
    }

    public ConversationSession asConversation() {
        return this;
    }

    @Override
    public ConversationSession createCall(String id, String streamId, MediaState options, SessionState sessionOptions) {
        if (isNullOrEmpty(id)) {
            return this;
        }

        ParticipantImpl participant = addParticipant(id);

        CallView stream = participant.addStream(null, streamId, options, sessionOptions);
        pendingParticipant = participant;

        participant.setStreamId(stream.getId());
        participant.setStreamOptions(options);

        callOptions = sessionOptions;

        if (eventListener != null) {
            eventListener.onTrackAdded(EventType.stream_added, participant);
        }

        return this;
    }

    @Override
    public ConversationSession setMediaType(MediaKind type) {
        this.mediaType = type;

        return this;
    }

    /**
     * A null state leaves the one of the media type.
     */
    public ConversationSession setMediaState(MediaState state) {
        this.mediaState = state;

        return this;
    }

    @Override
    public StreamController getController(String id) {
        return participants.get(id);
    }

    @Override
    public ManagedMediaCall createManagedCall(String streamId, MediaState streamOptions, SessionState sessionOptions) {
        // Without options, the screenshare is created as inactive and sendonly.
        if (streamOptions == null) {
            streamOptions = new MediaState(MediaState.Direction.inactive, MediaState.Direction.sendonly);
        }

        return (ManagedMediaCall) createStream("screenshare", streamId, streamOptions, sessionOptions);
    }

    @Override
    public ClientEventListener getConfig() {
        return eventListener;
    }

    @Override
    public Relay createMessage(String streamId, String uri, String localId) {
        if (localId == null) {
            localId = generateRelayId();
        }

        ReliableRelay relay = new ReliableRelay(this, streamId, uri, localId);

        Log.i(TAG, "Relay created: " + relay + ", id: " + localId);

        relays.put(localId, relay);

        return relay;
    }

    /**
     * Works like createMessage, except the relay is built from an initiator and a list of streams,
     * and the map key is messageId.
     */
    public Relay createRelay(String initiatorId, List<CallView> conversationStreams, String messageId) {
        if (messageId == null) {
            messageId = generateRelayId();
        }

        ReliableRelay relay = new ReliableRelay(this, initiatorId, conversationStreams, messageId);

        Log.i(TAG, "Relay created: " + relay + ", id: " + messageId);

        relays.put(messageId, relay);

        return relay;
    }

    @Override
    public void sendMessage(String streamId, String participantId, String command, List<Map<?, ?>> payload) {
        try {
            Relay relay = createMessage(resolveStreamIdOrDefault(streamId), participantId, null);

            relay.createMessage(null).createRequest(command, payload).send();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Ignoring relay command(" + command + ") because call has probably ended.", e);
        }
    }

    @Override
    public void setContext(Map<String, Object> context) {
        if (!streams.isEmpty()) {
            Log.i(TAG, "Begin to remove all participants " + this.streams);

            // The second loop works on a snapshot list rather than on the live map values.
            List<MediaCall> streams = new ArrayList<>();

            for (Iterator iterator = this.streams.values().iterator(); iterator.hasNext(); ) {
                MediaCall entry = (MediaCall) iterator.next();

                streams.add(entry);
                Log.i(TAG, "Added stream to shutdown map: " + entry.getId());
            }

            for (Iterator<MediaCall> iterator = streams.iterator(); iterator.hasNext(); ) {
                MediaCall connection = iterator.next();

                Log.i(TAG, "Ending stream : id=" + connection.getId() + ", type=" + connection.getType());
                connection.setContext(context);
            }
        }

        getHandler().getSession().removeSubSession(getName());
    }

    /**
     * The old call leaves both collections. The new one is added at the end of the ordered list,
     * not at the old position.
     */
    public void replaceStream(MediaCall newStream, String oldStreamId) {
        MediaCall oldStream = streams.remove(oldStreamId);
        orderedStreams.remove(oldStream);
        addCall(newStream);
    }

    public void setConfig(RecordingRules config) {
        this.config = config;
    }

    @Override
    public void setEventListener(ClientEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setListener(StatsReportListener listener) {
        this.listener = listener;
    }

    protected void setTransport(CallManager transport) {
        this.transport = transport;
    }

    @Override
    protected void onResponse(Message message) {
        handlerChain.handle(this, message);
    }

    @Override
    protected void loadState(JSONObject state) {
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }


    @Override
    public MediaCall startCall(String streamId, MediaState state, SessionState sessionState) {
        return createStream("audiovideo", streamId, state, sessionState);
    }

    @Override
    public ConversationSession withContext(Map context) {
        return setContext2(context);
    }

    @Override
    public StreamController getDefaultController() {
        StreamController participant = getController(getSessionConfig().getUserName());

        if (participant == null) {
            participant = addParticipant(getSessionConfig().getUserName());
        }

        return participant;
    }

    /**
     * Null or empty maps leave the current context in place. A non-empty map is stored as the same
     * object, so the context.clear() in onStart empties the caller's map as well.
     */
    public ConversationImpl setContext2(Map<String, String> context) {
        if (context != null && !context.isEmpty()) {
            this.context = context;
        }

        return this;
    }

    /**
     * Uses the stream info's frozen flag so that stream_active is broadcast once per connection.
     * For example, CONNECTED sends it, a following COMPLETED does not, DISCONNECTED resets the
     * flag, and a later CONNECTED sends it again.
     */
    private class IceStateListener implements IceConnectionListener {

        private AudioVideoStream stream;

        IceStateListener(AudioVideoStream stream) {
            this.stream = stream;
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            StreamController participant = getDefaultController();

            if (participant == null) {
                return;
            }

            StreamInfoImpl streamInfo = (StreamInfoImpl) participant.getCall(stream.getId());

            if (streamInfo == null) {
                return;
            }

            // CONNECTED and COMPLETED both count as connected, and the frozen check keeps a
            // CONNECTED followed by COMPLETED from sending twice.
            if (newState == PeerConnection.IceConnectionState.CONNECTED || newState == PeerConnection.IceConnectionState.COMPLETED) {
                if (!streamInfo.isFrozen()) {
                    streamInfo.setFrozen(true);

                    // The payload holds the participant name as uri and a streams entry with the
                    // stream's id, type and media options.
                    PayloadBuilder streamBuilder = PayloadBuilder.create();

                    streamBuilder.put("stream_id", stream.getId());
                    streamBuilder.put("stream_type", stream.getType());
                    streamBuilder.put("stream_options", streamInfo.getMediaState().toJson());

                    List streams = streamBuilder.asList();
                    PayloadBuilder ppBuilder = PayloadBuilder.create();

                    ppBuilder.put("uri", participant.getName());
                    ppBuilder.put("streams", streams);

                    List content = ppBuilder.asList();

                    // Sent on this stream to "*" with the stream_active event name as the command.
                    ConversationImpl.this.sendMessage(stream.getId(), "*", EventType.stream_active.name(), content);

                    if (participant.getListener() != null) {
                        participant.getListener().onStreamEvent(EventType.stream_active, streamInfo.getId());
                    }
                }
            } else {
                // Any other state clears the flag, so the next connection is announced again.
                if (streamInfo.isFrozen()) {
                    streamInfo.setFrozen(false);
                }
            }
        }
    }

    /**
     * Starts at the count of calls of this type plus one and steps up until the id is free in the
     * map. For example, with av1-T and av3-T present the count is 2, av3-T is taken, and av4-T is
     * returned.
     */
    String generateStreamId(String type) {
        int size;
        String id;

        if ("screenshare".equals(type)) {
            size = getScreenShareStreams().size();
            id = "scr";
        } else {
            size = getCalls().size();
            id = "av";
        }

        int n = size + 1;
        while (streams.containsKey(id + n + "-" + createTime)) {
            n++;
        }
        return id + n + "-" + createTime;
    }

    @Override
    public List<StreamController> getControllers() {
        List<StreamController> result = new ArrayList<>();

        result.addAll(participants.values());

        return result;
    }

    @Override
    public Map<String, String> getContext() {
        return context;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Returns the id stored by setSessionId, or null if it was never set.
     */
    @Override
    public String getLocalId() {
        return sessionId;
    }



    public ManagedMediaCall getScreenShareStream(String streamId) {
        return (ManagedMediaCall) streams.get(resolveStreamId("screenshare", streamId));
    }

    /**
     * Unlike resolveStreamId, this ignores call state. A null id becomes the first audiovideo
     * call's id, or else the first screenshare call's id. When neither type exists it throws
     * IllegalStateException.
     */
    public String resolveStreamIdOrDefault(String streamId) {
        if (streamId == null) {
            MediaCall stream = null;

            if (getCalls().size() > 0) {
                stream = getCalls().get(0);
            } else {
                if (getScreenShareStreams().size() > 0) {
                    stream = getScreenShareStreams().get(0);
                } else {
                    throw new IllegalStateException("Both audio video stream and screen share stream do not exist.");
                }
            }

            streamId = stream.getId();
        }

        return streamId;
    }

    @Override
    public ConversationSession withDefaults() {
        return this;
    }

    @Override
    public Relay getMessage(String id) {
        Relay relay = null;

        for (Relay next : relays.values()) {
            if (next.getSource().equals(id)) {
                relay = next;
                break;
            }
        }

        // if id is incorrect, return first relay available
        if (relay == null && !relays.isEmpty()) {
            Iterator<Relay> values = relays.values().iterator();
            relay = values.next();
        }


        return relay;
    }

    /**
     * The media state the conversation was created with, if any. Otherwise audio conversations get
     * inactive as the second direction, and everything else is sendrecv for both.
     */
    @Override
    public MediaState getMediaState() {
        if (mediaState != null) {
            return mediaState;
        }
        if (MediaKind.audio == mediaType) {
            return new MediaState(MediaState.Direction.sendrecv, MediaState.Direction.inactive);
        } else {
            return new MediaState(MediaState.Direction.sendrecv, MediaState.Direction.sendrecv);
        }
    }


    @Override
    public Relay findMessage(String messageId) {
        return relays.get(messageId);
    }

    @Override
    public String getSessionId() {
        return initiator;
    }


    @Override
    public List<MediaCall> getCalls() {
        return getStreamsByType("audiovideo");
    }

    @Override
    public MediaCall findCall(String streamId) {
        return streams.get(resolveStreamId("audiovideo", streamId));
    }

    @Override
    public ConversationSession withKey(String key) {
        if (!isNullOrEmpty(key)) {
            this.key = key;
            keyManaged = true;
        }

        return this;
    }


    /**
     * Null or empty ids yield null. Any existing participant with the same id is replaced by a
     * new, empty ParticipantImpl.
     */
    public ParticipantImpl addParticipant(String id) {
        if (isNullOrEmpty(id)) {
            return null;
        }

        Log.i(TAG, "Adding participant to conversation :" + id);

        // Clears the cache so that a later removeParticipant of this id removes the new entry
        // instead of returning the old object.
        if (lastRemovedParticipant != null && lastRemovedParticipant.getName().equals(id)) {
            lastRemovedParticipant = null;
            Log.i(TAG, "Reset lastRemovedParticipant as null when add back the same participant !");
        }

        ParticipantImpl participant = new ParticipantImpl(id, this);

        participants.put(id, participant);

        return participant;
    }

    /**
     * Returns null when the id is not present, and this null also overwrites the cached last
     * removal.
     */
    public ParticipantImpl removeParticipant(String id) {
        Log.i(TAG, "Removing participant from conversation : " + id);

        // A repeated removal of the same id returns the cached object and leaves the map alone.
        if (lastRemovedParticipant != null && lastRemovedParticipant.getName().equals(id)) {
            Log.i(TAG, "Participant has been removed : " + lastRemovedParticipant);

            return lastRemovedParticipant;
        }

        lastRemovedParticipant = (ParticipantImpl) participants.remove(id);

        return lastRemovedParticipant;
    }

    @Override
    public void close() {
        Log.d(TAG, "TRANSFER: =======================================================================");
        Log.d(TAG, "TRANSFER: Session state: " + getSessionConfig().getState());
        Log.d(TAG, "TRANSFER: =======================================================================");
        Log.d(TAG, "TRANSFER: Streams");

        for (MediaCall stream : streams.values()) {
            Log.d(TAG, "TRANSFER:   " + stream.getId() + " [" + stream.getType() + "} - " + stream.getConnectionState());
        }

        Log.d(TAG, "TRANSFER: =======================================================================");
        Log.d(TAG, "TRANSFER: Participants");

        for (StreamController participant : participants.values()) {
            Log.d(TAG, "TRANSFER:   " + participant.getName());

            for (CallView call : participant.getCalls()) {
                Log.d(TAG, "TRANSFER:   - " + call.getId() + " [" + call.getType() + "} - " + call.getMediaState());
            }
        }

        Log.d(TAG, "TRANSFER: =======================================================================");
    }

    @Override
    protected void onStart() {
        List<MediaCall> closingStreams = new ArrayList<>();
        List<ManagedMediaCall> closingManagedStreams = new ArrayList<>();

        for (Iterator<MediaCall> it = orderedStreams.iterator(); it.hasNext(); ) {
            MediaCall stream = it.next();

            if (stream instanceof ManagedMediaCall) {
                closingManagedStreams.add((ManagedMediaCall) stream);
            } else {
                closingStreams.add(stream);
            }
        }

        closeStreams(closingStreams);
        closeStreams(closingManagedStreams);

        orderedStreams.clear();
        streams.clear();
        removedStreams.clear();
        participants.clear();
        context.clear();
        relays.clear();
    }

    @Override
    public ConversationSession withSubject(String name) {
        if (!isNullOrEmpty(name)) {
            name = name.replaceAll(" ", "_");

            if (!name.contains("@")) {
                name += "@conversation.topic";
            }
            topic = name;
        }

        return this;
    }

    @Override
    public boolean isActive() {
        return keyManaged;
    }

    /**
     * Moves the pending stream from createCall onto the participant with the given id. createCall
     * must have run first, and the id must be non-empty, or a NullPointerException follows.
     */
    public void transferToParticipant(String id) {
        if (pendingParticipant != null && getController(pendingParticipant.getName()) != null) {
            removeParticipant(pendingParticipant.getName());
        }

        ParticipantImpl participant = addParticipant(id);

        // The stream is recorded as "audiovideo" with the pending participant's stream id and
        // options, and the session options saved by createCall.
        participant.addStream(pendingParticipant.getStreamId(), "audiovideo", pendingParticipant.getStreamOptions(), callOptions);

        pendingParticipant = null;
        callOptions = null;

        if (eventListener != null) {
            eventListener.onTrackAdded(EventType.stream_added, participant);
        }
    }

    /**
     * Null or empty keys are ignored. A real key sets keyManaged to false, unlike withKey.
     */
    public void setKey(String key) {
        if (!isNullOrEmpty(key)) {
            this.key = key;
            keyManaged = false;
        }
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
    }

    @Override
    protected void onIceStart() {
        Set<Map.Entry<String, MediaCall>> streamEntries = streams.entrySet();

        for (Iterator<Map.Entry<String, MediaCall>> i = streamEntries.iterator(); i.hasNext(); ) {
            MediaCall connection = i.next().getValue();

            if (connection.getConnectionState() == MediaCall.CallState.NONE) {
                connection.setRemoteState(null, connection.getStreams());
            }
        }
    }

    @Override
    protected void onIceUpdate() {
        Set<Map.Entry<String, MediaCall>> streamEntries = streams.entrySet();

        for (Iterator<Map.Entry<String, MediaCall>> i = streamEntries.iterator(); i.hasNext(); ) {
            MediaCall connection = i.next().getValue();

            connection.updateStream(connection.getMediaState(), null, connection.getStreams());
        }
    }

    public MediaKind getMediaType() {
        return mediaType;
    }

    public SignalingConnection getClient() {
        return client;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    public String getTopic() {
        return topic;
    }

    public StreamController getLastRemovedParticipant() {
        return lastRemovedParticipant;
    }

    public List<MediaCall> getRemovedStreams() {
        return removedStreams;
    }

    public ParticipantImpl getPendingParticipant() {
        return pendingParticipant;
    }

    public RecordingRules getConfig2() {
        return config;
    }

    public String getChannel() {
        return channel;
    }
}
