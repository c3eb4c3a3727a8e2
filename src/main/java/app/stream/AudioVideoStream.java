/*
 * Wraps one Call as an audio-video MediaCall inside a conversation. It tracks the stream id, the
 * endpoint view and the current MediaState, and hands add, accept and update to StreamUtils. On
 * end it sends extended headers and removes itself from the conversation and its default
 * controller. setMediaListener installs the call observer that turns call events into listener
 * callbacks, starts a DiagnosticsCollector at the first ESTABLISHED state and sends a single audit
 * message when the call ends, fails or is rejected. The collector is built from the renderer and
 * remote state set before that moment, so setRemoteState and setVideoRenderer must come first.
 */
package app.stream;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.call.Call;
import app.call.CallUpdateEvent;
import app.call.DataTransfer;
import app.call.MediaConfig;
import app.call.CallCause;
import app.callbacks.MediaListener;
import app.callbacks.PeerSetupListener;
import app.diagnostics.DiagnosticsCollector;
import app.relay.Event;
import app.relay.PauseState;
import app.signaling.CallError;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.signaling.StreamController;
import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.telemetry.CallTimer;
import app.telemetry.ErrorType;
import app.telemetry.EventLogEntry;
import app.telemetry.LogEntry;
import app.telemetry.TimingMetric;
import app.signaling3.JsonUtils;
import app.util.StreamUtils;

import oracle.live.ui.JsonEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

public class AudioVideoStream implements MediaCall {

  private static final String TAG = AudioVideoStream.class.getName();

  public enum RemoteKind {
    REMOTE_VIDEO,
    REMOTE_SCREEN_SHARE
  }

  /**
   * This is the key used to remove the stream from the conversation's streams and from the default
   * controller; setStreamId can change it.
   */
  private String streamId;

  private StreamInfoImpl endpoint;

  private final ConversationImpl conversation;

  private final Call call;

  /**
   * The constructor replaces this initial value, and every onUpdate then replaces it with the
   * remote side's config.
   */
  private MediaState streamOptions = new MediaState(MediaState.Direction.sendrecv, MediaState.Direction.sendrecv);

  /**
   * Together with remoteKind and renderer, this is read only once, when the diagnostics collector
   * is created.
   */
  private PeerSetupListener mediaOptions;

  private RemoteKind remoteKind;

  private JsonEventListener renderer;

  /**
   * Created at most once, on the first ESTABLISHED state, and stopped before the audit payload is
   * built.
   */
  private DiagnosticsCollector session;

  private Map<String, Object> extHeaders;

  /**
   * Streams given to addStream; getStreams returns them until the call leaves NONE or STARTED, and
   * it is null before addStream is called.
   */
  private MediaStream[] mediaStreams;

  private MediaListener mediaListener;

  /**
   * Set before the audit message is built, so a second terminal state, such as FAILED after ENDED,
   * only logs.
   */
  private volatile boolean auditSent = false;

  @Override
  public MediaState getMediaState() {
    return streamOptions;

  }

  public void setStreamId(String streamId) {
    this.streamId = streamId;
  }

  public AudioVideoStream(ConversationSession c, MediaState callOptions, Call call,
                          String streamId, StreamInfoImpl endpoint) {
    this.conversation = (ConversationImpl) c;
    this.streamOptions = callOptions;
    this.call = call;
    this.streamId = streamId;
    this.endpoint = endpoint;
  }

  /**
   * End the stream and remove it from the conversation
   */
  @Override
  public void endStream(Map<String, Object> headers) {
    // A stream already in ENDED, FAILED or ERROR is left alone, so repeated calls are no-ops.
    if (getConnectionState() == CallState.ENDED || getConnectionState() == CallState.FAILED ||
        getConnectionState() == CallState.ERROR) {
      Log.w(TAG, "Stream has already ended!");
      return;
    }
    // A non-null headers map is filled in place, so the caller's map gains web_context, sidebar,
    // stream_id and stream_type.
    Map<String, Object> extendedHeaders = headers == null ? new HashMap<>() : headers;
    if (!conversation.getContext().isEmpty()) {
      extendedHeaders.put("web_context", new JSONObject(conversation.getContext()));
    }
    if (conversation.getSidebar() != null) {
      extendedHeaders.put("sidebar", conversation.getSidebar());
    }
    extendedHeaders.put("stream_id", this.getId());
    extendedHeaders.put("stream_type", this.getType());
    Log.i(TAG, "End the stream " + streamId + ", ext headers: " + extendedHeaders);
    // The call is ended before the stream leaves the conversation, so the headers go out while the
    // stream is still registered.
    call.end(extendedHeaders);
    this.conversation.getStreams().remove(getId());
    ((StreamControllerImpl) conversation.getDefaultController()).removeStream(streamId);
    // Call state is read after call.end. The listener gets the original argument, which is null
    // when none was given, rather than the extended map.
    if (mediaListener != null && (call.getState() == app.call.CallState.STARTED || call.getState() == app.call.CallState.RESPONDED)) {
      mediaListener.handleState(CallState.ENDED, headers);
    }
  }

