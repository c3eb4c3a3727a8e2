package app.call;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoTrack;

import app.signaling2.Message;
import app.signaling3.JsonUtils;
import app.signaling3.Task;
import app.signaling3.WebSocketSession;
import app.telemetry.CallEvent;
import app.telemetry.CallTimer;
import app.telemetry.ErrorType;
import app.telemetry.EventLogEntry;
import app.telemetry.LogEntry;
import app.telemetry.StatusCode;
import app.telemetry.TimingMetric;

/**
 * An ongoing call.
 */
public class Call extends Task {

    /**
     * Call event observer.
     * <p/>
     * Provides callbacks for events that occur during the call lifecycle.
     */
    public static abstract class CallObserver {

        /**
         * Invoked following a call state change.
         *
         * @param state        the new call state
         * @param cause        a cause identifying the reason for the change if not normal termination
         *                     or {@link StatusCode#OK} otherwise
         * @param extSendParms any custom parameters
         */
        public abstract void onStateChanged(CallState state, CallCause cause, Map<String, ?> extSendParms);

        /**
         * Invoked following a call config update.
         *
         * @param event        configuration event
         * @param config       the call config
         * @param cause        the cause of the update
         * @param extSendParms any custom parameters
         */
        public abstract void onUpdate(CallUpdateEvent event, CallConfig config, CallCause cause, Map<String, ?> extSendParms);

        /**
         * @param transfer the DataTransfer object with file's info
         */
        public abstract void onDataTransfer(DataTransfer transfer);

        /**
         * Invoked following a remote media state change.
         *
         * @param streamEvent the stream event
         * @param stream      the stream that has changed
         */
        public abstract void onMediaState(app.call.CallEvent streamEvent, MediaStream stream);

        /**
         * @param userError the error type
         * @param reason    the error details
         */
        public abstract void onSignalingError(ErrorType userError, String... reason);

    }

    /**
     * Call mode.
     * <p/>
     * The possible values are {@link #OFF}, {@link #HALF} and {@link #FULL}.
     */
    public enum CallMode {

        /**
         * No call mode is specified.
         */
        OFF,

        /**
         * Half call mode.
         */
        HALF,

        /**
         * Full call mode.
         */
        FULL
    }

    private static final String TAG = Call.class.getName();
    /**
     * Handler table keyed by call state. Each event looks up its handler here. STARTED and
     * RESPONDED map to the same started behaviour. FAILED, REJECTED and ENDED all map to the ended
     * behaviour, so a finished call handles every event the same way. A state missing from this
     * map would make getObserverTable return null, and the next dispatch would throw.
     */
    private static final Map<CallState, CallSignalingHandler> STATE_HANDLERS = new EnumMap<>(CallState.class);

    static {
        STATE_HANDLERS.put(CallState.NONE, new BaseCallState.IncomingState());
        STATE_HANDLERS.put(CallState.STARTED, new BaseCallState.OutgoingState());
        STATE_HANDLERS.put(CallState.RESPONDED, new BaseCallState.OutgoingState());
        STATE_HANDLERS.put(CallState.ESTABLISHED, new BaseCallState.ActiveState());
        STATE_HANDLERS.put(CallState.FAILED, new BaseCallState.TerminalState());
        STATE_HANDLERS.put(CallState.REJECTED, new BaseCallState.TerminalState());
        STATE_HANDLERS.put(CallState.ENDED, new BaseCallState.TerminalState());
    }

    private final CallStatus status = new CallStatus();

    @SuppressWarnings("all")
    private final String remoteUser;
    private final String localUser;

    // The configuration to use when invoking the doStart method
    private CallConfig config;

    // The startParams to use when invoking the doStart method
    private Map<String, ?> startParams;

    // The streams to add to the connection when invoking the doStart method
    private MediaStream[] localStreams;

    private String peerLabel;

    private String localId;
    private String remoteId;
    private String streamId;
    private String requestTag;
    private String iceServer;
    private String iceCandidateType;

    private IceConnectionListener manager;
    private final PeerSession mediaSession = new PeerSession(this);
    private CallMode mode = CallMode.OFF;
    /**
     * Concurrent collections, so the live lists and map returned by the getters can be read while
     * other threads add to them.
     */
    private List<EventLogEntry> eventLog = new CopyOnWriteArrayList<>();
    private Map<TimingMetric, CallTimer> timings = new ConcurrentHashMap<>();
    private List<LogEntry> messageLog = new CopyOnWriteArrayList<>();
    private CallObserver observer;
    /**
     * Volatile, so isConnected sees the latest value written by another thread without locking.
     */
    private volatile boolean connected = false;

