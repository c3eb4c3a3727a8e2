/*
 * Builds conversation signalling frames with FrameHeaders and sends them over the conversation's
 * session, and starts a stream's call with a header map that describes the conversation and any
 * recording to begin. Each method casts its Conversation to ConversationImpl, so it expects that
 * implementation. sendEnquiry and sendModify start from createModifyFrame, overwrite the action
 * and add stream plus enquiry or instruction headers. startRecording instead fills a plain map
 * that is passed to Call.start.
 */
package app.call.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.conversation.ConversationImpl;
import app.conversation.ParticipantImpl;
import app.conversation.StreamImpl;
import app.live.call.Call2;
import app.live.call.Conversation;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import recording.EnquiryData;
import recording.Instruction;
import recording.RecordingRules;

import app.call.Call;
import app.signaling2.Action;
import app.signaling2.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Utility methods for actions that create and send requests to conversation2.
 */
public final class ConversationRequests {
    private static final String TAG = ConversationRequests.class.getName();

    /**
     * While the conversation is active it returns false and sends nothing; otherwise it records
     * the send time under enquiryRequestSent first and then sends.
     */
    public static boolean sendEnquiryIfIdle(Conversation conversation) {
        if (conversation.isActive()) {
            return false;
        }
        ((ConversationImpl)conversation).getConfig().recordTime("enquiryRequestSent");
        sendEnquiry(conversation);
        return true;
    }

    public static void sendEnquiry(Conversation conversation) {
        ConversationImpl impl = (ConversationImpl)conversation;
        // The frame is built as a modify request, and only its action is changed to enquiry.
        Message frame = FrameHeaders.createModifyFrame(impl);
        frame.getHeader().setAction(Action.ENQUIRY.getValue());
        // Stream id and type are added only when getCall(null) returns a call.
        Call2 call = impl.getCall(null);
        if (call != null) {
            FrameHeaders.addStreamId(frame, call.getCallId());
            FrameHeaders.addStreamType(frame, call.getType());
        }
        EnquiryData data = new EnquiryData();
        // The enquiry target is the title of the last participant added, if there is one; channel
        // and context come from the conversation.
        if (impl.getLastAddedParticipant() != null) {
            data.setTarget(impl.getLastAddedParticipant().getTitle());
        }
        data.setChannel(impl.getMediaType());
        data.setContextMap(impl.getContext());
        FrameHeaders.addEnquiryData(frame, data);
        impl.getHandler().getSession().sendMessage(frame);
    }

    /**
     * Sends one update_profile instruction naming the window's manager with the window's stream
     * id, type and pause profile, and repeats those three values as top-level headers. Unlike
     * sendEnquiry, it sends through getSession2().
     */
    public static void sendModify(ConversationImpl impl, Window2 window) {
        Message frame = FrameHeaders.createModifyFrame(impl);
        frame.getHeader().setAction(Action.MODIFY.getValue());
        List<Instruction> instructions = new ArrayList<>();
        Instruction instruction = new Instruction();
        instruction.setName(Instruction.InstructionName.update_profile);
        ParticipantImpl participant = new ParticipantImpl(
                window.getManager().getTitle(), impl);
        participant.setStreamId(window.getId());
        participant.setStreamType(window.getType());
        participant.setProfile(window.getPauseInfo());
        instruction.getParticipants().add(participant);
        instructions.add(instruction);
        FrameHeaders.addInstructions(frame, instructions);
        FrameHeaders.addStreamId(frame, window.getId());
        FrameHeaders.addStreamType(frame, window.getType());
        FrameHeaders.addStreamProfile(frame, window.getPauseInfo());
        impl.getSession2().sendMessage(frame);
    }