  /**
   * Send stream instance to the other party and wait for accepting
   */
  @Override
  public void addStream(Map<String, Object> extHeader, MediaStream... mStreams) {
    // Streams and headers are stored first, so a stream queued below can be sent later with the
    // same values.
    mediaStreams = mStreams;
    extHeaders = extHeader;

    boolean isPending = false;
    // With no config2 and a recording enquiry under way, the stream is queued in the
    // conversation's removed-streams list instead of being sent.
    if (conversation.getConfig2() == null && StreamUtils.isRecordingEnquiry(conversation)) {
      // Entries are matched by stream id, not by identity, so two addStream calls for id "s1"
      // leave one queued entry.
      for (AudioVideoStream stream : conversation.getRemovedStreams()) {
        if (Objects.equals(stream.getStreamIdInternal(), streamId)) {
          isPending = true;
        }
      }
      if (isPending) {
        Log.d(TAG, "Stream already pending, not adding stream to pendingAVStreams");
      } else {
        conversation.getRemovedStreams().add(this);
        Log.d(TAG, "Enquiry recording rules before start conversation, add " + streamId
            + " to pending streams : ");
      }
    } else {
      StreamUtils.sendStreamAdd(this);
      Log.d(TAG, "Have recording rules or isJoining conversation, so send stream " + streamId + " directly.");
    }
  }

  /**
   * Update stream instance
   */
  @Override
  public void updateStream(MediaState callOptions, Map<String, Object> extendedHeader, MediaStream... mStream) {
    Log.i(TAG, "Update stream " + streamId + ", ext header: " + extendedHeader);
    // Updates are dropped with a warning unless the call is ESTABLISHED; nothing is queued for
    // later.
    if (call.getState() != app.call.CallState.ESTABLISHED) {
      Log.w(TAG, "The Stream is not ready, cannot do update now!" + streamId);
      return;
    }
    // An equivalent MediaState sends nothing, which avoids a needless renegotiation.
    if (MediaState.isEquivalent(streamOptions, callOptions)) {
      Log.d(TAG, "Stream options unchanged, skip update for stream " + streamId);
    } else {
      StreamUtils.updateStream(this, callOptions, extendedHeader, mStream);
    }
  }

  private void applyTrackState(PauseState pauseState) {
    boolean muteMic = pauseState.isAudioPaused();
    boolean muteCamera = pauseState.isVideoPaused();
    Log.d(TAG, (muteMic ? "Disable" : "Enable") + " audio track for stream: " + streamId);
    Log.d(TAG, (muteCamera ? "Disable" : "Enable") + " video track for stream: " + streamId);
    call.setMuted(muteMic, muteCamera);
  }

  @Override
  public void setPauseState(PauseState pauseState) {
    // The effective mute combines the endpoint's permission with the request: if audio is disabled
    // on the endpoint and the request has audioPaused false, the mic still gets muted.
    boolean muteMic = !endpoint.getMediaState().isAudioEnabled() || pauseState.isAudioPaused();
    boolean muteCamera = !endpoint.getMediaState().isVideoAllowed() || pauseState.isVideoPaused();
    PauseState newPauseState = new PauseState(muteMic, muteCamera, pauseState.getPauseReason());
    applyTrackState(newPauseState);

    String reason = pauseState.getReason();
    if (reason == null) {
      reason = getSession().getDefaultController().getName();
    }
    // The endpoint's pause states record the caller's pauseState, not the combined mute flags
    // applied to the call.
    endpoint.getPauseStates().updatePauseState(pauseState, reason);
    StreamUtils.updateParticipantProfile(conversation, endpoint);
    if (conversation.getDefaultController().getListener() != null) {
      conversation.getDefaultController().getListener().onStreamEvent(Event.EventType.stream_changed, streamId);
    }
  }