    /**
     * Package-private constructor - use {@link CallManager#createCall}.
     */
    @SuppressWarnings("unchecked")
    Call(CallManager manager, String localUser, String remoteUser, String subsessionId) {
        // Signaling-channel setup time comes from the session: its created time is the start and
        // its connected time the end. For example, created at 1000 ms and connected at 1250 ms
        // gives a timer from 1000 to 1250.
        super(manager, subsessionId);
        this.localUser = localUser;
        this.remoteUser = remoteUser;
        markTiming(TimingMetric.timeToSetupSignalingChannel, getHandler().getSession().getCreatedTime());
        recordTiming(TimingMetric.timeToSetupSignalingChannel, getHandler().getSession().getConnectedTime());

    }

    /**
     * The handler is looked up on every event, so a state change applies to the very next event.
     */
    private CallSignalingHandler getObserverTable() {
        return STATE_HANDLERS.get(getState());
    }

    /**
     * Accepts the call with custom headers and a call config.
     *
     * @param callConfig    the call config
     * @param customHeaders optional application-defined headers
     * @param localStreams  the local streams to add to the connection
     */
    @SuppressWarnings("all")
    public void accept(CallConfig callConfig, Map<String, ?> customHeaders, MediaStream... localStreams) {
        Log.i(TAG, getName() + " - accept() - config: " + callConfig);
        // This goes to the handler's onAccept. updateWithoutParams reaches onCallUpdate instead,
        // through update.
        getObserverTable().onAccept(this, callConfig, customHeaders, localStreams);
    }

    /**
     * Updates the call without custom parameters and with local streams.
     *
     * @param userConfig   the call config
     * @param localStreams the streams to add to the peer connection
     */
    @SuppressWarnings("all")
    public void updateWithoutParams(CallConfig userConfig, MediaStream... localStreams) {
        update(userConfig, null, localStreams);
    }

    @SuppressWarnings("unchecked")
    void changeState(CallState callState, Map<String, ?> customHeaders) {
        updateState(callState, new CallCause(StatusCode.OK), customHeaders);
    }

    @SuppressWarnings("unchecked")
    void updateState(CallState callState, CallCause cause, Map<String, ?> correlationData) {
        // Nothing happens when both the state and the status code are unchanged, so observers and
        // the manager see each transition once. The same state with a different code still
        // notifies.
        if (status.getState() == callState && status.getStatusCode() == cause.getStatusCode()) {
            return; // no update required
        }
        Log.i(TAG, getName() + " - state -> " + callState);
        status.setStateAndCode(callState, cause.getStatusCode());
        // The manager is told before the observer. By the time onStateChanged reports a finished
        // state, a call without a stream id has already been removed from the manager.
        if (getStatus().isFinished()) {
            getHandler().notifyCallEnded(this);
        }
        // The observer is read once into a local, so a concurrent setObserver cannot swap it
        // between the null check and the call. Observer exceptions are logged and swallowed so
        // they do not interrupt state handling.
        CallObserver o = this.observer;
        if (o != null) {
            try {
                o.onStateChanged(status.getState(), cause, correlationData);
            } catch (RuntimeException e) {
                Log.e(TAG, "Exception thrown by observer", e);
            }
        }
    }

    void notifyUpdate(CallUpdateEvent event, CallConfig callConfig, CallCause reason, Map<String, ?> extRecvParams) {
        Log.i(TAG, getName() + " - update event -> " + event);
        CallObserver o = this.observer;
        if (o != null) {
            try {
                o.onUpdate(event, callConfig, reason, extRecvParams);
            } catch (RuntimeException e) {
                Log.e(TAG, "Exception thrown by observer", e);
            }
        }
    }

    void notifyDataTransfer(DataTransfer dataTransfer) {
        Log.i(TAG, getName() + " - dataTransfer is created");
        CallObserver o = this.observer;
        if (o != null) {
            try {
                o.onDataTransfer(dataTransfer);
            } catch (RuntimeException e) {
                Log.e(TAG, "Exception thrown by observer", e);
            }
        }
    }

