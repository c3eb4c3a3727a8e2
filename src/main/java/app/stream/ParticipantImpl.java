/*
 * Holds one participant's streams in a map keyed by stream id, along with a current stream id,
 * type, options and profile. addStream sets the current stream, and removeStream moves it to
 * another stream when the current one is removed. fromJson rebuilds a participant from a message
 * whose "streams" array holds stream objects or JSON strings, and links each parsed stream back to
 * it. toJson writes the same keys back. A participant built by fromJson has no conversation, so
 * addStream with a null id or null options needs a conversation-backed participant.
 */
package app.stream;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callbacks.TrackListener;
import app.relay.PauseState;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.MediaState;
import app.signaling.SessionState;
import app.signaling.StreamController;
import app.signaling3.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A participant of a conversation, holding one or more streams.
 */
public class ParticipantImpl implements StreamController {
    private static final String TAG = ParticipantImpl.class.getName();

    /**
     * A HashMap, so getCalls and the "head element" chosen in removeStream follow hash iteration
     * order, not insertion order.
     */
    private final Map<String, CallView> streams = new HashMap();
    private final ConversationImpl conversation;
    private String uri;
    private String streamType = "audiovideo";
    private String streamId;
    private MediaState streamOptions;
    private TrackListener listener;
    private CallView.ViewMode size;
    private boolean forceSend;
    private SessionState streamProfile;

    public ParticipantImpl(String uri, ConversationImpl conversation) {
        this.uri = uri;
        this.conversation = conversation;
        // Both directions default to sendrecv until addStream, fromJson or a setter replaces them.
        streamOptions = new MediaState(MediaState.Direction.sendrecv, MediaState.Direction.sendrecv);
    }

    public static ParticipantImpl fromJson(JSONObject message) {
        // A null or key-less message yields null rather than an empty participant.
        if (message == null || message.length() < 1) {
            return null;
        }
        try {
            // Built without a conversation, so getSession returns null for this participant.
            ParticipantImpl trackerImpl = new ParticipantImpl(JsonUtils.getString(message, "uri"), null);
            trackerImpl.setStreamId(JsonUtils.getString(message, "stream_id"));

            trackerImpl.setStreamType(JsonUtils.getString(message, "stream_type"));

            // stream_options is read as a string holding JSON and parsed into a MediaState.
            String streamOptionsValue = JsonUtils.getString(message, "stream_options");
            if(streamOptionsValue != null && !streamOptionsValue.isEmpty()){
                trackerImpl.setStreamOptions(MediaState.fromJson(new JSONObject(streamOptionsValue)));
            }
            String streams = JsonUtils.getString(message, "streams");
            if (streams != null && !streams.isEmpty()) {
                JSONArray array = new JSONArray(streams);
                for (int i = 0; i < array.length(); i++) {
                    // An entry may be a JSONObject or a string containing one. Any other entry
                    // type throws ClassCastException, which the JSONException catch does not
                    // handle.
                    StreamInfoImpl stream = StreamInfoImpl.fromJson(array.get(i) instanceof JSONObject ? (JSONObject) array.get(i) : new JSONObject((String) array.get(i)));
                    stream.setParticipant(trackerImpl);
                    // If two entries share an id, the later one replaces the earlier.
                    trackerImpl.streams.put(stream.getId(), stream);
                }
            }
            // When stream_id names a parsed stream, that stream's media state overrides the
            // top-level stream_options.
            if(trackerImpl.streams.get(trackerImpl.streamId) != null)
                trackerImpl.setStreamOptions(trackerImpl.streams.get(trackerImpl.streamId).getMediaState());

            return trackerImpl;
        }catch (JSONException e){
            Log.e(TAG, "Error happens when parse json, " +e.toString());
        }

        return null;
    }

    @Override
    public CallView getCall(String id) {
        CallView streamInfo = streams.get(id);
        Log.d(TAG, "TRANSFER: ParticipantImpl - getStreamInfo(" + id + ") returning " + streamInfo);
        return streamInfo;
    }