  @Override
  public void setMediaListener(MediaListener listener) {
    // A null listener is ignored, so the earlier listener and observer stay in place.
    if (listener == null) {
      return;
    }
    mediaListener = listener;
    call.setObserver(new Call.CallObserver() {
      @Override
      public void onStateChanged(final app.call.CallState state, CallCause cause, final Map<String, ?> extHeaders) {
        // The collector uses mediaOptions, remoteKind and renderer as they stand at this moment;
        // later changes do not reach it.
        if (conversation != null && state == app.call.CallState.ESTABLISHED) {
          if (session == null) {
            session = new DiagnosticsCollector(conversation, call, mediaOptions, remoteKind, renderer);
            session.start2();
          }
        }
        // ENDED, FAILED and REJECTED all trigger the audit, but the auditSent flag lets it be sent
        // only once.
        if (conversation != null && (state == app.call.CallState.ENDED || state == app.call.CallState.FAILED ||
            state == app.call.CallState.REJECTED)) {
          if (!auditSent) {
            auditSent = true;
            if (session != null) {
              session.stop();
            }
            // The message takes its session, subsession, user and token from the call's session
            // manager, with AUDIT as the correlation id.
            Message msg = new Message();
            msg.getControl().setType(ControlHeader.MessageType.MESSAGE);
            msg.getControl().setPackageType("register");
            msg.getControl().setSubsessionId(call.getSessionManager().getSession().getSubsessionId());
            msg.getControl().setSessionId(call.getSessionManager().getSession().getSessionId());
            msg.getHeader().setUserId(call.getSessionManager().getSession().getUserId());
            msg.getHeader().setCorrelationId(Action.AUDIT.getValue());
            msg.getHeader().putString("module", "Android");
            msg.getHeader().putString("conversation_key", conversation.getKey());
            msg.getHeader().putString("access_token", call.getSessionManager().getSession().getAccessToken());
            msg.getPayload().putValue(buildAuditJson());
            // send the audit message
            call.getSessionManager().getSession().sendMessage(msg);
          } else {
            Log.d(TAG, "The Audit data has been sent, do not send again");
          }
        }
        // The listener hears every state, terminal ones included, after any audit work. The state
        // is mapped by its value through valueOf, which throws if no constant matches.
        listener.handleState(CallState.valueOf(state.getValue()), extHeaders);
      }

      @Override
      public void onUpdate(final CallUpdateEvent update, final MediaConfig remoteConfig, final CallCause cause,
                           final Map<String, ?> extHeaders) {
        Log.d(TAG, "TRANSFER: AV stream callUpdated: event=" + update.name() + ", callConfig=" + remoteConfig.toString()
            + ", cause=" + cause.toString() + ", extHeaders=" + extHeaders);
        // streamOptions is replaced before the listener runs, so getMediaState called from the
        // callback already shows the remote config.
        streamOptions = MediaState.fromNative(remoteConfig);
        // The update event is mapped to RequestStatus by constant name, so the two enums must
        // share names.
        listener.handleUpdate(RequestStatus.valueOf(update.name()), MediaState.fromNative(remoteConfig), extHeaders);
      }

      @Override
      public void onDataTransfer(final DataTransfer transfer) {
      }

      @Override
      public void onMediaState(app.call.StreamEvent streamEvent, MediaStream mediaStream) {
        listener.handleStreamEvent(MediaCall.StreamEvent.valueOf(streamEvent.name()), mediaStream);
      }

      @Override
      public void onSignalingError(ErrorType errorType, String... strings) {
        // The error type is mapped by constant name, and the strings are passed through unchanged.
        CallError error = new CallError(CallError.CallErrorType.valueOf(errorType.name()), strings);
        listener.handleError(error);
      }
    });
  }

  @Override
  public void setRemoteState(PeerSetupListener mediaState, RemoteKind uiKind) {
    mediaOptions = mediaState;
    remoteKind = uiKind;
  }

  /**
   * Set the video renderer, it is passed on to the diagnostics collector
   * @param videoRenderer The video renderer
   */
  @Override
  public void setVideoRenderer(JsonEventListener videoRenderer) {
    renderer = videoRenderer;
  }

  @Override
  public void setFactory(PeerConnectionFactory factory) {
    call.initFactory(factory);
  }

  @Override
  public ConversationSession getSession() {
    return conversation;
  }

  /**
   * When receiving the stream invite from peer side, accept it
   */
  @Override
  public void acceptStream(MediaState callOptions, Map<String, Object> extendedHeaders,
                           MediaStream... peerStream) {
    Log.i(TAG, "Accept stream " + streamId + ", StreamOptions: " + callOptions);
    StreamUtils.addStreamWithOptions(this, callOptions, extendedHeaders, peerStream);

  }