    void notifyMediaState(app.call.CallEvent streamEvent, MediaStream stream) {
        Log.i(TAG, getName() + " - media state -> " + streamEvent);
        CallObserver o = this.observer;
        if (o != null) {
            try {
                o.onMediaState(streamEvent, stream);
            } catch (RuntimeException e) {
                Log.e(TAG, "Exception thrown by observer", e);
            }
        }
    }

    /**
     * The observer runs before the log entry is added. If it throws, the exception propagates to
     * the caller and the entry is not recorded.
     */
    void signalingError(ErrorType userError, String... reason) {
        CallObserver o = this.observer;
        if (o != null) {
            o.onSignalingError(userError, reason);
        }
        // The cast passes the reasons as the varargs array itself, so each reason becomes its own
        // value instead of the whole array being one value.
        logMessage(ErrorType.SIGNALING_ERROR, (Object[]) reason);
    }

    /**
     * Return the call config supported by the call.
     */
    public CallConfig getCallConfig() {
        return mediaSession.getSessionConfig();
    }

    /**
     * The local streams associated with the local peer connection.
     *
     * @return the local streams associated with the local peer connection
     */
    public MediaStream[] getLocalStreams() {
        return mediaSession.getStreams();
    }

    PeerSession getMediaSession() {
        return mediaSession;
    }

    /**
     * Peer connection associated with {@link Call}
     *
     * @return {@link PeerConnection} peer connection.
     */
    public PeerConnection getPeerConnection() {
        return mediaSession.getPeerConnection();
    }

    /**
     * Ice server information of the call.
     *
     * @return the ice server information
     */
    public String getIceServer() {
        return iceServer;
    }

    /**
     * Type of IceCandidate associated with {@link PeerConnection}
     *
     * @return the ice candidate type
     */
    public String getIceCandidateType() {
        return iceCandidateType;
    }

    String getRemoteId() {
        return remoteId;
    }

    /**
     * The status of the call.
     */
    CallStatus getStatus() {
        return this.status;
    }

    /**
     * Returns the id of the streaming session, or null if this is a "plain" call.
     *
     * @return the id of the streaming session, null if this is a "plain" call.
     */
    public String getStreamId() {
        return streamId;
    }

    /**
     * Stream type sent with streaming calls.
     *
     * @return Stream type associated with {@link Call} object.
     */
    public String getStreamType() {
        // Always "audiovideo". It is sent as stream_type only on calls with a stream id.
        return "audiovideo";
    }

    public Map<TimingMetric, CallTimer> getTimings() {
        return timings;
    }

    /**
     * Gets the current call mode.
     *
     * @return the current mode.
     * @see CallMode
     */
    public CallMode getMode() {
        return mode;
    }

    /**
     * The label associated with the peer of the call.
     *
     * @return The label associated with the peer of the call,
     * or null if none is defined.
     */
    public String getPeerLabel() {
        return peerLabel;
    }

    public String getLocalId() {
        return localId;
    }

    /**
     * Checks if {@link PeerConnection} associated with {@link Call} is connected or not
     *
     * @return true, if connected else false.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Ends the call with custom headers.
     *
     * @param extSendParams any custom parameters to be sent to the peer
     */
    public void end(Map<String,?> extSendParams) {
        // The end event is logged before the handler runs, so it is recorded whatever the current
        // state does with the hang-up.
        logEvent(CallEvent.CALL_END);
        Log.i(TAG, getName() + " - end()");
        getObserverTable().onHangup(this, extSendParams);
    }

    /**
     * Sets the observer.
     */
    public void setObserver(CallObserver observer) {
        this.observer = observer;
    }

    /**
     * Sets the call mode.
     *
     * @param callMode by default this is {@link CallMode#OFF}.
     */
    public void setMode(CallMode callMode) {
        this.mode = callMode;
    }

    public void setManager(IceConnectionListener manager) {
        this.manager = manager;
    }

    /**
     * Sets the PeerConnection factory instance.
     */
    public void initFactory(PeerConnectionFactory peerConnectionFactory) {
        SdpUtil.setPeerConnectionFactory(peerConnectionFactory);
    }

    /**
     * Sets Connection state.
     */
    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    /**
     * @return false, if Android Media Streams list is null.
     * @return true, after changing the state of mic/camera based on the input from user.
     */
    public boolean setMuted(boolean isAudioMuted, boolean isVideoMuted) {
        // Returns false without touching any track when there are no streams yet. An empty array
        // returns true with nothing changed.
        if (mediaSession.getStreams() == null) {
            return false;
        }
        for (MediaStream stream : mediaSession.getStreams()) {
            // Tracks stay in their streams; muting only toggles each track's enabled flag.
            for (AudioTrack audioTrack : stream.audioTracks) {
                audioTrack.setEnabled(!isAudioMuted);
            }
            for (VideoTrack videoTrack : stream.videoTracks) {
                videoTrack.setEnabled(!isVideoMuted);
            }
        }
        return true;
    }

