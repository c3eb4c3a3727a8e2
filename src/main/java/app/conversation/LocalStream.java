/*
 * Stands for one participant's stream as a Window2, keyed by stream id and tagged with a stream
 * type. Changes reach the far side on two paths. When the owning participant is the conversation's
 * primary manager, they go straight to the matching Call2, which is a screen share when the type
 * is "screenshare". Otherwise they go out as named instructions over a Relay that is looked up by
 * stream id, and created with this stream as its only participant when it is missing. The media
 * configuration comes from the constructor argument, else the conversation's call config, else
 * sendrecv both ways.
 */
package app.conversation;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.live.call.Call2;
import app.live.call.MediaConfig;
import app.live.call.PauseState;
import app.live.call.WindowManager2;
import app.live.call.Window2;
import app.call.audio.FrameHeaders;

import app.signaling2.Message;
import app.signaling3.JsonUtils;

import org.json.JSONObject;

import recording.Instruction;
import recording.MediaDirective;

import relay.ParamsBuilder;
import relay.Relay;

public class LocalStream implements Window2 {
    private ParticipantImpl session;
    private String streamId;
    private String type = "audiovideo";
    private MediaConfig direction;
    private PauseState profile;
    /**
     * Becomes true once setMediaConfig stores a config; from then on initDirection leaves the
     * configuration alone.
     */
    private boolean directionSet = false;

    private static final String TAG = LocalStream.class.getName();
    private app.diagnostics.DiagnosticsThresholds statistics;

    /**
     * The quality thresholds of this stream, created on first use and kept afterwards.
     */
    public app.diagnostics.DiagnosticsThresholds getStatistics() {
        if (statistics == null) {
            statistics = new app.diagnostics.DiagnosticsThresholds(this);
        }
        return statistics;
    }

    public LocalStream(WindowManager2 manager, String streamId, String type, MediaConfig direction, PauseState profile) {
        WindowMode minimize = WindowMode.minimize;
        // The manager must be a ParticipantImpl, otherwise this cast throws ClassCastException.
        session = (ParticipantImpl)manager;
        this.streamId = streamId;
        this.type = type;
        // Runs before the pause state is assigned; directionSet is still false here, so a non-null
        // configuration is always stored.
        initDirection(direction);
        if (profile == null) {
            this.profile = PauseState.createDefault();
        } else {
            this.profile = profile;
        }
    }

    @Override
    public String getId() {
        return this.streamId;
    }

    @Override
    public MediaConfig getMediaConfig() {
        return this.direction;
    }

    @Override
    public void setMediaConfig(MediaConfig config) {
        // The update is skipped only when the pause-resume directive reports both paused and held
        // and its mode is pause_resume; the null checks come first because hasAudio and hasVideo
        // read that directive.
        if (profile != null && profile.getPauseResume() != null && hasAudio() && hasVideo()) {
            if (profile != null && profile.getPauseResume() != null &&
                    MediaDirective.MediaDirectionType.pause_resume == profile.getPauseResume().getMode()) {
                Log.w(TAG, "Cannot do update when stream is paused!");
                return;
            }
        }
        // A null config is dropped only after the pause check, and it leaves both the current
        // configuration and directionSet unchanged.
        if (config == null) {
            return;
        }
        directionSet = true;
        this.direction = config;

        ConversationImpl conversation = (ConversationImpl) this.getManager().getConversation();
        // Same test as isVisible: only the primary participant's own call gets a directive, and
        // other participants just store the config.
        if (this.getManager().getTitle().equals(conversation.getPrimaryManager().getTitle())) {
            // The flags are the negation of the sending flags, so a config sending audio but not
            // video gives MediaDirective(false, true, upgrade_downgrade).
            MediaDirective directive = new MediaDirective(!config.isSendingAudio(), !config.isSendingVideo(),
                    MediaDirective.MediaDirectionType.upgrade_downgrade);
            Call2 call = "screenshare".equals(type) ?
                    conversation.getScreenShare(streamId) : conversation.getCall(streamId);
            if (call != null) {
                call.setPauseResume(directive);
            }
        }
    }

    @Override
    public void close() {
        ConversationImpl conversation = (ConversationImpl)session.getConversation();
        Relay stream = conversation.findMessage(streamId);
        if (stream == null) {
            List<Window2> participants = new ArrayList<Window2>();
            participants.add(this);
            stream = conversation.createRelay(streamId, participants, null);
        }
        // An empty builder yields an empty list, so unfreeze_customer_stream is relayed with no
        // parameters.
        List<Map<?,?>> resources = ParamsBuilder.create().toList();
        stream.relayParams(Instruction.InstructionName.unfreeze_customer_stream.name(), resources);
    }