  @Override
  public CallView getView() {
    return endpoint;
  }

  @Override
  public CallState getConnectionState() {
    // The call's state is mapped to this interface's CallState through its value string.
    return CallState.valueOf(call.getState().getValue());
  }

  @Override
  public MediaStream[] getStreams() {
    // Once the call has left the NONE/STARTED states, the call's streams are returned
    if (getConnectionState() != CallState.NONE &&
        getConnectionState() != CallState.STARTED) {
      return call.getLocalStreams();
    } else {
      return mediaStreams;
    }
  }

  private String getStreamIdInternal() {
    return streamId;
  }

  public Call getCall() {
    return call;
  }

  public Map<String, Object> getExtHeaders() {
    return extHeaders;
  }

  @Override
  public String getId() {
    return streamId;
  }

  @Override
  public String getType() {
    return "audiovideo";
  }

  public MediaListener getMediaListener() {
    return mediaListener;
  }

  /**
   * Builds {"conversation-id", "streams": [{"stream_id", "data"}]} plus an optional
   * "externalData". "data" holds collector stats, timings, the error and event logs, session
   * identity, device information and participant names.
   */
  private JSONObject buildAuditJson() {
    JSONObject externalData = new JSONObject();
    JSONObject auditData = new JSONObject();
    // Without a collector, the data starts as an empty object and holds only the fields added
    // below.
    if (session != null) {
      auditData = session.getStatsValues().toJson(true);
    }

    Map<TimingMetric, CallTimer> timings = call.getTimings();
    for (TimingMetric timer : timings.keySet()) {
      // Each timing metric is stored as its duration under the metric's name, overwriting any
      // stats key of the same name.
      JsonUtils.putValue(auditData, timer.name(), Long.valueOf(timings.get(timer).getDuration()));
    }

    JSONArray errors = new JSONArray();
    for (LogEntry error : call.getMessageLog()) {
      errors.put(error.toString());
    }
    JsonUtils.putValue(auditData, "errorLog", errors);

    JSONArray events = new JSONArray();
    for (EventLogEntry event : call.getEventLog()) {
      events.put(event.toString());
    }
    JsonUtils.putValue(auditData, "eventLog", events);

    JsonUtils.putValue(auditData, "userId", call.getSessionManager().getSession().getUserId());
    JsonUtils.putValue(auditData, "userIp", call.getPeerLabel());
    JsonUtils.putValue(auditData, "sessionId", call.getSessionManager().getSession().getSessionId());
    JsonUtils.putValue(auditData, "sessionType", call.getConnectionType());
    JsonUtils.putValue(auditData, "protocol", call.getProtocol());
    JsonUtils.putValue(auditData, "url", call.getUrl());

    JSONObject deviceObject = new JSONObject();
    JsonUtils.putValue(deviceObject, "clientType", "Android");
    JsonUtils.putValue(deviceObject, "version", "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
    JsonUtils.putValue(auditData, "deviceInformation", deviceObject);

    JSONArray participants = new JSONArray();
    for (StreamController controller : conversation.getParticipants()) {
      participants.put(controller.getName());
    }
    JsonUtils.putValue(auditData, "participants", participants);

    JSONObject obj = new JSONObject();
    JsonUtils.putValue(obj, "stream_id", streamId);
    JsonUtils.putValue(obj, "data", auditData);
    JSONArray array = new JSONArray();
    array.put(obj);

    // Client event times are attached only when the conversation holds at most one stream. Each
    // entry becomes its own single-key object, so {a:1, b:2} turns into [{"a":1}, {"b":2}].
    if (conversation.getStreams().size() <= 1) {
      JSONArray events2 = new JSONArray();
      for (Map.Entry<String, Long> entry: conversation.getClient().getEventTimes().entrySet()) {
        JSONObject entryObj = new JSONObject();
        JsonUtils.putValue(entryObj, entry.getKey(), entry.getValue());
        events2.put(entryObj);
      }
      JSONObject eventsObject = new JSONObject();
      JsonUtils.putValue(eventsObject, "events", events2);
      JsonUtils.putValue(externalData, "externalData", eventsObject);
    }
    JsonUtils.putValue(externalData, "conversation-id", conversation.getConversationId());
    JsonUtils.putValue(externalData, "streams", array);

    return externalData;
  }
}