    /**
     * Starts the call with call-configurations, headers, localStreams.
     * <p/>
     * When the session has no ice servers yet, the start is delayed until they are refreshed.
     *
     * @param note         the call config
     * @param extSendParms optional application-defined headers
     * @param localStreams streams to add to the peer connection
     */
    public void start(CallConfig note, Map<String,?> extSendParms, MediaStream... localStreams) {
        Log.i(TAG, getName() + " - start() config: " + note);
        WebSocketSession session = getHandler().getSession();
        // If the session is open but has no ICE servers yet, the arguments are saved and an ICE
        // refresh is requested. The closed flag marks this start as pending, and onIceStart
        // replays it. On that replay the flag is still set, so the start branch runs even if the
        // list is still empty. A start is therefore deferred at most once.
        if (!session.isClosed() && session.getIceServers().isEmpty()) {
            session.setClosed(true);
            this.config = note;
            this.startParams = extSendParms;
            this.localStreams = localStreams;
            session.refreshIce();
        } else {
            // Clearing the flag lets a later start defer again if the ICE server list is empty by
            // then.
            session.setClosed(false);
            logEvent(CallEvent.CALL_START);
            // timeToMakeCall spans only the state handler's onStart. It is marked just before that
            // call and recorded just after it.
            markTiming(TimingMetric.timeToMakeCall, System.currentTimeMillis());
            Log.i(TAG, getName() + " - doStart(), config: " + note);
            getObserverTable().onStart(this, note, extSendParms, localStreams);
            recordTiming(TimingMetric.timeToMakeCall, System.currentTimeMillis());
        }
    }

    /**
     * Update the signaling marker.
     *
     * @param metric the timing metric
     * @param ms     the start time in milliseconds
     */
    public void markTiming(TimingMetric metric, long ms) {
        // An existing timer is reused and only its start is reset. Whatever end time it already
        // holds is left until the next recordTiming.
        CallTimer timer = timings.get(metric);
        if (timer == null) timer = new CallTimer(metric);
        timer.setStartTime(ms);
        this.timings.put(metric, timer);
    }

    /**
     * Updates the call configuration with custom parameters.
     */
    public void update(CallConfig note, Map<String,?> extSendParms, MediaStream... localStreams) {
        // The update event is logged before dispatch, whatever the current state does with it.
        logEvent(CallEvent.CALL_UPDATE);
        Log.i(TAG, getName() + " - update()");
        getObserverTable().onCallUpdate(this, note, extSendParms, localStreams);
    }

    public void receiveFrame(Message frame) {
        onResponse(frame);
    }

    void forwardFrame(Message frame) {
        send(frame);
    }

    public void setIceServer(String iceServer) {
        this.iceServer = iceServer;
    }

    /**
     * Assigns the IceCandidate type associated with {@link PeerConnection}
     *
     * @param iceCandidateType the ice candidate type
     */
    public void setIceCandidateType(String iceCandidateType) {
        this.iceCandidateType = iceCandidateType;
    }

    /**
     * The selected candidate pair as the diagnostics collector last read it from the stats: the
     * local and remote IPs, the remote candidate's WebRTC type name (host, srflx, relay) and its
     * HOST/STUN/TURN kind. Kept apart from iceCandidateType, which drives onIceUpdate.
     */
    private volatile String localCandidateIp;
    private volatile String remoteCandidateIp;
    private volatile String candidateTypeName;
    private volatile String candidateType;

    public void setLocalCandidateIp(String ip) {
        this.localCandidateIp = ip;
    }

    public String getLocalCandidateIp() {
        return localCandidateIp;
    }

    public void setRemoteCandidateIp(String ip) {
        this.remoteCandidateIp = ip;
    }

    public String getRemoteCandidateIp() {
        return remoteCandidateIp;
    }

    public void setCandidateTypeName(String name) {
        this.candidateTypeName = name;
    }

    public String getCandidateTypeName() {
        return candidateTypeName;
    }

    public void setCandidateType(String type) {
        this.candidateType = type;
    }

