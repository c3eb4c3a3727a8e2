package app.conversation;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.live.call.ActiveCall;
import app.live.call.Call2;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.PauseState;
import app.live.call.SessionClient;
import app.live.call.Window2;
import app.live.call.WindowManager2;

import listener.EventMarker;
import listener.StreamEventListener;

import recording.EventType;
import recording.RecordingRules;

import relay.Relay;
import relay.ReliableRelay;

import relay.handler.ChainedHandler;
import relay.handler.MessageHandler2;
import relay.handler.RelayHandler;
import relay.handler.ResponseHandler;
import relay.handler.StreamControlHandler;
import relay.handler.StreamStartHandler;
import relay.handler.StreamStopHandler;

import listener.EventTag;
import app.call.audio.ConversationRequests;
import app.signaling2.Message;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import app.call.Call;
import app.call.CallManager;
import app.call.IceConnectionListener;
import app.signaling3.Task;
import app.signaling3.WebSocketSession;

/**
 * Default implementation of Conversation interface and the object to use for one to one audio,
 * video and screen share conversations.
 *
 * @see Conversation, SessionClient
 */
public class ConversationImpl extends Task implements Conversation
{
  private final static String TAG = ConversationImpl.class.getCanonicalName();

  private String key;
  private String topic;
  private String creator;
  private String callId;
  private String createTime;
  private StreamEventListener listener;
  private RecordingRules recordingRules;
  private SessionClient config;
  private CallManager callPackage;
  private Map<String, String> context = new HashMap<>();
  private String sidebar;
  private MediaType mediaType = MediaType.video;
  /** The media configuration the conversation was created with; null when none was given. */
  private MediaConfig callConfig;
  /**
   * True only after withTarget. setKey leaves it false. isActive returns this flag.
   */
  private boolean keyProvided = false;
  private boolean joining = false;
  private boolean ready = false;

  // Audio video and screen share streams of the conversation, keyed by their stream id.
  private Map<String, Call2> streams = new HashMap<>();

  // In order to support multi-party media we need to be able to reference streams for a given
  // participant via their URI
  private Map<String, WindowManager2> participants;
  /**
   * lastRemovedParticipant is cleared when the same URI is added back.
   */
  private ParticipantImpl lastAddedParticipant;
  private ParticipantImpl lastRemovedParticipant;

  // RELAY messages associated with this conversation
  private Map<String, Relay> relays;
  /**
   * Only ever appended to, unlike streams, which loses ended and replaced ids.
   */
  private List<Call2> allStreams = new ArrayList<>();
  /**
   * Filled by StreamImpl.start while recording rules are still unknown.
   */
  private List<Call2> pendingStreams = new ArrayList<>();

  // Inbound frames of the conversation pass through this chain of handlers.
  private ChainedHandler handlerChain;


  /**
   * Initialises a conversation used for one-to-one voice and video calls and audio and video
   * conferences. Conversations are normally created through {@link ConversationPackage}.
   *
   * @param client the active media service session client
   * @param pack   package associated with the conversation
   * @param key    optional key identifying the other party
   * @see SessionClient, ConversationPackage, WebSocketSession
   */
  public ConversationImpl(SessionClient client, ConversationPackage pack, String key)
  {
    // The package must be set first, because init reads the user name through getSession2.
    super(pack);
    participants = new HashMap<>();
    relays = new HashMap<>();

    //-----------------------------------------------
    // If key is provided, use it.
    //-----------------------------------------------
    if (key != null && !key.isEmpty())
    {
      // A blank key is ignored. setKey marks the key as not provided, unlike withTarget.
      setKey(key);
    }

    // The creator is the session's user name at the time of construction.
    init(client, getSession2().getUserName());
  }


  /**
   * Returns the session of the package associated with object
   *
   * @return the session
   */
  public WebSocketSession getSession2()
  {
    return getHandler().getSession();
  }

  /**
   * Lists all the streams associated with the call, including both the locally initiated streams,
   * audio video and screen share, as well as remote ones.
   *
   * @return streams keyed by stream id
   */
  public Map<String, Call2> getStreams()
  {
    // Returns the live map. StreamImpl.setParameters removes entries from it.
    return streams;
  }

  /**
   * Provides the current list of audio video streams associated with the call. This may include
   * locally and remotely initiated audio video streams.
   *
   * @return list of audio video streams
   */
  public List<Call2> getAudioVideoStreams()
  {
    return getStreamsOfType("audiovideo");
  }