    /**
     * Fills missing arguments with defaults, makes the new stream the current one, and stores it.
     * Reusing an existing id replaces the old entry.
     */
    public StreamInfoImpl addStream(String id, String type, MediaState options, SessionState profile) {
        // Kept so the log shows the caller's type, which may be null, rather than the defaulted
        // one.
        String requestedType = type;

        // Fall back to defaults for missing arguments
        if (type == null)
            type = "audiovideo";

        if (id == null)
            id = conversation.generateStreamId(type);

        if (options == null)
            options = conversation.getMediaState();


        // A default profile is derived from the options. It is upgraded when video is allowed, and
        // its pause state is built from the options.
        if (profile == null) {
            profile = SessionState.createDefault();
            profile.setUpgraded(options.isVideoAllowed());
            profile.setPauseStateValue(PauseState.fromMediaState(options));
        }

        streamId = id;
        streamType = type;
        streamOptions = options;
        streamProfile = profile;
        Log.i(TAG, "Adding streamInfo to participant:" + uri + ", streamId:" + id + ", streamType:" + requestedType + ", options:" + options + ", profile:" + profile);
        StreamInfoImpl streamInfo = new StreamInfoImpl(this, id, type, options, profile);
        streams.put(id, streamInfo);
        return streamInfo;
    }

    @Override
    public TrackListener getListener() {
        return listener;
    }

    public void setSize(CallView.ViewMode size) {
        this.size = size;
    }

    public void setStreamOptions(MediaState streamOptions) {
        this.streamOptions = streamOptions;
    }

    public void setStreamProfile(SessionState streamProfile) {
        this.streamProfile = streamProfile;
    }

    @Override
    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the number of streams left. id must not be null because of the equals call. When the
     * current stream is removed and others remain, the first stream from getCalls becomes current,
     * but streamProfile is left as it was.
     */
    public int removeStream(String id) {
        Log.i(TAG, "TRANSFER: Removing streamInfo from participant:" + uri + ", streamId:" + id);
        streams.remove(id);
        if (id.equals(streamId) && streams.size() > 0) {

            // Move to the head element
            streamId = ((CallView)this.getCalls().get(0)).getId();
            streamType = ((CallView)this.getCalls().get(0)).getType();
            streamOptions = ((CallView)this.getCalls().get(0)).getMediaState();
        }
        return streams.size();
    }

    @Override
    public ConversationSession getSession() {
        return conversation;
    }

    @Override
    public List<CallView> getCalls() {
        // Returns a copy, so changes to the list do not touch the map.
        return new ArrayList<>(streams.values());
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        // Falls back to the first stream's id without storing it, so the returned value may change
        // as streams change.
        if (streamId == null && !streams.isEmpty())
            return ((CallView)getCalls().get(0)).getId();

        return streamId;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public MediaState getStreamOptions() {
        return streamOptions;
    }

    public String getStreamType() {
        return streamType;
    }

    @Override
    public String getName() {
        return uri;
    }

    /**
     * <p>Indicates if the Participant is sending media.</p>
     *
     * @return {@code true} if sending is forced or any of the participant's streams is established.
     */
    public boolean isSending() {
        // For StreamInfoImpl entries, isEstablished returns the recording flag, so this is true
        // when any stream is recording.
        if (forceSend) return true;
        for (CallView callView : streams.values()) {
            if (callView.isEstablished()) return true;
        }
        return false;
    }

    /**
     * Each stored stream is cast to StreamInfoImpl, so the map must only hold that class. fromJson
     * above does not read size or stream_profile back.
     */
    public JSONObject toJson() {

        JSONObject message = new JSONObject();

        JsonUtils.putValue(message, "uri", getName());
        JsonUtils.putValue(message, "stream_id", getStreamId());
        JsonUtils.putValue(message, "stream_type", getStreamType());
        if(getStreamOptions() != null)
            JsonUtils.putValue(message, "stream_options", getStreamOptions().toJson());
        if (size != null)
            JsonUtils.putValue(message, "size", size.name());
        if (streamProfile != null)
            JsonUtils.putValue(message, "stream_profile", streamProfile.toJson());

        // The "streams" key is omitted entirely when there are no streams.
        if (!getCalls().isEmpty()) {
            JSONArray array = new JSONArray();
            for (CallView stream : getCalls()) {
                array.put(((StreamInfoImpl)stream).toJson());
            }
            JsonUtils.putValue(message, "streams", array);
        }
        return message;
    }

}
