/*
 * Models one stream of a participant: its id, type, media options, view mode, recording flag and
 * session profile. Control actions (pause/resume, annotate start and stop, unfreeze, video
 * annotate stop) become named requests on the session relay for this stream id, and a relay is
 * created holding only this stream when none exists. setLayout instead sends a video_layout
 * instruction frame through the session config. setMediaState, and setPauseState on the incoming
 * side, act on the session's local MediaCall. Most methods need a participant whose session is a
 * ConversationImpl, so streams parsed with only a uri need setParticipant first.
 */
package app.stream;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.call.audio.FrameHelper;
import app.diagnostics.DiagnosticsThresholds;
import app.relay.Instruction;
import app.relay.PauseState;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.signaling.SessionState;
import app.signaling.StreamController;
import app.signaling2.Message;
import app.signaling3.JsonUtils;
import l.a.a.relay.PayloadBuilder;
import l.a.a.relay.Relay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stream of a participant, exposed as a {@link CallView}.
 */
public class StreamInfoImpl implements CallView{
    private static final String TAG = StreamInfoImpl.class.getName();

    private ParticipantImpl participant;
    private  String streamId;
    private  String streamType = "audiovideo";
    /**
     * Set once setMediaState stores a state. After that, applyOptions no longer overwrites the
     * options.
     */
    private  boolean optionsSet = false;
    private MediaState streamOptions;
    private  ViewMode size = ViewMode.minimize;
    private  boolean frozen = false;
    private boolean recording;
    private DiagnosticsThresholds mediaStats;
    private SessionState profile;

    /**
     * participant may be null; it is cast to ParticipantImpl. A null sessionState gets a default
     * profile.
     */
    public StreamInfoImpl(StreamController participant, String streamId, String streamType, MediaState streamOptions, SessionState sessionState) {
        super();
        this.participant = (ParticipantImpl) participant;
        this.streamId = streamId;
        this.streamType = streamType;
        applyOptions(streamOptions);
        if (sessionState == null) {
            this.profile = SessionState.createDefault();
        } else {
            this.profile = sessionState;
        }
    }

    public static StreamInfoImpl fromJson(JSONObject message) {
        if (message == null || message.length() < 1) {
            return null;
        }
        try {
            // Used when stream_options is missing or empty.
            MediaState streamOptions = CallView.INITIAL_STATE;
            // A participant is built only from a uri and has no conversation attached.
            ParticipantImpl participant = isNonEmpty(JsonUtils.getString(message, "uri")) ? new ParticipantImpl(JsonUtils.getString(message, "uri"),null) : null;
            String streamId = (isNonEmpty(JsonUtils.getString(message, "stream_id"))) ? JsonUtils.getString(message, "stream_id") : null;
            String streamType = isNonEmpty(JsonUtils.getString(message, "stream_type"))? JsonUtils.getString(message, "stream_type") : "audiovideo";
            streamOptions = isNonEmpty(JsonUtils.getString(message, "stream_options"))? MediaState.fromJson(new JSONObject(JsonUtils.getString(message, "stream_options"))) : streamOptions;
            SessionState profile = isNonEmpty(JsonUtils.getString(message, "stream_profile"))? SessionState.fromJson(new JSONObject(JsonUtils.getString(message, "stream_profile"))) : null;
            StreamInfoImpl streamInfo =  new StreamInfoImpl(participant, streamId, streamType, streamOptions, profile);
            if (isNonEmpty(JsonUtils.getString(message, "size"))) {
                // An unknown size name makes valueOf throw IllegalArgumentException, which the
                // JSONException catch does not handle.
                streamInfo.setSize(ViewMode.valueOf(JsonUtils.getString(message, "size")));
            }
            // This flag is what isEstablished reports.
            streamInfo.setRecording(JsonUtils.getBoolean(message, "recording_status"));
            return streamInfo;
        }catch (JSONException e){
            Log.e(TAG, "Error happens when parse json, " +e.toString());
        }
        return null;
    }

    private static boolean isNonEmpty(String value) {
        if (value == null || value.isEmpty()) return false;
        return true;
    }

