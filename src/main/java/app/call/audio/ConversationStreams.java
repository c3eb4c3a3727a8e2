/*
 * Builds and reads the signalling that keeps a conversation's media streams in step with the
 * server. The outgoing paths sendStreamAdd, addStreamWithOptions and updateStream fill an
 * ext-header map with stream id, type, options and conversation fields, then hand it to the
 * stream's Call through start, accept or update. updateParticipantProfile and dispatchEnquiry
 * instead build a conversation Message frame and send it. The incoming paths
 * handleParticipantEvent, handleStreamChange and handleEnquiryResponse update the ParticipantImpl
 * and StreamInfoImpl records held by the ConversationImpl, then notify either the conversation
 * listener or the participant's listener. All methods are static and keep no state of their own;
 * all state lives in the conversation and stream objects passed in.
 */
package app.call.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.rtc.call.Call;
import app.signaling2.Action;
import app.signaling2.Message;
import app.signaling.CallView;
import app.signaling.ConversationSession;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.signaling.StreamController;
import app.relay.EnquiryData;
import app.relay.Event;
import app.relay.Instruction;
import app.relay.PauseState;
import app.relay.RecordingRules;
import app.relay.RecordingState;
import app.stream.AudioVideoStream;
import app.stream.ConversationImpl;
import app.stream.ParticipantImpl;
import app.stream.StreamInfoImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Helper class to initiate, update remove streams
 */
public final class ConversationStreams {

    private static final String TAG = ConversationStreams.class.getName();

    /**
     * Start the conversation stream with the headers built from the conversation.
     *
     * @param stream the conversation stream to use
     */
    public static void sendStreamAdd(AudioVideoStream stream) {
        // The cast requires the stream's session to be a ConversationImpl; any other session type
        // throws a ClassCastException here.
        ConversationImpl conversation = (ConversationImpl) stream.getSession();

        // A fresh map is filled from the stream's headers, so the keys put below go into this copy
        // and not into the map returned by getExtHeaders.
        Map<String, Object> extHeaders = new HashMap<String, Object>();
        if (stream.getExtHeaders() != null) {
            extHeaders.putAll(stream.getExtHeaders());
        }
        // Collects zero, one or two instruction objects; the "instructions" key is put even when
        // the array stays empty.
        JSONArray instructions = new JSONArray();

        // An add_stream instruction listing the other participants goes out only for an inactive
        // conversation with at most one stream. The participant whose name equals the session id
        // is left out: with participants A and S, where S matches the session id, the instruction
        // lists A alone.
        if (!conversation.isActive() && conversation.getStreams().size() <= 1){
            Instruction instruction = new Instruction();
            instruction.setInstructionName(Instruction.InstructionType.add_stream);
            for (StreamController controller : conversation.getParticipants()) {
                if(!controller.getName().equals(conversation.getSessionId())){
                    instruction.addParticipant(controller);
                }
            }

            instructions.put(instruction.toJson());
        }

        // define and apply recording rules if we have requirement on stream
        Log.i(TAG, "Checking recording rules for automatic recording");
        RecordingRules recordingRules = null;

        // The begin_record instruction is built up front but appended only when the conversation
        // reports isEnded() and recording is not disabled. With rules it also carries the included
        // participants and the association filters; without rules it goes out bare.
        Instruction instruction = new Instruction();
        instruction.setInstructionName(Instruction.InstructionType.begin_record);
        instruction.setRecordingStyle(conversation.getChannel());

        recordingRules = conversation.getRecordingRules();
        if (recordingRules != null && conversation.isEnded() && !conversation.isRecordingDisabled()) {
            Log.i(TAG, "Conversation will be recorded (with rules) " + recordingRules);
            if (!recordingRules.getIncludeParticipants().isEmpty()) {
                for (String p : recordingRules.getIncludeParticipants()) {
                    instruction.addParticipant(new ParticipantImpl(p, conversation));
                }
            }

            if (!recordingRules.getIncludeAssociations().isEmpty()) {
                Log.i(TAG, "Adding associations " + recordingRules.getIncludeAssociations());
                instruction.setIncludeAssociations(recordingRules.getIncludeAssociations());
            }
            if (!recordingRules.getExcludeAssociations().isEmpty()) {
                Log.i(TAG, "Adding exclude associations " + recordingRules.getExcludeAssociations());
                instruction.setExcludeAssociations(recordingRules.getExcludeAssociations());
            }

            instructions.put(instruction.toJson());
        } else if (conversation.isEnded() && !conversation.isRecordingDisabled()) {
            Log.i(TAG, "Conversation will be recorded (without rules)");
            instructions.put(instruction.toJson());
        }
        extHeaders.put("instructions", instructions);

        if (conversation.getKey() != null) {
            extHeaders.put("conversation_key", conversation.getKey());
        }

        if (conversation.getTopic() != null) {
            extHeaders.put("conversation_topic", conversation.getTopic());
        }

        if (conversation.getMediaType() != null) {
            extHeaders.put("conversation_channel", conversation.getMediaType().name());
        }

        if (conversation.getContext() != null) {
            // The context map is wrapped in a JSONObject so it travels as a nested object rather
            // than as a string.
            extHeaders.put("web_context", new JSONObject(conversation.getContext()));
        }

        if (conversation.getSidebar() != null) {
            extHeaders.put("sidebar", conversation.getSidebar());
        }

        // Always sent as false, overriding any allow_direct_calls value copied from the stream's
        // headers.
        extHeaders.put("allow_direct_calls", Boolean.FALSE);

        // use the stream id from the ext headers if present,
        // else set the stream id and type on the current ext headers
        if (extHeaders.get("stream_id") != null) {
            // If the copied headers carry a stream_id that differs from the current id, the stream
            // is renamed and the conversation re-keys it through replaceStream(stream, oldId).
            // This must finish before the profile lookup below, which finds the call by the new
            // id.
            String oldId = stream.getId();
            stream.setStreamId((String) extHeaders.get("stream_id"));
            if (!oldId.equals(stream.getId())) {
                conversation.replaceStream(stream, oldId);
            }
        } else {
            extHeaders.put("stream_id", stream.getId());
            extHeaders.put("stream_type", stream.getType());
        }

        // Looks up the default controller's call record under the stream's current id, which by
        // now is the id sent in stream_id.
        extHeaders.put("stream_profile",
                conversation.getDefaultController().getCall(stream.getId()).getSessionState().toJson());

        Call nativeStream = stream.getConnection();
        // The connected flag mirrors isEnded(), the same flag that gates recording above, and is
        // set before start() is called.
        nativeStream.setConnected(conversation.isEnded());
        nativeStream.start(stream.getConversation().withDefaults(),
                extHeaders,
                stream.getMediaStreams());
    }