    /**
     * Headers from the stream go into the map first, so the keys set below replace theirs, except
     * stream_id, which is adopted from them when present.
     */
    public static void startRecording(StreamImpl stream) {
        ConversationImpl conversation = (ConversationImpl)stream.getConversation();
        Map<String, Object> context = new HashMap<>();
        if (stream.getExtraHeaders() != null) {
            context.putAll(stream.getExtraHeaders());
        }
        JSONArray instructions = new JSONArray();
        // An add_stream instruction naming every window manager except the local one is added only
        // when the conversation is not yet active and has at most one stream.
        if (!conversation.isActive() && (conversation.getStreams().size() <= 1)) {
            Instruction newStre = new Instruction();
            newStre.setName(Instruction.InstructionName.add_stream);
            for (WindowManager2 participant : conversation.getWindowManagers()) {
                if (!participant.getTitle().equals(conversation.getLocalId())) {
                    newStre.addParticipant(participant);
                }
            }
            instructions.put(newStre.toJson());
        }
        Log.i(TAG, "Checking recording rules for automatic recording");
        Instruction record = new Instruction();
        record.setName(Instruction.InstructionName.begin_record);
        record.setRecordingStyle(conversation.getCallId());
        RecordingRules rules = conversation.getRecordingRules();
        // begin_record goes out only while the conversation is joining and not ready; rules, when
        // present, add the included participants and the include and exclude associations. Outside
        // that case the array holds only add_stream or nothing, and it is still sent.
        if ((rules != null) && conversation.isJoining() && !conversation.isReady()) {
            Log.i(TAG, "Conversation will be recorded (with rules) " + rules);
            if (!rules.getIncludeParticipants().isEmpty()) {
                for (String p2 : rules.getIncludeParticipants()) {
                    record.addParticipant(new ParticipantImpl(p2, conversation));
                }
            }
            if (!rules.getIncludeAssociations().isEmpty()) {
                Log.i(TAG, "Adding associations " + rules.getIncludeAssociations());
                record.setIncludeAssociations(rules.getIncludeAssociations());
            }
            if (!rules.getExcludeAssociations().isEmpty()) {
                Log.i(TAG, "Adding exclude associations " + rules.getExcludeAssociations());
                record.setExcludeAssociations(rules.getExcludeAssociations());
            }
            instructions.put(record.toJson());
        } else if (conversation.isJoining() && !conversation.isReady()) {
            Log.i(TAG, "Conversation will be recorded (without rules)");
            instructions.put(record.toJson());
        }
        context.put("instructions", instructions);
        if (conversation.getKey() != null) {
            context.put("conversation_key", conversation.getKey());
        }
        if (conversation.getTopic() != null) {
            context.put("conversation_topic", conversation.getTopic());
        }
        if (conversation.getMediaType() != null) {
            context.put("conversation_channel", conversation.getMediaType().name());
        }
        if (conversation.getContext() != null) {
            context.put("web_context", new JSONObject(conversation.getContext()));
        }
        if (conversation.getRemoteId() != null) {
            context.put("sidebar", conversation.getRemoteId());
        }
        context.put("allow_direct_calls", false);
        // Example: the stream's id was a and the headers carry b; the stream takes b, and the
        // conversation replaces the stream kept under a. In this branch no stream_type is set
        // unless the headers carried one.
        if (context.get("stream_id") != null) {
            // check whether the stream id has changed.
            String was = stream.getCallId();
            stream.setStreamId((String) context.get("stream_id"));
            if (!was.equals(stream.getCallId())) {
                conversation.replaceStream(stream, was);
            }
        } else {
            context.put("stream_id", stream.getCallId());
            context.put("stream_type", stream.getType());
        }
        // Looks up the window by the stream's id as just settled, so the primary manager must hold
        // a window for it.
        context.put("stream_profile", conversation.getPrimaryManager()
                .getWindow(stream.getCallId()).getPauseInfo().toJson());

        MediaStream[] streams = stream.getMediaStreams();
        Call call = stream.getCall();
        // The connected flag is set before start, from whether the conversation is joining.
        call.setConnected(conversation.isJoining());
        call.start(stream.getMediaConfig().getCallConfig(), context, streams);
    }
}