  /**
   * Provides the current list of screen share streams associated with the call. This may include
   * locally and remotely initiated screen share streams.
   *
   * @return list of screen share streams
   */
  public List<ActiveCall> getScreenShareStreams()
  {
    List<ActiveCall> screenShares = new ArrayList<>();
    for (Call2 screen : getStreamsOfType("screenshare"))
    {
      // The cast throws ClassCastException for a screenshare stream that is not an ActiveCall.
      screenShares.add((ActiveCall) screen);
    }

    return screenShares;
  }

  /**
   * Provides the current list of call streams of a given type associated with the call. Value for
   * type can be "audiovideo" or "screenshare"
   *
   * @param type stream type being requested
   * @return list of streams of given type
   */
  private List<Call2> getStreamsOfType(String type)
  {
    // Order follows HashMap iteration, so the first entry is not necessarily the oldest stream.
    List<Call2> streamList = new ArrayList<>();
    for (Call2 active : streams.values())
    {
      if (active.getType().equals(type))
      {
        streamList.add(active);
      }
    }
    return streamList;
  }

  /**
   * Lists the streams waiting to be started.
   *
   * @return list of pending streams
   */
  public List<Call2> getPendingStreams()
  {
    // Returns the live list. StreamImpl.start appends to it.
    return pendingStreams;
  }

  /**
   * Recording rules associated with the conversation
   *
   * @return recording rules, or null if none are known yet
   */
  public RecordingRules getRecordingRules()
  {
    return recordingRules;
  }

  /**
   * Returns the call id associated with the conversation
   *
   * @return call id
   */
  public String getCallId()
  {
    return callId;
  }

  /**
   * Initialises the conversation with the active client session and its creator.
   *
   * @param client the client session
   * @param creator user name of the creator
   */
  private void init(SessionClient client, String creator)
  {
    this.config = client;
    this.creator = creator;
    //------------------------------------------------------------------------------------------
    // Stream and relay ids are suffixed with this creation time.
    //------------------------------------------------------------------------------------------
    createTime = new SimpleDateFormat("HHmmssSSS", Locale.US).format(new Date());
    Log.d(TAG, "Conversation is created, CREATOR is : " + creator + ", create time is :" + createTime);

    //--------------------------------------------
    // Chain the handlers
    //--------------------------------------------
    handlerChain = chainStages(new RelayHandler(), new StreamStartHandler(), new ResponseHandler(), new MessageHandler2(),
        new StreamControlHandler(), new StreamStopHandler());
  }

  /**
   * Adds stream to conversation
   *
   * @param call
   */
  private void addStream(final Call2 call)
  {
    // Keyed by the id at insertion time. A later id change on the stream does not rekey it, which
    // is what replaceStream is for.
    streams.put(call.getCallId(), call);
    allStreams.add(call);
  }

  /**
   * Replaces a stream registered under the given id with the given stream.
   *
   * @param call  stream to add
   * @param oldId id of the stream being replaced
   */
  public void replaceStream(final Call2 call, final String oldId)
  {
    // The old key and its stream are removed first, then the stream is put under its current id.
    allStreams.remove(streams.remove(oldId));
    addStream(call);
  }

  /**
   * Retrieves the manager of the local participant, adding the participant if not yet present.
   *
   * @return local participant's stream manager
   */
  @Override
  public WindowManager2 getPrimaryManager()
  {
    // The local participant is created on first request, keyed by the session user name.
    WindowManager2 manager = getWindowManager(getSession2().getUserName());
    return manager == null ? addParticipant(getSession2().getUserName()) : manager;
  }


  /**
   * Retrieves the managed participant for a given participant URI.
   *
   * @param participantUri URI of participant being managed
   * @return the participant's manager or null
   */
  @Override
  public WindowManager2 getWindowManager(final String participantUri)
  {
    return participants.get(participantUri);
  }

  /**
   * Lists all the window managers associated with the conversation.
   *
   * @return list of window managers
   */
  @Override
  public List<WindowManager2> getWindowManagers()
  {
    // A copy, so changing the list does not affect the participant map.
    return new ArrayList<>(participants.values());
  }