    /**
     * Configure the stream for the specified set of options and send it with the given headers.
     *
     * @param stream         the conversation stream to use
     * @param newStreamState specified set of options for the stream
     * @param extHeaders     optional header fields to send
     * @param streams        array of RTC MediaStreams to attach
     */
    public static void addStreamWithOptions(AudioVideoStream stream,
                                            MediaState newStreamState,
                                            Map<String, Object> extHeaders,
                                            MediaStream[] streams) {
        // When the caller passes a map, the keys below are written into that same map, so the
        // caller sees stream_id, stream_type and stream_options afterwards.
        if (extHeaders == null) {
            extHeaders = new HashMap<String, Object>();
        }

        extHeaders.put("stream_id", stream.getId());
        extHeaders.put("stream_type", stream.getType());
        extHeaders.put("stream_options", newStreamState.toJson());

        Call stream1 = stream.getConnection();
        // Answers through the stream's Call with the native form of the requested state; the JSON
        // form travels in stream_options.
        stream1.accept(newStreamState.getNativeState(), extHeaders, streams);
    }


    /**
     * Sends an update profile instruction for the given call view.
     */
    public static void updateParticipantProfile(ConversationImpl conversation, CallView view) {
        // Builds a MODIFY frame carrying one update_profile instruction, whose single participant
        // describes the view's stream. The same id, type and profile are also written onto the
        // frame itself.
        Message requestMsg = FrameHelper.createConversationFrame(conversation);
        requestMsg.getHeader().setAction(Action.MODIFY.getValue());

        List<Instruction> instructions;
        instructions = new ArrayList<Instruction>();
        Instruction updateInstruction = new Instruction();
        updateInstruction.setInstructionName(Instruction.InstructionType.update_profile);

        // The participant object is built afresh from the view controller's name rather than taken
        // from the conversation's participant list.
        ParticipantImpl part = new ParticipantImpl(view.getController().getName(), conversation);
        part.setStreamId(view.getId());
        part.setStreamType(view.getType());
        part.setStreamProfile(view.getSessionState());

        // put the participant into the instruction
        updateInstruction.getParticipants().add(part);

        // add the instruction to the list of instructions
        instructions.add(updateInstruction);

        // set the instruction header
        FrameHelper.setInstructions(requestMsg, instructions);

        FrameHelper.setStreamId(requestMsg, view.getId());
        FrameHelper.setStreamType(requestMsg, view.getType());
        FrameHelper.setStreamProfile(requestMsg, view.getSessionState());

        // Sent through the session config, whereas dispatchEnquiry sends through the transport's
        // default controller.
        conversation.getSessionConfig().send(requestMsg);
    }


