/*
 * Wraps one call of a conversation as an audio video stream, tying it to the local participant's
 * LocalStream window and to its media streams. addStreams either starts the call at once or, while
 * the conversation has no recording rules and no target, queues it as pending and asks for the
 * rules. The observer installed by setStateListener passes each call state to onCallState, which
 * runs a DiagnosticsCollector from ESTABLISHED and sends one audit message when the call ends,
 * fails or is rejected, and then to the application. setParameters ends the call and removes the
 * stream from the conversation and the local participant.
 */
package app.conversation;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.live.call.Call2;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.Window2;

import app.call.audio.ConversationRequests;

import listener.ListenerTag;
import listener.MapListener;

import oracle.live.ui.CallMarker;
import app.call.Call;
import app.call.CallCause;
import app.call.CallConfig;
import app.call.CallEvent;
import app.call.CallState;
import app.call.CallUpdateEvent;
import app.call.DataTransfer;
import app.telemetry.ErrorType;

import recording.EventType;
import recording.MediaDirective;

import android.os.Build;

import java.util.List;

import app.diagnostics.DiagnosticsCollector;
import app.live.call.WindowManager2;
import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.signaling2.MessageFactory;
import app.signaling3.JsonUtils;
import app.telemetry.CallTimer;
import app.telemetry.EventLogEntry;
import app.telemetry.LogEntry;
import app.telemetry.TimingMetric;

import oracle.live.ui.JsonEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

/**
 * Audio video stream of a conversation. Wraps a single call and the media streams it carries and
 * lets the application monitor the state of the call.
 *
 * @see Call2, Conversation
 */
public class StreamImpl implements Call2
{
  private final static String TAG = StreamImpl.class.getName();
  /**
   * Remote stream types.
   */
  public enum RemoteTrackType {REMOTE_VIDEO, REMOTE_SCREEN_SHARE}

