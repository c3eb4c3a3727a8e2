/*
 * Holds one conversation participant's stream windows, keyed by stream id, plus a current stream
 * (id, type, direction, pause profile) that toJson reports. ConversationImpl's createStream and
 * withParticipant call addStream, which fills a missing id, options and profile from the
 * conversation and makes the new stream current. StreamImpl.setParameters calls removeStream when
 * a stream ends, which moves the current role to a remaining window.
 */
package app.conversation;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.PauseState;
import app.live.call.Window2;
import app.live.call.WindowManager2;

import listener.StringEventListener;

import recording.MediaDirective;

import app.signaling3.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default manager responsible for controlling the streams associated with a participant.
 *
 * @see WindowManager2
 */
public class ParticipantImpl implements WindowManager2
{
  private static final String TAG = ParticipantImpl.class.getName();

  private final ConversationImpl conversation;
  private String participantId;
  private String streamId;
  private String streamType = "audiovideo";
  private MediaConfig direction = new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv);
  private PauseState profile;
  private Window2.WindowMode resolution;
  private StringEventListener listener;

  /**
   * Holds only LocalStream objects, since addStream is the only method that puts into it; toJson
   * relies on this when it casts each window.
   */
  private final Map<String, Window2> streams = new HashMap<>();

  public ParticipantImpl(final String uri, final ConversationImpl manager)
  {
    this.participantId = uri;
    this.conversation = manager;
  }

  /**
   * Registers the listener for presence events of this participant.
   *
   * @param listener presence events
   */
  @Override
  public void setPresence(final StringEventListener listener)
  {
    this.listener = listener;
  }

  @Override
  public Window2 getWindow(String streamId)
  {
    Window2 info = streams.get(streamId);
    Log.d(TAG, "TRANSFER: ParticipantImpl - getStreamInfo(" + streamId + ") returning " + info);
    return info;
  }

  @Override
  public StringEventListener getPresence()
  {
    return listener;
  }

  @Override
  public Conversation getConversation()
  {
    return conversation;
  }

  @Override
  public List<Window2> getWindows()
  {
    return new ArrayList<>(streams.values());
  }

  @Override
  public String getTitle()
  {
    return participantId;
  }



  public String getStreamId()
  {
    // With no current id set, the first window is used; which one that is follows HashMap order
    // and is not defined.
    if (streamId == null && !streams.isEmpty()) return this.getWindows().get(0).getId();
    return streamId;
  }

  public MediaConfig getDirection()
  {
    return direction;
  }

  public String getStreamType()
  {
    return streamType;
  }

  public LocalStream addStream(String id, String type, MediaConfig options, PauseState profile)
  {
    // Allow defaults to be applied based upon the conversation
    String typeToUse = type == null ? "audiovideo" : type;
    // A generated id comes from the conversation, which numbers it from the conversation's count
    // of streams of that type and skips ids already in its stream map, e.g. with one audio video
    // stream it tries "av2-" plus the creation time.
    id = id == null ? conversation.newStreamId(typeToUse) : id;
    options = options == null ? conversation.getCallConfig() : options;

    // Always need a profile
    if (profile == null)
    {
      // The default profile is upgraded only when the options send video, and its pause and resume
      // state is derived from the same options, so an audio-only config gives a profile that is
      // not upgraded.
      PauseState pauseState = PauseState.createDefault();
      pauseState.setUpgraded(options.isSendingVideo());
      pauseState.setPauseResume(MediaDirective.fromState(options));
      profile = pauseState;
    }

    // Each added stream becomes the current one, replacing the values of any earlier call; a
    // window already stored under the same id is overwritten.
    streamId = id;
    streamType = typeToUse;
    direction = options;
    this.profile = profile;
    Log.i(TAG, "Adding streamInfo to participant:" + participantId + ", streamId:" + id + ", streamType:" + type + ", options:" + options + ", profile:" + profile);
    LocalStream info = new LocalStream(this, id, typeToUse, options, profile);
    streams.put(id, info);
    return info;
  }

  public int removeStream(String streamId)
  {
    Log.i(TAG, "TRANSFER: Removing streamInfo from participant:" + participantId + ", streamId:" + streamId);
    streams.remove(streamId);
    // The streamId argument must not be null, since equals is called on it. When the current
    // stream is removed and others remain, the current fields switch to whichever window the map
    // yields first; when none remain they keep the removed stream's values.
    if (streamId.equals(this.streamId) && streams.size() > 0)
    {
      this.streamId = this.getWindows().get(0).getId();
      this.streamType = this.getWindows().get(0).getType();
      this.direction = this.getWindows().get(0).getMediaConfig();
    }
    return streams.size();
  }

  public void setResolution(final Window2.WindowMode resolution)
  {
    this.resolution = resolution;
  }

  public void setStreamId(String streamId)
  {
    this.streamId = streamId;
  }

  public void setDirection(MediaConfig direction)
  {
    this.direction = direction;
  }

  public void setProfile(PauseState profile)
  {
    this.profile = profile;
  }

  public void setStreamType(String streamType)
  {
    this.streamType = streamType;
  }

  public JSONObject toJson()
  {
    JSONObject participant = new JSONObject();
    JsonUtils.putValue(participant, "uri", getTitle());
    JsonUtils.putValue(participant, "stream_id", getStreamId());
    JsonUtils.putValue(participant, "stream_type", getStreamType());
    if (this.getDirection() != null)
    {
      JsonUtils.putValue(participant, "stream_options", this.getDirection().toJson());
    }
    if (resolution != null)
    {
      JsonUtils.putValue(participant, "size", resolution.name());
    }
    if (profile != null)
    {
      JsonUtils.putValue(participant, "stream_profile", profile.toJson());
    }
    // The "streams" key is written only when at least one window exists, each entry being that
    // window's own JSON.
    if (!this.getWindows().isEmpty())
    {
      JSONArray streams = new JSONArray();
      for (Window2 info : this.getWindows())
      {
        streams.put(((LocalStream)info).toJson());
      }
      JsonUtils.putValue(participant, "streams", streams);
    }
    return participant;
  }
}