    /**
     * Handle the stream_active, profile_updated and sidebar_created events for a participant's streams.
     */
    public static void handleParticipantEvent(ConversationImpl conversation, Event.EventType eventType, String participant, List<CallView> views) {
        // An unknown participant, or a null or empty view list, leads only to the warning at the
        // end; no stream records are created.
        ParticipantImpl part = (ParticipantImpl) conversation.getParticipant(participant);
        StreamInfoImpl info;

        if (part != null && views != null && !views.isEmpty()) {
            for (CallView view : views) {
                info = (StreamInfoImpl) part.getCall(view.getId());

                // A view with no stream record yet gets one built from its own type, media state
                // and session state, so every event also registers unseen streams.
                if (info == null) {
                    info = part.addStream(view.getId(), view.getType(), view.getMediaState(), view.getSessionState());
                }

                MediaState currentState = view.getMediaState();
                if (Event.EventType.stream_active == eventType) {
                    // mark the stream as frozen
                    info.setFrozen(true);
                } else if (Event.EventType.profile_updated == eventType) {
                    info.setProfile(view.getSessionState());

                    // For upgrade_downgrade pauses, the remote view's video is marked inactive
                    // while paused, and the local video direction is adjusted to match. When
                    // paused, recvonly becomes inactive and sendrecv becomes sendonly; when
                    // resumed, inactive becomes recvonly and sendonly becomes sendrecv. Example:
                    // local sendrecv, remote pauses, local becomes sendonly; on resume it returns
                    // to sendrecv. Other directions are left unchanged.
                    PauseState pauseState = view.getSessionState().getPauseState();
                    if (pauseState.getPauseReason() == PauseState.PauseReason.upgrade_downgrade) {
                        // Requires the conversation to hold at least one call, with the first
                        // being a MediaCall; get(0) on an empty list throws.
                        MediaState localState = ((MediaCall) conversation.getCalls().get(0)).getView().getMediaState();
                        MediaState.Direction direction = localState.getVideoDirection();
                        if (pauseState.isVideoPaused()) {
                            currentState.setVideoDirection(MediaState.Direction.inactive);
                            if (direction == MediaState.Direction.recvonly) {
                                localState.setVideoDirection(MediaState.Direction.inactive);
                            } else if (direction == MediaState.Direction.sendrecv) {
                                localState.setVideoDirection(MediaState.Direction.sendonly);
                            }
                        } else if (direction == MediaState.Direction.inactive) {
                            localState.setVideoDirection(MediaState.Direction.recvonly);
                        } else if (direction == MediaState.Direction.sendonly) {
                            localState.setVideoDirection(MediaState.Direction.sendrecv);
                        }
                    }
                    // The view's state, possibly with video set inactive above, becomes the
                    // record's media state for every profile_updated event, whatever the pause
                    // reason.
                    info.setMediaState(currentState);
                } else if (Event.EventType.sidebar_created == eventType) {
                    conversation.asConversation();
                }

                // notify the stream has been updated
                if (part.getListener() != null) {
                    // Listeners get one callback per view, including for the sidebar_created case.
                    part.getListener().onStreamEvent(eventType, view.getId());
                }
            }
        } else {
            Log.w(TAG, "No participant " + participant + " or no streamInfo is found");
        }
    }


    /**
     * To handle Enquiry post pending events
     *
     * @param context RecordingState from Enquiry MessageBody
     */
    public static void handleEnquiryResponse(ConversationImpl conversation, RecordingState context) {
        Log.d(TAG, "Received conversation_info in enquiry response:" + context.toJson().toString());

        // Each participant reported by the enquiry is replayed as an add_stream change, so known
        // streams are refreshed and new ones created the same way as for a live join.
        if (!context.getParticipants().isEmpty()) {
            for (StreamController controller : context.getParticipants()) {
                handleStreamChange(conversation, Instruction.InstructionType.add_stream, controller.getName(), controller.getCalls());
                Log.d(TAG, "Add Participant event:" + controller.getName());
            }
        }

        // Only a true recording flag is applied; a false flag leaves the conversation's current
        // recording state and its listener untouched.
        if (context.isRecording()) {
            //The conversation is recording
            conversation.setRecording(context.isRecording());
            if (conversation.getConversationListener() != null) {
                conversation.getConversationListener().onRecordingChanged(conversation.isRecording());
            }
        }
        // The server's web context is adopted only when the local context is empty, so a locally
        // set context wins; getContext() must not be null here.
        if (conversation.getContext().isEmpty() && context.getWebContext() != null && !context.getWebContext().isEmpty()) {
            conversation.setWebContext(context.getWebContext());
        }
    }