    @Override
    public MediaState getMediaState(){
        return streamOptions;
    }

    public void setParticipant(StreamController participant) {
        this.participant = (ParticipantImpl) participant;
    }

    public void setSize(ViewMode size) {
        this.size = size;
    }


    @Override
    public void setLayout(ViewMode viewMode, MediaCall source) {
        setSize(viewMode);
        // If no source call is given, fall back to the one the session finds
        if (source == null) {
            source = participant.getSession().findCall(null);
        }

        Message frame = FrameHelper.createConversationFrame(getController().getSession());
        Instruction instruction = new Instruction();
        instruction.setInstructionName(Instruction.InstructionType.video_layout);

        ParticipantImpl newParticipant = new ParticipantImpl(participant.getName(), null);
        newParticipant.setStreamId(streamId);
        newParticipant.setStreamType(streamType);
        newParticipant.setSize(viewMode);
        newParticipant.setStreamOptions(null);
        instruction.addParticipant(newParticipant);


        FrameHelper.setInstructions(frame, Arrays.asList(instruction));
        FrameHelper.setStreamId(frame, source.getId());
        FrameHelper.setStreamType(frame, source.getType());
        ((ConversationImpl)getController().getSession()).getSessionConfig().send(frame);
    }

    @Override
    public void setMediaState(MediaState state) {
        // if the current call is put on hold, block the upgrade/downgrade.
        if (profile != null && profile.getPauseState() != null && canPause() && canResume()) {
            if (profile != null && profile.getPauseState() != null && PauseState.PauseReason.pause_resume == profile.getPauseState().getPauseReason()) {
                Log.w(TAG, "Cannot do update when stream is paused!");
                return;
            }

        }
        // A null state is ignored, so streamOptions is never set to null here.
        if(state == null) return;
        optionsSet = true;

        streamOptions = state;

        final ConversationImpl session = (ConversationImpl) participant.getSession();
        // For streams of any controller other than the default one, the state is stored but not
        // pushed to a MediaCall.
        if (!getController().getName().equals(session.getDefaultController().getName())) {
            return;
        }
        // For example, with audio enabled and video not allowed, this gives audio not paused and
        // video paused, with reason upgrade_downgrade.
        PauseState pauseState = new PauseState(!state.isAudioEnabled(), !state.isVideoAllowed(), PauseState.PauseReason.upgrade_downgrade);

        MediaCall stream;
        // Only the "screenshare" type uses the screen-share lookup. Every other type uses the
        // audio-video lookup.
        if ("screenshare".equals(streamType)) {
            stream = session.getScreenShareStream(streamId);
        } else {
            stream = session.getAudioVideoStream(streamId);
        }
        // Only applied when the session holds a stream for this id and type.
        if (stream != null) {
            stream.setPauseState(pauseState);
        }
    }

    public void setProfile(SessionState sessionState){
        profile = sessionState;
    }

    @Override
    public void setPauseState(PauseState pauseState) {
        ConversationImpl session = (ConversationImpl)participant.getSession();

        if (isIncoming()) {
            MediaCall stream = null;
            if ("screenshare".equals(streamType)) {
                stream = session.getScreenShareStream(streamId);
            } else {
                stream = session.getAudioVideoStream(streamId);
            }
            if (stream != null) {
                stream.setPauseState(pauseState);
            }
        } else {
            // The relay is looked up by stream id. If there is none, one is created for a list
            // holding only this stream.
            Relay relay = session.getMessage(streamId);
            if (relay == null) {
                List<CallView> streams = new ArrayList<>();
                streams.add(this);
                relay = session.createRelay(streamId, streams, null);
            }

            PayloadBuilder builder = PayloadBuilder.create();
            builder.put("audio", pauseState.getAudioState());
            builder.put("video", pauseState.getVideoState());
            builder.put("reason", PauseState.PauseReason.pause_resume.name());
            List params = builder.asList();
            relay.createRequest(Instruction.InstructionType.pause_resume_stream.name(), params);
        }

    }