    public String getCandidateType() {
        return candidateType;
    }

    void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setPeerLabel(String peerLabel) {
        this.peerLabel = peerLabel;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    /**
     * Gets the current call state.
     *
     * @return the current state
     */
    public CallState getState() {
        return status.getState();
    }

    public void logMessage(ErrorType logMessage, Object... values) {

        LogEntry logEntry = new LogEntry(new Date(), logMessage, values);
        messageLog.add(logEntry);
    }

    public void recordTiming(TimingMetric recordTiming, long ms) {
        // Without a prior mark, the timer is created with start equal to end. For example,
        // recordTiming(m, 5000) alone gives 5000 to 5000, a zero-length span.
        CallTimer callTimerPerSection = timings.get(recordTiming);
        if (callTimerPerSection == null) {
            callTimerPerSection = new CallTimer(recordTiming);
            callTimerPerSection.setStartTime(ms);
        }
        callTimerPerSection.setEndTime(ms);
        timings.put(recordTiming, callTimerPerSection);
    }

    public void logEvent(CallEvent callEvent, Object... values) {

        EventLogEntry eventLogEntry = new EventLogEntry(new Date(), callEvent, values);
        eventLog.add(eventLogEntry);
    }

    @Override
    protected void onResponse(Message frame) {
        try {
            switch (frame.getControl().getType()) {
                case REQUEST:
                    requestTag = frame.getControl().getCorrelationId();
                    getObserverTable().onRequest(this, frame);
                    break;
                case RESPONSE:
                    getObserverTable().onResponse(this, frame);
                    break;
                case MESSAGE:
                    getObserverTable().onMessage(this, frame);
                    break;
                case ERROR:
                    // String.valueOf turns a missing reason into the text "null" instead of
                    // throwing.
                    signalingError(ErrorType.SIGNALING_ERROR, new String[]{String.valueOf(frame.getHeader().getErrorCode()), String.valueOf(frame.getHeader().getReason())});
                    getObserverTable().onError(this, frame);
                    break;
                default:
                    Log.d(TAG, frame.getControl().getType() + " ignored ");
                    break;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Runtime exception processing frame. Tearing down call.", e);
            updateState(CallState.FAILED, new CallCause(StatusCode.UNKNOWN), null);
        }
    }

    @Override
    public String toString() {

        return "id=" + getName() + ", " + "state=" + status.getState();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, getName() + " - dispose()");
        // Disposes the media session. CallManager.endCall reaches teardown through this method. It
        // changes neither the state nor the manager's registry.
        this.mediaSession.dispose();
    }

    @Override
    public CallManager getHandler() {
        return (CallManager) super.getHandler();
    }

    /**
     * @return Return user id associated with {@link Call} object.
     */
    public String getRemoteUser() {
        return remoteUser;
    }

    /**
     * @return Return local user id associated with {@link Call} object.
     */
    public String getLocalUser() {
        return localUser;
    }

    public List<LogEntry> getMessageLog() {
        return messageLog;
    }

    public List<EventLogEntry> getEventLog() {
        return eventLog;
    }

    @Override
    protected void loadState(JSONObject allState) throws JSONException {
        // A null snapshot leaves everything untouched. Otherwise the config is parsed into the
        // media session's own config object, then the status and offer/answer state are restored.
        if (allState == null) return;
        mediaSession.getSessionConfig().parseJson(JsonUtils.getJsonObject(allState, "callConfig"));
        status.parseJson(JsonUtils.getJsonObject(allState, "callState"));
        mediaSession.restoreState(JsonUtils.getJsonObject(allState, "offerAnswerManager"));

    }

    @Override
    protected void onIceStart() {
        // Replays the start saved by start once the ICE refresh completes. The pending flag makes
        // this pass start at once.
        Log.d(TAG, "handleEmptyIceList - invoking delayed start: config=" + config);
        this.start(config, this.startParams, this.localStreams);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onIceUpdate() {
        // A type that is non-empty and does not contain "relay" is only logged. An empty or relay
        // type re-runs the accept path with the current session config and no added streams.
        if (!iceCandidateType.isEmpty() && !iceCandidateType.contains("relay")) {
            Log.d(TAG, "Call is not being relayed");
        } else {
            this.updateWithoutParams(this.getCallConfig(), new MediaStream[]{});
        }

    }

    IceConnectionListener getManager() {
        return manager;
    }

    String getRequestTag() {
        return requestTag;
    }
}