  private final ConversationImpl conversation;
  private String streamId;
  private MediaStream[] mediaStreams;
  private Map<String, Object> extraHeaders;
  /**
   * The constructor's options replace this default, so a stream carries the options
   * ConversationImpl.createStream resolved for it.
   */
  private MediaConfig direction = new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv);
  private final Call call;
  private MapListener observer;
  private CallMarker mediaListener;
  /**
   * The local participant's window for this stream; its media config decides which tracks
   * setPauseResume may turn on, and it is handed to the diagnostics collector.
   */
  private LocalStream info;
  private ListenerTag peerListener;
  private RemoteTrackType remoteTrackType;
  private JsonEventListener statsRenderer;
  /**
   * Created on the call's first ESTABLISHED state with the peer handlers set by then.
   */
  private volatile DiagnosticsCollector diagnostics;
  /**
   * The final audit for ENDED, FAILED or REJECTED goes out once per stream.
   */
  private volatile boolean auditSent = false;

  public StreamImpl(final Conversation conversation, MediaConfig options, Call call, String id, LocalStream info)
  {
    this.conversation = (ConversationImpl) conversation;
    this.direction = options;
    this.call = call;
    this.streamId = id;
    this.info = info;
  }

  private void applyUpdate(MediaDirective pauseState)
  {
    // A paused directive turns the audio track off and a held one turns the video track off; both
    // reach the call in a single setMuted call.
    final boolean disableAudio = pauseState.isPaused();
    final boolean disableVideo = pauseState.isHeld();

    Log.d(TAG, (disableAudio ? "Disable" : "Enable") + " audio track for stream: " + streamId);
    Log.d(TAG, (!disableVideo ? "Enable" : "Disable") + " video track for stream: " + streamId);

    call.setMuted(disableAudio, disableVideo);
  }

  private String getId()
  {
    return streamId;
  }

  @Override
  public void setPeerHandlers(ListenerTag events, RemoteTrackType track)
  {
    // Passed on to the diagnostics collector, which tells the listener when the remote track
    // shows frames larger than 100x100.
    this.peerListener = events;
    this.remoteTrackType = track;
  }

  /**
   * Gets each periodic quality summary the collector sends as an audit.
   */
  public void setStatsRenderer(JsonEventListener renderer)
  {
    this.statsRenderer = renderer;
  }

  public DiagnosticsCollector getDiagnostics()
  {
    return diagnostics;
  }

  @Override
  public String getCallId()
  {
    return streamId;
  }

  @Override
  public MediaConfig getMediaConfig()
  {
    return direction;
  }

  @Override
  public void setParameters(final Map<String, Object> headers)
  {
    // A stream already ENDED, FAILED or ERROR is only logged, so ending it a second time sends
    // nothing.
    if (getCallState() != CallState2.ENDED && getCallState() != CallState2.FAILED && getCallState() != CallState2.ERROR)
    {
      // A given headers map is filled in place, so the caller sees the added keys afterwards.
      Map<String, Object> allHeaders = headers == null ? new HashMap<String, Object>() : headers;

      if (!conversation.getContext().isEmpty())
      {
        // The conversation context goes as a JSON object, e.g. a context with a=1 becomes
        // "web_context": {"a":"1"}.
        allHeaders.put("web_context", new JSONObject(conversation.getContext()));
      }

      if (conversation.getRemoteId() != null)
      {
        allHeaders.put("sidebar", conversation.getRemoteId());
      }

      allHeaders.put("stream_id", getCallId());
      allHeaders.put("stream_type", getType());

      Log.i(TAG, "End the stream " + streamId + ", ext headers: " + allHeaders);

      // After the call is ended the stream leaves the conversation's stream map and the local
      // participant's windows, so lookups such as getCall no longer find it.
      call.end(allHeaders);

      // Remove from maps as now ended
      conversation.getStreams().remove(getCallId());

      ParticipantImpl participant = (ParticipantImpl) conversation.getPrimaryManager();
      participant.removeStream(streamId);

      // The application hears ENDED here only while the call was STARTED or RESPONDED, and it
      // receives the headers as passed in, which may be null, not the enlarged map.
      if (observer != null && (call.getState() == CallState.STARTED || call.getState() == CallState.RESPONDED))
      {
        // Have an active call so let's notify app
        observer.onMapEvent(CallState2.ENDED, headers);
      }
    }
    else
    {
      Log.w(TAG, "Stream has already ended!");
    }

  }

  @Override
  public Conversation getConversation()
  {
    return conversation;
  }

  @Override
  public void setPauseResume(final MediaDirective update)
  {
    // A track the window's config does not send stays off whatever the directive says: e.g. a
    // window not sending video with an update that is not held still gives pauseVideo true.
    boolean pauseAudio = !info.getMediaConfig().isSendingAudio() || update.isPaused();
    boolean pauseVideo = !info.getMediaConfig().isSendingVideo() || update.isHeld();
    applyUpdate(new MediaDirective(pauseAudio, pauseVideo, update.getMode()));

    // Without a label the change is attributed to the local participant's URI. The pause info
    // records the directive as requested, not the combined one applied to the tracks, before the
    // modify request is sent.
    String label = update.getLabel();
    if (label == null)
    {
      label = getConversation().getPrimaryManager().getTitle();
    }

    info.getPauseInfo().update(update, label);
    ConversationRequests.sendModify(conversation, info);

    if (conversation.getPrimaryManager().getPresence() != null)
    {
      // Notify the presence listener that this stream has changed
      conversation.getPrimaryManager().getPresence().onStringEvent(EventType.stream_changed, streamId);
    }
  }

  @Override
  public void setListener(final CallMarker listener)
  {
    this.mediaListener = listener;
  }

  /**
   * A null listener is ignored and any earlier observer stays in place. Otherwise the call's
   * observer is replaced by one that reports the call's states to the listener and its local and
   * remote media to the stream's CallMarker.
   */
  @Override
  public void setStateListener(final MapListener listener)
  {
    if (listener == null)
    {
      return;
    }

    this.observer = listener;

    // Each new state goes to onCallState before the listener hears it, so diagnostics start and
    // the audit is sent first; the conversion relies on a CallState2 constant named after every
    // call state's value.
    call.setObserver(new Call.CallObserver()
    {
      public void onStateChanged(final CallState newState, final CallCause cause, final Map<String, ?> headers)
      {
        Log.d(TAG, "Recevied call state: " + newState + " for stream " + streamId);
        if (newState == CallState.FAILED)
        {
          Log.e(TAG, "Call has failed, unable to connect");
        }
        onCallState(newState);
        observer.onMapEvent(CallState2.valueOf(newState.getValue()), headers);
      }

      public void onUpdate(final CallUpdateEvent event, final CallConfig config, final CallCause cause, final Map<String, ?> headers)
      {
        Log.d(TAG, "Update " + event + " for stream " + streamId);
      }

      public void onDataTransfer(final DataTransfer transfer)
      {
      }

      public void onMediaState(final CallEvent event, final MediaStream mediaStream)
      {
        Log.i(TAG, "Media stream " + event + " for " + streamId);
        if (mediaListener != null)
        {
          // Call events map to StreamEvent by constant name and are dropped while no CallMarker
          // has been set.
          mediaListener.onStreamAdded(StreamEvent.valueOf(event.name()), mediaStream);
        }
      }

      public void onSignalingError(final ErrorType error, final String... reason)
      {
        Log.e(TAG, "Signaling error " + error + " for stream " + streamId);
      }
    });
  }

  @Override
  public Window2 getWindow()
  {
    return info;
  }

  @Override
  public String getType()
  {
    // Fixed to audio video; setParameters sends it as stream_type and the conversation selects
    // streams of a type by it.
    return "audiovideo";
  }

  @Override
  public void initFactory(final PeerConnectionFactory factory)
  {
    call.initFactory(factory);
  }

  @Override
  public CallState2 getCallState()
  {
    // Mapped by the call state's value, so each call state needs a CallState2 constant of that
    // name.
    return CallState2.valueOf(call.getState().getValue());
  }

  @Override
  public void addStreams(final Map<String, Object> options, final MediaStream... mediaStreams)
  {
    // The media and headers are kept for a later start: ConversationImpl.onIceStart and
    // onIceUpdate read them back through getMediaStreams.
    this.mediaStreams = mediaStreams;
    this.extraHeaders = options;

    //--------------------------------------------------------------------------------------------
    // Without recording rules an enquiry is sent and the stream is queued as pending, otherwise
    // the stream is sent directly.
    //--------------------------------------------------------------------------------------------
    if (conversation.getRecordingRules() == null && !conversation.isActive())
    {
      // A stream whose id already sits in the pending list is not added twice; ids are compared by
      // value, and two null ids count as equal.
      boolean alreadyPending = false;
      Iterator<Call2> iterator = conversation.getPendingStreams().listIterator();
      while (iterator.hasNext())
      {
        StreamImpl pending = (StreamImpl)iterator.next();
        if (pending.getId() == null ? streamId == null : pending.getId().equals(streamId))
        {
          alreadyPending = true;
        }
      }

      if (alreadyPending)
      {
        Log.d(TAG, "Stream already pending, not adding stream to pendingAVStreams");
      }
      else
      {
        conversation.getPendingStreams().add(this);
        Log.d(TAG, "Enquiry recording rules before start conversation, add " + streamId + " to pending streams : ");
      }
      // Queued before the enquiry goes out, so an answer that comes back at once finds the stream.
      ConversationRequests.sendEnquiryIfIdle(conversation);
    }
    else
    {
      // With recording rules known, or a target set through withTarget so that isActive is true,
      // the stream starts at once.
      ConversationRequests.startRecording(this);
      Log.d(TAG, "Have recording rules or isJoining conversation, so send stream "+ streamId  + " directly.");
    }
  }

  public Call getCall()
  {
    return call;
  }

  public Map<String, Object> getExtraHeaders()
  {
    return extraHeaders;
  }

  public MediaStream[] getMediaStreams()
  {
    // Before the call is under way (NONE or STARTED) the streams given to addStreams are returned;
    // later the call's own local streams are.
    if (getCallState() == CallState2.NONE || getCallState() == CallState2.STARTED)
      return mediaStreams;
    return call.getLocalStreams();
  }

  public MapListener getObserver()
  {
    return observer;
  }

  public void setStreamId(String streamId)
  {
    this.streamId = streamId;
  }

  /**
   * The collector starts on the first ESTABLISHED state; at ENDED, FAILED or REJECTED it stops
   * and the final audit (stats, timings, logs) is sent once.
   */
  private void onCallState(final CallState state)
  {
    // The null check keeps one collector per stream even if ESTABLISHED is reported again.
    if (state == CallState.ESTABLISHED && diagnostics == null)
    {
      diagnostics = new DiagnosticsCollector(conversation, call, info, peerListener, remoteTrackType, statsRenderer);
      diagnostics.start2();
    }
    if (state == CallState.ENDED || state == CallState.FAILED || state == CallState.REJECTED)
    {
      if (auditSent)
      {
        Log.d(TAG, "The Audit data has been sent, do not send again");
        return;
      }
      // The flag is set before the message is built, so a later end state for the same stream
      // returns above.
      auditSent = true;
      if (diagnostics != null)
      {
        diagnostics.stop();
      }
      // The audit travels as a MESSAGE frame with the AUDIT action over the call's own session,
      // tagged with the platform and the conversation key.
      Message msg = MessageFactory.create(ControlHeader.MessageType.MESSAGE, Action.AUDIT.getValue(),
          "register", call.getHandler().getSession().getSessionId(), call.getName(), null);
      msg.getHeader().setInitiator(call.getLocalUser());
      msg.getHeader().putCustomHeader("module", "Android");
      msg.getHeader().putCustomHeader("conversation_key", conversation.getKey());
      msg.getPayload().setAuditData(buildAuditJson());
      call.getHandler().getSession().sendMessage(msg);
    }
  }

  /**
   * {conversation-id, streams:[{stream_id, data}], externalData.events (only when at most one
   * stream remains)}; data holds the stats with quality scores, the timings, error and event logs,
   * user, session, candidate and device information and the participants.
   */
  private JSONObject buildAuditJson()
  {
    JSONObject externalData = new JSONObject();
    // Without a collector, that is when the call never reached ESTABLISHED, the audit starts from
    // an empty object and holds only the fields added below.
    JSONObject auditData = diagnostics != null ? diagnostics.getReportProcessor().toJson(true) : new JSONObject();

    Map<TimingMetric, CallTimer> timings = call.getTimings();
    for (TimingMetric timer : timings.keySet())
    {
      // Each timing is stored under its metric name as its duration.
      JsonUtils.putValue(auditData, timer.name(), Long.valueOf(timings.get(timer).getDuration()));
    }
    JSONArray errors = new JSONArray();
    for (LogEntry error : call.getMessageLog())
    {
      errors.put(error.toString());
    }
    JsonUtils.putValue(auditData, "errorLog", errors);
    JSONArray events = new JSONArray();
    for (EventLogEntry event : call.getEventLog())
    {
      events.put(event.toString());
    }
    JsonUtils.putValue(auditData, "eventLog", events);

    JsonUtils.putValue(auditData, "userId", call.getLocalUser());
    JsonUtils.putValue(auditData, "userIp", call.getLocalCandidateIp());
    JsonUtils.putValue(auditData, "remoteIp", call.getRemoteCandidateIp());
    JsonUtils.putValue(auditData, "candidateType", call.getCandidateType());
    JsonUtils.putValue(auditData, "sessionId", call.getHandler().getSession().getSessionId());
    JsonUtils.putValue(auditData, "sessionType", call.getStreamType());

    JSONObject deviceObject = new JSONObject();
    JsonUtils.putValue(deviceObject, "clientType", "Android");
    JsonUtils.putValue(deviceObject, "version", "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
    JsonUtils.putValue(auditData, "deviceInformation", deviceObject);

    JSONArray participants = new JSONArray();
    List<WindowManager2> managers = conversation.getWindowManagers();
    if (managers != null)
    {
      for (WindowManager2 manager : managers)
      {
        participants.put(manager.getTitle());
      }
    }
    JsonUtils.putValue(auditData, "participants", participants);

    JSONObject obj = new JSONObject();
    JsonUtils.putValue(obj, "stream_id", streamId);
    JsonUtils.putValue(obj, "data", auditData);
    JSONArray array = new JSONArray();
    array.put(obj);

    // The client's timestamps are added only when at most one stream is left in the conversation,
    // each as its own one-key object, e.g. entries a=5 and b=9 give [{"a":5},{"b":9}].
    if (conversation.getStreams().size() <= 1 && conversation.getConfig() != null)
    {
      JSONArray events2 = new JSONArray();
      for (Map.Entry<String, Long> entry : conversation.getConfig().getTimeStamps().entrySet())
      {
        JSONObject entryObj = new JSONObject();
        JsonUtils.putValue(entryObj, entry.getKey(), entry.getValue());
        events2.put(entryObj);
      }
      JSONObject eventsObject = new JSONObject();
      JsonUtils.putValue(eventsObject, "events", events2);
      JsonUtils.putValue(externalData, "externalData", eventsObject);
    }
    // The result carries the conversation's call id and the single-entry streams array, with
    // externalData beside them when it was set.
    JsonUtils.putValue(externalData, "conversation-id", conversation.getCallId());
    JsonUtils.putValue(externalData, "streams", array);
    return externalData;
  }
}