    @Override
    public void setPauseState(MediaDirective profile) {
        ConversationImpl conversation = (ConversationImpl) session.getConversation();
        if (isVisible()) {
            Call2 call;
            if ("screenshare".equals(type)) {
                call = conversation.getScreenShare(streamId);
            } else {
                call = conversation.getCall(streamId);
            }
            if (call != null) {
                // The profile parameter shadows the field, so the stored pause state is not
                // changed by this method.
                call.setPauseResume(profile);
            }
        } else {
            Relay stream = conversation.findMessage(streamId);
            if (stream == null) {
                List<Window2> participants = new ArrayList<Window2>();
                participants.add(this);
                stream = conversation.createRelay(streamId, participants, null);
            }
            ParamsBuilder resources = ParamsBuilder.create();
            // ParamsBuilder drops null values, so a missing label leaves its key out of the
            // relayed parameters.
            resources.put("audio", profile.getPauseLabel());
            resources.put("video", profile.getHoldLabel());
            resources.put("reason", MediaDirective.MediaDirectionType.pause_resume.name());
            stream.relayParams(Instruction.InstructionName.pause_resume_stream.name(), resources.toList());
        }
    }

    @Override
    public void attach(WindowMode mode, Call2 call) {
        onLayout(mode);
        if (call == null) {
            call = session.getConversation().getCall(null);
        }
        Message frame = FrameHeaders.createModifyFrame(getManager().getConversation());
        Instruction instruction = new Instruction();
        instruction.setName(Instruction.InstructionName.video_layout);
        // A fresh ParticipantImpl describes this stream inside the video_layout instruction; it
        // shadows the field, so this.session supplies the title.
        ParticipantImpl session = new ParticipantImpl(this.session.getTitle(), null);
        session.setStreamId(this.streamId);
        session.setStreamType(this.type);
        session.setResolution(mode);
        session.setDirection(null);
        instruction.addParticipant(session);
        FrameHeaders.addInstructions(frame, Arrays.asList(instruction));
        // The frame's stream id and type come from the call, which is the conversation's
        // getCall(null) result when no call is passed.
        FrameHeaders.addStreamId(frame, call.getCallId());
        FrameHeaders.addStreamType(frame, call.getType());
        ((ConversationImpl)getManager().getConversation()).getSession2().sendMessage(frame);
    }

    /**
     * Empty hook that attach calls with the requested mode before any frame is built; subclasses
     * can override it to react to layout changes.
     */
    public void onLayout(WindowMode mode) {
    }

    @Override
    public boolean isVisible() {
        return this.session.getTitle().equals(((ConversationImpl) this.session.getConversation()).getPrimaryManager().getTitle());
    }

    public void initDirection(MediaConfig direction) {
        if (directionSet) {
            return;
        }
        if (direction == null) {
            if (this.session != null && this.session.getConversation() != null) {
                direction = this.session.getConversation().getCallConfig();
            }
        }
        // When both the argument and the conversation give null, both directions fall back to
        // sendrecv, so direction is never left null.
        this.direction = direction == null ? new MediaConfig(
                MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv) : direction;
    }

    @Override
    public WindowManager2 getManager() {
        return this.session;
    }

    @Override
    public void setMuted(boolean mute) {
        ConversationImpl conversation = (ConversationImpl)this.session.getConversation();
        Relay stream = conversation.findMessage(streamId);
        if (stream == null) {
            List<Window2> participants = new ArrayList<Window2>();
            participants.add(this);
            stream = conversation.createRelay(streamId, participants, null);
        }
        List<Map<?,?>> resources = ParamsBuilder.create().toList();
        // Passing true relays annotate_start and passing false relays annotate_stop, each with no
        // parameters, through the same find-or-create relay used by close.
        stream.relayParams((mute ? Instruction.InstructionName.annotate_start :Instruction.InstructionName.annotate_stop).name(), resources);
    }

    @Override
    public PauseState getPauseInfo() {
        return this.profile;
    }

    @Override
    public void show() {
        ConversationImpl conversation = (ConversationImpl) session.getConversation();
        Relay stream = conversation.findMessage(streamId);
        if (stream == null) {
            List<Window2> participants = new ArrayList<Window2>();
            participants.add(this);
            stream = conversation.createRelay(streamId, participants, null);
        }
        List<Map<?,?>> resources = ParamsBuilder.create().toList();
        stream.relayParams(Instruction.InstructionName.video_annotate_stop.name(), resources);
    }

    public boolean hasAudio() {
        // Reads the pause-resume directive's paused flag, so the directive must be non-null;
        // setMediaConfig checks that before calling.
        return this.profile.getPauseResume().isPaused();
    }

    public boolean hasVideo() {
        // Reads the directive's held flag, with the same non-null requirement as hasAudio.
        return this.profile.getPauseResume().isHeld();
    }

    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "stream_id", getId());
        JsonUtils.putValue(json, "stream_type", getType());
        // Direction is non-null after the constructor and setMediaConfig skips null, so
        // stream_options is always written; stream_profile is left out when profile is null.
        JsonUtils.putValue(json, "stream_options", this.direction.toJson());
        if (this.profile != null) {
            JsonUtils.putValue(json, "stream_profile", this.profile.toJson());
        }
        return json;
    }

    @Override
    public String getType() {
        return this.type;
    }
}