  /**
   * Adds a participant to the session and manages all the media streams associated with them during
   * the call.
   *
   * @param uri URI of the user to be added
   * @return the new participant, or null if the URI is blank
   */
  public ParticipantImpl addParticipant(final String uri)
  {
    // A null or empty URI yields null, so getPrimaryManager returns null for a blank user name.
    if (isBlank(uri)) return null;
    Log.i(TAG, "Adding participant to conversation :" + uri);

    if (lastRemovedParticipant != null && lastRemovedParticipant.getTitle().equals(uri))
    {
      lastRemovedParticipant = null;
      Log.i(TAG, "Reset lastRemovedParticipant as null when add back the same participant !");
    }
    ParticipantImpl participantManager = new ParticipantImpl(uri, this);
    // An existing participant with the same URI is replaced together with its streams.
    participants.put(uri, participantManager);
    return participantManager;
  }

  /**
   * Sets the stored key that represents the identity of the other party in the call.
   *
   * @param key target address
   */
  public void setKey(String key)
  {
    if (!isBlank(key))
    {
      this.key = key;
      // Unlike withTarget, this leaves isActive false.
      this.keyProvided = false;
    }
  }

  /**
   * Check if given string is not valid.
   *
   * @param str
   * @return true if null or empty
   */
  private boolean isBlank(String str)
  {
    return (str == null || str.isEmpty());
  }


  /**
   * Call context, optional, used to associate with a particular conversation and pass additional
   * information along with the call.
   *
   * @param context additional information associated with conversation
   * @return reference to self
   */
  @Override
  public Conversation withHeaders(Map context)
  {
    setContext(context);
    return this;
  }

  /**
   * Set call context with call headers before making a call. Ignored if null or empty.
   *
   * @param headers headers containing additional information relevant to conversation
   * @return reference to self
   */
  public ConversationImpl setContext(Map<String, String> headers)
  {
    // Null or empty headers keep the earlier context. The map is stored as given, not copied.
    if (headers != null && !headers.isEmpty())
    {
      context = headers;
    }
    return this;
  }

  /**
   * Part of builder pattern.
   *
   * @return reference to self
   */
  @Override
  public Conversation withDefaults()
  {
    return this;
  }