    /**
     * To handle stream change events for participant join conversation or depart
     *
     * @param instruction Instruction Type
     * @param participant participant
     * @param views       CallViews list
     */
    public static void handleStreamChange(ConversationImpl conversation, Instruction.InstructionType instruction, String participant, List<CallView> views) {
        ParticipantImpl part = (ParticipantImpl) conversation.getParticipant(participant);
        StreamInfoImpl info;
        String streamId;
        // Holds the ids of streams actually touched, used for the per-stream listener callbacks.
        List<String> affectedStreamIds = new ArrayList<String>();

        if (Instruction.InstructionType.add_stream == instruction) {
            if (part == null) {
                // An add_stream for an unknown name first registers the participant, so the code
                // below always has a non-null part.
                part = conversation.addParticipant(participant);
            }

            if (views != null && !views.isEmpty()) {
                for (CallView view : views) {
                    // the remote stream id
                    streamId = view.getId();

                    // A view without a matching local stream is skipped; the views after it are
                    // still handled.
                    if (!hasStreamFor(conversation, part, streamId)) {
                        continue;
                    }

                    affectedStreamIds.add(streamId);
                    // Existing stream records are reused and refreshed; only missing ones are
                    // created from the view.
                    info = (StreamInfoImpl) part.getCall(streamId);
                    if (info == null) {
                        info = part.addStream(streamId, view.getType(), view.getMediaState(), view.getSessionState());
                    }

                    if (view.getMediaState() != null) {
                        info.applyOptions(view.getMediaState());
                    }

                    if (view.getViewMode() != null) {
                        info.setPauseState(view.getViewMode());
                    }

                    // The record's recording flag follows the view's established state.
                    info.setRecording(view.isEstablished());
                }
            }

            Log.d(TAG, "Conversation participant change event : " + Event.EventType.stream_added + ", participant : " + part.getName() + ", stream=" + part.getStreamId());
            // notify the conversation listener unless the participant has its own listener
            if (conversation.getConversationListener() != null && part.getListener() == null) {
                // Sent once per change even if every view was skipped, so this listener may get
                // stream_added with no new stream.
                conversation.getConversationListener().onParticipantEvent(Event.EventType.stream_added, part);
            } else {
                // Reached when the conversation has no listener or the participant has its own; if
                // neither listener is set, no event is sent.
                if (part.getListener() != null) {
                    for (String id : affectedStreamIds) {
                        part.getListener().onStreamEvent(Event.EventType.stream_added, id);
                    }
                }
            }
        } else if (Instruction.InstructionType.remove_stream == instruction) {
            if (part == null) {
                // A removal for an unknown name still reports stream_removed, with a short-lived
                // ParticipantImpl, and returns before the participant dump below.
                part = new ParticipantImpl(participant, conversation);
                if (conversation.getConversationListener() != null) {
                    conversation.getConversationListener().onParticipantEvent(Event.EventType.stream_removed, part);
                }
                return;
            }

            // the remote stream id
            int remain = 0;
            if (views != null && !views.isEmpty()) {
                for (CallView view : views) {
                    affectedStreamIds.add(view.getId());
                    // remain holds only the count returned by the last removeStream call. With a
                    // null or empty view list it stays 0, so the participant is removed. Example:
                    // with two streams and one view removed, remain is 1 and only the participant
                    // listener hears about that stream.
                    remain = part.removeStream(view.getId());
                }
            }

            // notify the application
            if (remain <= 0) {
                // When no streams remain, the participant is dropped from the conversation, and
                // the removed object is what the listener receives.
                part = conversation.removeParticipant(participant);
                Log.d(TAG,"Conversation participant change event : " + Event.EventType.stream_removed + ", participant : " + part.getName() + ", stream=" + part.getStreamId());

                if (conversation.getConversationListener() != null) {
                    conversation.getConversationListener().onParticipantEvent(Event.EventType.stream_removed, part);
                }
            } else {
                if (part.getListener() != null) {
                    for (String id : affectedStreamIds) {
                        part.getListener().onStreamEvent(Event.EventType.stream_removed, id);
                    }
                }
            }
        } else {
            Log.d(TAG, "Do nothing except add_stream,remove_stream");
        }
        // debug info for current conversation participants
        StringBuilder builder = new StringBuilder("Participants in current Conversation : [");
        // Every participant is cast to ParticipantImpl for the dump, so the list must hold only
        // that type.
        for (StreamController controller : conversation.getParticipants()) {
            builder.append("\r\n").append(((ParticipantImpl) controller).toJson().toString());
        }
        builder.append("]");
        Log.i(TAG, builder.toString());
    }