    @Override
    public void setActive(boolean active) {
        ConversationImpl session = (ConversationImpl)participant.getSession();
        Relay relay = session.getMessage(streamId);
        if (relay == null) {
            List<CallView> streams = new ArrayList<>();
            streams.add(this);
            relay = session.createRelay(streamId, streams, null);
        }
        List params = PayloadBuilder.create().asList();
        Instruction.InstructionType type = active ? Instruction.InstructionType.annotate_start : Instruction.InstructionType.annotate_stop;
        relay.createRequest(type.name(), params);
    }

    @Override
    public void start() {
        ConversationImpl session = (ConversationImpl)participant.getSession();
        Relay relay = session.getMessage(streamId);
        if (relay == null) {
            List<CallView> streams = new ArrayList<>();
            streams.add(this);
            relay = session.createRelay(streamId, streams, null);
        }
        List params = PayloadBuilder.create().asList();
        relay.createRequest(Instruction.InstructionType.unfreeze_customer_stream.name(), params);
    }

    /**
     * Called by the constructor, while optionsSet is still false. A null value falls back to the
     * session's media state when a participant and session exist, otherwise to sendrecv in both
     * directions, so streamOptions ends up non-null.
     */
    public void applyOptions(MediaState streamOptions) {
        // Keep user value
       if(optionsSet) return;

       if(streamOptions == null ){
           if(participant != null && participant.getSession() != null){
               streamOptions = participant.getSession().getMediaState();
           }
       }
        this.streamOptions = streamOptions != null? streamOptions : new MediaState(MediaState.Direction.sendrecv, MediaState.Direction.sendrecv);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }


    @Override
    public boolean isIncoming() {
        ConversationSession session = participant.getSession();
        final ConversationImpl session1 = (ConversationImpl) session;
        // True when this stream's participant has the same name as the session's default
        // controller. setPauseState uses this to choose between the local and relay paths.
        return participant.getName().equals(session1.getDefaultController().getName());
    }

    @Override
    public StreamController getController() {
        return participant;
    }

    @Override
    public SessionState getSessionState() {
        return profile;
    }

    /**
     * Returns the recording status of this stream.
     */
    @Override
    public boolean isEstablished() {
        // The value is the recording_status read in fromJson or set through setRecording.
        return recording;
    }

    @Override
    public void end() {
        final ConversationImpl session = (ConversationImpl) participant.getSession();
        Relay relay = session.getMessage(streamId);
        if (relay == null) {
            List<CallView> streams = new ArrayList<>();
            streams.add(this);
            relay = session.createRelay(streamId, streams, null);
        }
        List params = PayloadBuilder.create().asList();
        relay.createRequest(Instruction.InstructionType.video_annotate_stop.name(), params);
    }

    @Override
    public String getId() {
        return streamId;
    }

    @Override
    public String getType() {
        return streamType;
    }

    @Override
    public ViewMode getViewMode() {
        return size;
    }

    @Override
    public DiagnosticsThresholds getStatistics() {
        // Created on first request and reused after that.
        if (mediaStats == null) {
            mediaStats = new DiagnosticsThresholds(this);
        }
        return mediaStats;
    }


    public boolean isFrozen() {
        return frozen;
    }

    public boolean canPause(){
        // Needs a profile whose pause state is set. It returns whether audio is paused.
        return profile.getPauseState().isAudioPaused();
    }

    public boolean canResume(){
        // Needs a profile whose pause state is set. It returns whether video is paused.
        return profile.getPauseState().isVideoPaused();
    }

    /**
     * Writes only id, type, options and the optional profile. Size, recording status and uri are
     * left out even though fromJson reads them.
     */
    protected JSONObject toJson() {
        JSONObject message = new JSONObject();
        JsonUtils.putValue(message, "stream_id", getId());
        JsonUtils.putValue(message, "stream_type", getType());
        JsonUtils.putValue(message, "stream_options", streamOptions.toJson());
        if (profile != null) {
            JsonUtils.putValue(message, "stream_profile", profile.toJson());
        }
        return message;
    }

}