  /**
   * Provides the media configuration the conversation was created with, else the one matching the
   * media type of this conversation.
   *
   * @return media configuration
   */
  @Override
  public MediaConfig getCallConfig()
  {
    if (callConfig != null)
    {
      return callConfig;
    }
    // Audio conversations get the second direction inactive. Video conversations get sendrecv for
    // both.
    return MediaType.audio == mediaType ? new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.inactive)
      : new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv);
  }

  /**
   * Used to specify the type of media for the conversation, defaults to video if not set.
   *
   * @param media the type of communication being supported by the conversation
   * @return reference to self
   */
  @Override
  public Conversation withMediaType(MediaType media)
  {
    this.mediaType = media;
    return this;
  }

  /**
   * Used to specify the media configuration that streams created without their own take.
   *
   * @param options direction of media flow, null for the one of the media type
   * @return reference to self
   */
  public Conversation withCallConfig(MediaConfig options)
  {
    this.callConfig = options;
    return this;
  }

  /**
   * Adds participants to the conversation.
   *
   * @param uri     user’s URI identifying the participant to be added
   * @param type    can be null for default audiovideo or screenshare for a share
   * @param options direction of media flow associated with the participant
   * @param profile
   * @return reference to self
   */
  @Override
  public Conversation withParticipant(final String uri, final String type, final MediaConfig options, final PauseState profile)
  {
    // A blank URI changes nothing and fires no event.
    if (isBlank(uri)) return this;

    ParticipantImpl addedParticipant = addParticipant(uri);
    // A null id lets the conversation generate one. A null type means audiovideo.
    LocalStream info = addedParticipant.addStream(null, type, options, profile);

    lastAddedParticipant = addedParticipant;
    lastAddedParticipant.setStreamId(info.getId());
    lastAddedParticipant.setDirection(options);

    if (listener != null)
    {
      listener.onStreamEvent(EventType.stream_added, addedParticipant);
    }

    return this;
  }

  /**
   * Gets the last added participant.
   *
   * @return last added participant
   */
  public ParticipantImpl getLastAddedParticipant()
  {
    return lastAddedParticipant;
  }

  /**
   * Gets the topic if specified
   *
   * @return topic of a conversation
   */
  public String getTopic()
  {
    return topic;
  }

  /***
   * Returns if the conversation is joining.
   *
   * @return joining flag
   */
  public boolean isJoining()
  {
    return joining;
  }

  /***
   * Returns if the conversation is ready.
   *
   * @return ready flag
   */
  public boolean isReady()
  {
    return ready;
  }

  /**
   * Used to specify the subject of the conversation or the "topic" that can be used to differentiate
   * one conversation from another, this may be an incremental ID or a subject.
   *
   * @param topic identifier for the conversation
   * @return reference to self
   */
  @Override
  public Conversation withSubject(String topic)
  {
    if (!isBlank(topic))
    {
      // Just in case spaces are used
      topic = topic.replaceAll(" ", "_");
      this.topic = topic.contains("@") ? topic : topic + "@conversation.topic";
    }
    return this;
  }

  /**
   * Used to specify the key associated with the other party in a two-party conversation.
   *
   * @param key address of the recipient in given address space
   * @return reference to self
   */
  @Override
  public Conversation withTarget(String key)
  {
    if (!isBlank(key))
    {
      this.key = key;
      this.keyProvided = true;
    }
    return this;
  }

  /**
   * Sets the listener for stream events of the participants in this conversation.
   *
   * @param callback the callback for stream events.
   */
  @Override
  public void setListener(final StreamEventListener callback)
  {
    this.listener = callback;
  }

  /**
   * Accepts a track listener; not used by this conversation.
   *
   * @param listener the track listener.
   */
  public void setTrackListener(EventMarker listener)
  {
  }

  /**
   * Returns the user name of the creator of the conversation.
   *
   * @return creator's user name
   */
  @Override
  public String getLocalId()
  {
    return creator;
  }

  /**
   * Returns the sidebar associated with the conversation.
   *
   * @return sidebar value or null
   */
  @Override
  public String getRemoteId()
  {
    return sidebar;
  }

  /**
   * Returns the key identifying the other party.
   *
   * @return key
   */
  @Override
  public String getKey()
  {
    return key;
  }

  /**
   * Returns whether the key was provided as target.
   *
   * @return true if the key was set as target
   */
  @Override
  public boolean isActive()
  {
    return keyProvided;
  }

  /**
   * Returns context data associated with a call or conversation.
   *
   * @return map containing values describing context of conversation.
   */
  @Override
  public Map<String, String> getContext()
  {
    return context;
  }

  /**
   * Returns readable name from the topic set on the conversation.
   *
   * @return display name associated with the subject of the conversation.
   */
  public String getTopicDisplayName()
  {
    return topic == null ? null : topic.substring(0, topic.indexOf("@")).replaceAll("_", " ");
  }

  /**
   * Returns the given stream Id or, if none is given, the Id of the default stream.
   *
   * @param incomingStreamId stream Id, may be null
   * @return stream Id
   */
  public String defaultStreamId(final String incomingStreamId)
  {
    // Without a stream id, fall back to the first audio video stream, else the first screen share
    String streamId = incomingStreamId;
    // With no streams this throws IllegalStateException, which sendMessage catches. With several
    // streams, "first" is in HashMap order.
    if (streamId == null)
    {
      Call2 stream;
      if (getAudioVideoStreams().size() > 0)
      {
        stream = getAudioVideoStreams().get(0);
      }
      else
      {
        if (getScreenShareStreams().size() <= 0)
        {
          throw new IllegalStateException("Both audio video stream and screen share stream do not exist.");
        }
        stream = getScreenShareStreams().get(0);
      }
      streamId = stream.getCallId();
    }
    return streamId;
  }

  /**
   * Creates a stream of the given type with its call and registers it with the local participant.
   *
   * @param type     "audiovideo" or "screenshare"
   * @param streamId stream id, generated if null
   * @param options  media direction, conversation default if null
   * @param profile
   * @return new stream
   */
  private Call2 createStream(final String type, final String streamId, final MediaConfig options, final PauseState profile)
  {
    Log.d(TAG, "TRANSFER: ConversationImpl.createStream: type=" + type);
    String id = streamId == null ? newStreamId(type) : streamId;
    MediaConfig mediaConfig = options == null ? getCallConfig() : options;

    // The call package must have been set beforehand. ConversationPackage.createConversation sets
    // it before the conversation is returned.
    Call call = callPackage.createCall(creator, null, getName());
    // Matched by enum name. valueOf throws if the two enums do not share the name.
    call.setMode(Call.CallMode.valueOf(config.getVolumeLevel().name()));
    call.setStreamId(id);

    // Registered with the local participant under the same id. The resulting LocalStream becomes
    // the stream's window.
    LocalStream info = ((ParticipantImpl) getPrimaryManager()).addStream(id, type, mediaConfig, profile);
    StreamImpl stream;
    if ("screenshare".equals(type))
    {
      stream = new ScreenShareStream(this, mediaConfig, call, id, info);
    }
    else
    {
      stream = new StreamImpl(this, mediaConfig, call, id, info);
    }
    // The ICE observer is attached before the stream becomes visible in streams.
    stream.getCall().setManager(new StreamIceObserver(stream));
    addStream(stream);
    return stream;
  }

  /**
   * Creates an audio video stream.
   *
   * @param streamId existing or new streams id
   * @param mediaDir direction in which active stream will be created
   * @param profile
   * @return new active stream
   */
  @Override
  public Call2 joinCall(String streamId, MediaConfig mediaDir, PauseState profile)
  {
    return createStream("audiovideo", streamId, mediaDir, profile);
  }

  /**
   * Creates a screen share stream.
   *
   * @param streamId          existing or new streams id
   * @param options           direction in which screen share stream will be created
   * @param pauseResumeStates
   * @return new screen share stream
   */
  @Override
  public ActiveCall startCall(String streamId, MediaConfig options, PauseState pauseResumeStates)
  {
    // Without options, a screen share has its first direction inactive and its second sendonly.
    MediaConfig cfgToUse = options != null ? options : new MediaConfig(MediaConfig.Direction.inactive, MediaConfig.Direction.sendonly);
    ActiveCall screenShare = (ActiveCall) createStream("screenshare", streamId, cfgToUse, pauseResumeStates);
    return screenShare;
  }

  /**
   * Returns the audio video stream for the provided Id or the default stream
   *
   * @param streamId existing streams id
   * @return existing active stream
   */
  @Override
  public Call2 getCall(String streamId)
  {
    // Returns null when no id is given and no stream of the type exists. A given id is looked up
    // as is, without checking its type.
    return streams.get(resolveStreamId("audiovideo", streamId));
  }

  /**
   * Returns the screen share stream for the provided Id or the default stream
   *
   * @param streamId existing streams id
   * @return existing active stream
   */
  public ActiveCall getScreenShare(String streamId)
  {
    return (ActiveCall) streams.get(resolveStreamId("screenshare", streamId));
  }

  /**
   * A null id resolves to the first stream of the type that is not ENDED, ERROR or FAILED, else to
   * the first of the type, else to null.
   */
  private String resolveStreamId(String type, String streamId)
  {
    if (streamId == null)
    {
      // Find one we have of the respective type
      List<Call2> typeStreams = getStreamsOfType(type);
      if (!typeStreams.isEmpty())
      {
        // Prefer one that is still running
        for (Call2 call2 : typeStreams)
        {
          if (call2.getCallState() != Call2.CallState2.ENDED && call2.getCallState() != Call2.CallState2.ERROR && call2.getCallState() != Call2.CallState2.FAILED)
          {
            return call2.getCallId();
          }
        }

        // else get the first one
        streamId = typeStreams.get(0).getCallId();
      }
    }
    return streamId;
  }


  /**
   * Returns the session client the conversation was created with
   *
   * @return session client
   */
  public SessionClient getConfig()
  {
    return config;
  }

  /**
   * Ends all streams of the conversation and removes the conversation from the client session.
   *
   * @param headers headers passed to each ending stream
   */
  @Override
  public void addProperties(final Map<String, Object> headers)
  {
    if (!streams.isEmpty())
    {
      Log.i(TAG, "Begin to remove all participants " + streams);
      // Iterate over a new list to prevent any concurrent modification issues.
      List<Call2> toColose = new ArrayList<>();
      for (Call2 call1 : streams.values())
      {
        toColose.add(call1);
        Log.i(TAG, "Added stream to shutdown map: " + call1.getCallId());
      }

      for (Call2 call2 : toColose)
      {
        Log.i(TAG, "Ending stream : id=" + call2.getCallId() + ", type=" + call2.getType());
        // Streams that have already ended only log a warning and stay in the map.
        call2.setParameters(headers);

      }
    }

    // The sub-session is removed even when there were no streams.
    getHandler().getSession().removeSubSession(this.getName());
  }

  /**
   * Provides the type of media being supported by the conversation, which may be audio or video.
   *
   * @return the type of media associated with the conversation
   */
  public MediaType getMediaType()
  {
    return mediaType;
  }

  private ChainedHandler chainStages(ChainedHandler... chain)
  {
    // Links each stage to the next. An empty chain throws at chain[0].
    for (int i = 0; i < chain.length - 1; i++)
    {
      chain[i].setNext(chain[i + 1]);
    }
    return chain[0]; // start of the list
  }

  /**
   * Sets the call package used for creating call streams in the conversation
   */
  protected void setCallPackage(final CallManager callPackage)
  {
    this.callPackage = callPackage;
  }

  //------------- Core RELAY support ---------------------------------------------- -

  /**
   * Creates a RELAY message associated with the conversation and registers it by its id.
   *
   * @param command      stream id passed to the relay
   * @param prevParams   destination passed to the relay
   * @param relayMessage relay id, generated if null
   * @return relay object which can be sent
   */
  @Override
  public Relay createMessage(final String command, final String prevParams, final String relayMessage)
  {
    String trackingId = relayMessage;
    if (trackingId == null)
    {
      trackingId = nextRelayId();
    }

    ReliableRelay relayMessage1 = new ReliableRelay(this, command, prevParams, trackingId);
    Log.i(TAG, "Relay created: " + relayMessage1 + ", id: " + trackingId);
    // A relay with the same id is replaced.
    relays.put(trackingId, relayMessage1);
    return relayMessage1;
  }

  /**
   * Creates a relay message object on the conversation
   *
   * @param command
   * @param prevParams
   * @param messageId relay id, generated if null
   * @return relay object
   */
  public Relay createRelay(final String command, final List<Window2> prevParams, final String messageId)
  {
    String trackingId = messageId;
    if (trackingId == null)
    {
      trackingId = nextRelayId();
    }

    ReliableRelay relayMessage1 = new ReliableRelay(this, command, prevParams, trackingId);
    Log.i(TAG, "Relay created: " + relayMessage1 + ", id: " + trackingId);
    relays.put(trackingId, relayMessage1);
    return relayMessage1;
  }


  /**
   * Creates the next relay identifier to be used
   */
  private String nextRelayId()
  {
    final int relays = this.relays.size();
    Log.d(TAG, "Found " + relays + " Relays");
    // For example, with two relays and createTime "140509123", the id is "r3-140509123". Relays
    // are only ever added here, so the count only grows.
    String id = "r" + (relays + 1) + "-" + createTime;
    return id;
  }

  /**
   * Returns a new stream id for a stream of the given type
   *
   * @param transport stream type
   * @return new stream id
   */
  String newStreamId(final String transport)
  {
    String streamId;
    if ("screenshare".equals(transport))
    {
      // Counts current streams of the type before the new one is added. The first screen share is
      // "scr1-" followed by createTime.
      int n = getScreenShareStreams().size() + 1;
      while (streams.containsKey("scr" + n + "-" + createTime)) n++;
      streamId = "scr" + n + "-" + createTime;
    }
    else
    {
      // For example, with no audio video streams and createTime "140509123", the id is
      // "av1-140509123".
      int n = getAudioVideoStreams().size() + 1;
      while (streams.containsKey("av" + n + "-" + createTime)) n++;
      streamId = "av" + n + "-" + createTime;
    }
    return streamId;
  }

  /**
   * Returns the RELAY message or null if not found.
   *
   * @param relayId internal reference to relay
   * @return relay or null
   */
  @Override
  public Relay getMessageById(final String relayId)
  {
    return relays.get(relayId);
  }

  /**
   * Finds a message by providing a destination, falling back to any known message.
   *
   * @param destination
   * @return relay or null if there are none
   */
  @Override
  public Relay findMessage(final String destination)
  {

    Relay message = null;
    for (Relay relay : relays.values())
    {
      if (relay.getTarget().equals(destination))
      {
        message = relay;
        break;
      }
    }

    // With no match, falls back to any relay in HashMap order.
    if (message == null && !relays.isEmpty())
    {
      message = relays.values().iterator().next();
    }
    return message;
  }

  /**
   * Sends a relay message associated with a send command
   *
   * @param streamId
   * @param destination
   * @param parameters
   * @param relayMessage
   */
  @Override
  public void sendMessage(String streamId, final String destination, final String parameters, final List<Map<?, ?>> relayMessage)
  {
    try
    {
      // The stream id is resolved first, so with no streams nothing is created or registered.
      this.createMessage(defaultStreamId(streamId), destination, null).createMessage(null).addParam(parameters, relayMessage).send();
    }
    catch (IllegalStateException ise)
    {
      Log.w(TAG, "Ignoring relay command(" + parameters + ") because call has probably ended.", ise);
    }
  }

  private class StreamIceObserver implements IceConnectionListener
  {
    /**
     * Keeps no reference to the stream.
     */
    StreamIceObserver(StreamImpl call1)
    {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state)
    {
      Log.d(TAG, "ICE connection state: " + state);
    }
  }

  /**
   * Removes a participant, keeping it as the last removed one.
   *
   * @param uri URI of the participant
   * @return the removed participant or null
   */
  public ParticipantImpl removeParticipant(final String uri)
  {
    ParticipantImpl removed = (ParticipantImpl) participants.remove(uri);
    if (removed != null)
    {
      lastRemovedParticipant = removed;
    }
    return removed;
  }

  public ParticipantImpl getLastRemovedParticipant()
  {
    return lastRemovedParticipant;
  }

  public void setSidebar(String sidebar)
  {
    this.sidebar = sidebar;
  }

  /**
   * The listener of the package this conversation belongs to, told of relay commands, text, data
   * and recording changes.
   */
  private app.callbacks.StatsReportListener statsListener;

  /**
   * Gets each raw stats report of this conversation's streams before the collector processes it.
   */
  public app.callbacks.StatsReportListener getStatsListener()
  {
    return statsListener;
  }

  public void setStatsListener(app.callbacks.StatsReportListener listener)
  {
    this.statsListener = listener;
  }

  public EventTag getListener()
  {
    return ((ConversationPackage) getHandler()).getEventListener();
  }

  public StreamEventListener getStreamListener()
  {
    return listener;
  }

  @Override
  protected void onResponse(Message message)
  {
    handlerChain.handle(this, message);
  }

  @Override
  protected void loadState(JSONObject json)
  {
  }

  /**
   * Disposes the conversation: every stream still running is ended and the streams and relays are
   * dropped.
   */
  @Override
  protected void onStart()
  {
    for (Call2 stream : new ArrayList<>(streams.values()))
    {
      stream.setParameters(null);
    }
    streams.clear();
    pendingStreams.clear();
    relays.clear();
  }

  /**
   * ICE servers have arrived: streams whose start waited for them start now.
   */
  @Override
  protected void onIceStart()
  {
    for (Call2 stream : new ArrayList<>(streams.values()))
    {
      if (stream.getCallState() == Call2.CallState2.NONE && !pendingStreams.contains(stream)
          && ((StreamImpl) stream).getMediaStreams() != null)
      {
        ConversationRequests.startRecording((StreamImpl) stream);
      }
    }
  }

  /**
   * The ICE servers changed: every stream offers again.
   */
  @Override
  protected void onIceUpdate()
  {
    for (Call2 stream : new ArrayList<>(streams.values()))
    {
      StreamImpl impl = (StreamImpl) stream;
      impl.getCall().update(impl.getMediaConfig().getCallConfig(), null, impl.getMediaStreams());
    }
  }

  /**
   * Logs the session state, the streams and the participants of the conversation.
   */
  @Override
  public void close()
  {
    Log.d(TAG, "TRANSFER: =======================================================================");
    Log.d(TAG, "TRANSFER: Session state: " + getSession2().getState());
    Log.d(TAG, "TRANSFER: =======================================================================");
    Log.d(TAG, "TRANSFER: Streams");
    for (Call2 conv : streams.values())
    {
      Log.d(TAG, "TRANSFER:   " + conv.getCallId() + " [" + conv.getType() + "} - " + conv.getCallState());
    }
    Log.d(TAG, "TRANSFER: =======================================================================");
    Log.d(TAG, "TRANSFER: Participants");
    for (WindowManager2 participant : participants.values())
    {
      Log.d(TAG, "TRANSFER:   " + participant.getTitle());

      for (Window2 window : participant.getWindows())
      {
        Log.d(TAG, "TRANSFER:   - " + window.getId() + " [" + window.getType() + "} - " + window.getMediaConfig());
      }
    }
    Log.d(TAG, "TRANSFER: =======================================================================");
  }
}