    /**
     * Sends an enquiry request unless the session is already active.
     *
     * @param session The session
     */
    public static boolean requestEnquiry(ConversationSession session) {
        // already active, ignore the request
        if (session.isActive()) {
            return false;
        }

        ((ConversationImpl) session).getClient().recordEvent("enquiryRequestSent");
        // will dispatch the enquiry request
        dispatchEnquiry(session);

        // true means the enquiry was sent now; false means the session was already active and
        // nothing was sent.
        return true;
    }

    /**
     * Check if there is already a stream exist for an aor and stream id
     */
    private static boolean hasStreamFor(ConversationImpl conversation, ParticipantImpl part, String streamId) {
        // Only the local participant, matched by the default controller's name, is checked: its
        // stream id must name a call or a screen-share stream. Any remote participant returns
        // true, because the caller creates its stream records on demand.
        boolean local = part.getName().equals(conversation.getDefaultController().getName());
        if (local) {
            MediaCall stream = conversation.findCall(streamId);
            if (stream == null) {
                stream = conversation.getScreenShareStream(streamId);
            }

            if (stream == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Dispatches Enquiry directly on session channel
     */
    public static void dispatchEnquiry(ConversationSession session) {
        ConversationImpl conversation = (ConversationImpl) session;
        Message request = FrameHelper.createConversationFrame(conversation);
        request.getHeader().setAction(Action.ENQUIRY.getValue());

        // When findCall(null) yields a call, its id and type go on the frame; otherwise the
        // enquiry carries no stream fields.
        MediaCall call = conversation.findCall(null);
        if (call != null) {
            FrameHelper.setStreamId(request, call.getId());
            FrameHelper.setStreamType(request, call.getType());
        }

        EnquiryData enquiryData = new EnquiryData();

        // The target is set only while a pending participant exists; channel and context are
        // always copied, even when null.
        if(conversation.getPendingParticipant() != null) {
            enquiryData.setTarget(conversation.getPendingParticipant().getName());
        }
        enquiryData.setChannel(conversation.getMediaType());
        enquiryData.setContextMap(conversation.getContext());
        FrameHelper.setEnquiryData(request, enquiryData);
        conversation.getTransport().getDefaultController()
                .send(request);

    }


    /**
     * Update the conversation stream with the given options.
     */
    public static void updateStream(AudioVideoStream stream,
                                    MediaState streamOptions,
                                    Map<String, Object> extHeaders,
                                    MediaStream[] streams) {
        Log.i(TAG, "Begin to update stream with streamOptions: " + streamOptions);

        ConversationSession conversation = stream.getSession();
        // The local stream record is updated before anything is sent and must exist under the
        // stream's id.
        StreamInfoImpl streamInfo = (StreamInfoImpl) conversation.getDefaultController()
                .getCall(stream.getId());
        streamInfo.applyOptions(streamOptions);

        // As in addStreamWithOptions, a map passed by the caller is written into directly.
        if (extHeaders == null) {
            extHeaders = new HashMap<String, Object>();
        }
        extHeaders.put("stream_id", stream.getId());
        extHeaders.put("stream_type", stream.getType());
        extHeaders.put("stream_options", streamOptions.toJson());
        if (conversation.getKey() != null) {
            extHeaders.put("conversation_key", conversation.getKey());
        }

        if (conversation.getContext() != null) {
            extHeaders.put("web_context", new JSONObject(conversation.getContext()));
        }

        Log.d(TAG, "update with extHeaders: " + extHeaders);
        // Unlike sendStreamAdd, only the key and web_context are added from the conversation;
        // topic, channel and sidebar are not sent again.
        stream.getConnection().update(streamOptions.getNativeState(),
                extHeaders,
                streams);
    }
}
