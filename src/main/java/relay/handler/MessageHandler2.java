/*
 * Handles frames whose control type is MESSAGE for one conversation and passes every other frame
 * type to the next handler in the chain. handle first gathers instruction names from the
 * instruction_name header, the instructions array and the event object, along with the
 * participants they concern, and then resolves the frame's stream. Frames for which no stream
 * resolves are dropped. The frame's action then picks the path. COMPLETE updates the
 * conversation's key, subject and sidebar and passes the frame to the call. NOTIFY dispatches the
 * instructions as stream, recording and media events. RELAY hands commands, text and data to the
 * conversation listener. SHUTDOWN may unregister the stream before the call sees it.
 * handleStreamChange is static and package-visible, and StreamControlHandler reuses it to undo
 * instructions that failed.
 */
package relay.handler;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.signaling2.Action;
import app.signaling2.ControlHeader.MessageType;
import app.signaling2.Message;
import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.Window2;
import app.conversation.ConversationImpl;
import app.conversation.LocalStream;
import app.conversation.ParticipantImpl;
import app.conversation.StreamImpl;
import app.call.audio.ConversationRequests;
import app.call.audio.FrameHeaders;
import listener.EventTag;
import recording.EventType;
import recording.Instruction.InstructionName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler2 extends ChainedHandler {	
	private static final String TAG = ResponseHandler.class.getCanonicalName();

	/**
	 * Entries that are not objects are skipped, and a null array counts as empty, so callers can
	 * loop without null checks. For example, [{a}, 3, {b}] yields two objects.
	 */
	private static List<JSONObject> toList(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optJSONObject(i) != null) {
				list.add(array.optJSONObject(i));
			}
		}
		return list;
	}

	/**
	 * Missing audio or video keys default to "inactive". A null options object leaves the
	 * MediaConfig as constructed. A string that names no Direction constant makes Enum.valueOf
	 * throw IllegalArgumentException.
	 */
	private static MediaConfig toConfig(JSONObject options) {
		MediaConfig config = new MediaConfig();
		if (options != null) {
			config.setAudioDirection(MediaConfig.Direction.valueOf(options.optString("audio", "inactive")));
			config.setVideoDirection(MediaConfig.Direction.valueOf(options.optString("video", "inactive")));
		}
		return config;
	}

	/**
	 * add_stream: the participant and its stream are added (the participant created when unknown)
	 * and the conversation's listener is told; remove_stream: the stream goes, and the participant
	 * with it once it has none left.
	 */
	static void handleStreamChange(ConversationImpl conversation, InstructionName instruction, JSONObject descriptor) {
		// The descriptor's "name" is used as the uri when it has no "uri" key.
		String uri = descriptor.optString("uri", descriptor.optString("name"));
		ParticipantImpl part = (ParticipantImpl) conversation.getWindowManager(uri);
		// When stream_id is absent, add_stream adds no stream but still sets the participant's
		// stream id to null.
		String streamId = descriptor.optString("stream_id", null);

		if (InstructionName.add_stream == instruction) {
			if (part == null) {
				part = conversation.addParticipant(uri);
			}
			// An id the participant already holds is not added again, so a repeated add_stream
			// leaves the stream list unchanged.
			if (streamId != null && part.getWindow(streamId) == null) {
				part.addStream(streamId, descriptor.optString("stream_type", "audiovideo"),
						toConfig(descriptor.optJSONObject("stream_options")), null);
			}
			part.setStreamId(streamId);
			Log.d(TAG, "Conversation participant change event : " + EventType.stream_added + ", participant : " + uri + ", stream=" + streamId);
			// A participant with its own listener hears of the stream; otherwise the conversation's listener does.
			if (part.getPresence() != null) {
				part.getPresence().onStringEvent(EventType.stream_added, streamId);
			} else if (conversation.getStreamListener() != null) {
				conversation.getStreamListener().onStreamEvent(EventType.stream_added, part);
			}
		} else if (InstructionName.remove_stream == instruction) {
			// An unknown participant is only wrapped in a new ParticipantImpl so that the stream
			// listener below receives an object carrying the uri.
			if (part == null) {
				part = new ParticipantImpl(uri, conversation);
			} else if (streamId != null && part.removeStream(streamId) > 0) {
				// Streams remain: only the participant's own listener hears of the one that went.
				if (part.getPresence() != null) {
					part.getPresence().onStringEvent(EventType.stream_removed, streamId);
				}
				return;
			} else {
				// Reached when stream_id is absent or removeStream reports no streams left; the
				// whole participant is removed from the conversation.
				conversation.removeParticipant(uri);
			}
			Log.d(TAG, "Conversation participant change event : " + EventType.stream_removed + ", participant : " + uri + ", stream=" + streamId);
			if (conversation.getStreamListener() != null) {
				conversation.getStreamListener().onStreamEvent(EventType.stream_removed, part);
			}
		}
	}

	/**
	 * Maps each name to an action. Added, joined and started names, and add_stream, run add_stream
	 * for every participant; removed, left and rejected names, and remove_stream, run
	 * remove_stream. Recording names set the recording state, media_direction and stream_changed
	 * replace media configs, and profile_updated and stream_active only notify presence. Unknown
	 * names do nothing. handle passes one-element sublists, so each call sees a single name.
	 */
	private void dispatchStreamEvents(ConversationImpl conversation,
			List<String> instructions, List<JSONObject> participants, boolean all) {
		for (String instructionName : instructions) {
			if (EventType.stream_added.toString().equals(instructionName) ||
					EventType.stream_joined.toString().equals(instructionName) ||
					EventType.stream_started.toString().equals(instructionName) ||
					InstructionName.add_stream.toString().equals(instructionName)) {
				for (JSONObject participant : participants) {
					handleStreamChange(conversation, InstructionName.add_stream, participant);
				}
			} else if (InstructionName.remove_stream.toString().equals(instructionName) ||
					EventType.stream_removed.toString().equals(instructionName) ||
					EventType.stream_left.toString().equals(instructionName) ||
					EventType.stream_rejected.toString().equals(instructionName)) {
				for (JSONObject participant : participants) {
					handleStreamChange(conversation, InstructionName.remove_stream, participant);
				}
			} else if (InstructionName.begin_record.toString().equals(instructionName) ||
					EventType.recording_started.toString().equals(instructionName)) {
				// all is the "*" flag gathered by handle; it only affects the recording branches.
				setRecordingState(conversation, all, participants, true);	
			} else if (InstructionName.end_record.toString().equals(instructionName) ||
					EventType.recording_ended.toString().equals(instructionName)) {
				setRecordingState(conversation, all, participants, false);			
			} else if (InstructionName.media_direction.toString().equals(instructionName) ||
					EventType.stream_changed.toString().equals(instructionName)) {				
				for (JSONObject source : participants) {
					// The conversation's own participant's stream receives the options; streams it
					// lacks are skipped.
					ParticipantImpl target = (ParticipantImpl) conversation.getWindowManager(source.optString("uri"));
					String streamId = source.optString("stream_id", null);
					// A participant or stream id that is unknown leaves streamInfo null, so the
					// source is skipped without notifying anyone.
					Window2 streamInfo = target == null ? null : target.getWindow(streamId);
					if (streamInfo == null)
						continue;
					streamInfo.setMediaConfig(toConfig(source.optJSONObject("stream_options")));
					if (target.getPresence() != null)
						target.getPresence().onStringEvent(EventType.stream_changed, streamId);
				}
			} else if (EventType.profile_updated.name().equals(instructionName) ||
					EventType.stream_active.name().equals(instructionName)) {
				for (JSONObject source : participants) {
					ParticipantImpl target = (ParticipantImpl) conversation.getWindowManager(source.optString("uri"));
					if (target != null && target.getPresence() != null)
						target.getPresence().onStringEvent(EventType.valueOf(instructionName), source.optString("stream_id", null));
				}
			}
		}
	}

	/**
	 * Hands each relayed command, text and data entry to the conversation's listener. Commands of a
	 * request come with a messenger that answers it.
	 */
	static void processRelayMessage(ConversationImpl conversation, StreamImpl stream, JSONObject relay, boolean request) {
		String from = relay.optString("from");
		EventTag listener = conversation.getListener();
		if (listener == null) {
			Log.w(TAG, "ConversationEventObserver is not set for conversation, so ignore relay message!");
			return;
		}
		// The relay is read as messages[], and each message has its own commands[], text[] and
		// data[] arrays, in that order of delivery.
		for (JSONObject relayMessage : toList(relay.optJSONArray("messages"))) {
			Log.d(TAG, "Received relay message from : " +from+ ", message is : " + relayMessage);

			for (JSONObject relayCommand : toList(relayMessage.optJSONArray("commands"))) {
				String name = relayCommand.optString("directive");
				List<Map<?, ?>> arguments = new ArrayList<Map<?, ?>>();
				for (JSONObject argument : toList(relayCommand.optJSONArray("arguments"))) {
					arguments.add(toMap(argument));
				}

				MediaConfig mediaState = null;
				// For media_direction, the first argument becomes a MediaConfig and arguments is
				// nulled, so the listener receives one or the other. An empty argument list skips
				// the command.
				if (name.equals(InstructionName.media_direction.name())) {
					if (arguments.isEmpty()) continue;
					// The arguments array is read again as JSON so that the first object becomes
					// the config; any further arguments are ignored.
					mediaState = toConfig(toList(relayCommand.optJSONArray("arguments")).get(0));
					arguments = null;
				}
				// handle always passes request as false, so commands arriving through it get no
				// messenger. When one is built, relayId and msgId come from the relay so that the
				// reply names the request.
				CallMessenger messenger = request
						? new CallMessenger(stream, from, relay.optString("relayId"), relay.optString("msgId"), name) : null;
				listener.onCommand(conversation, stream, from, name, mediaState, arguments, messenger);
			}

			for (JSONObject relayText : toList(relayMessage.optJSONArray("text"))) {
				listener.onMessage(conversation, from, relayText.optString("thread"), relayText.optString("content"));
			}

			for (JSONObject relayTag : toList(relayMessage.optJSONArray("data"))) {
				String tagName = relayTag.optString("tag");
				// Tags with this prefix are internal and never reach onCallEvent.
				if (tagName.startsWith("__wsc_internal_")) {
					continue;
				}
				listener.onCallEvent(conversation, from, tagName, toMap(relayTag.optJSONObject("content")));
			}
		}
	}

	/**
	 * Copies only the top level: nested objects and arrays stay as JSONObject and JSONArray
	 * values. A null json yields an empty map.
	 */
	private static Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new java.util.HashMap<String, Object>();
		if (json != null) {
			for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, json.opt(key));
			}
		}
		return map;
	}

	private void processShutdown(ConversationImpl conversation, StreamImpl stream, Message message) {
		Call2.CallState2 state = stream.getCallState();
		Log.d(TAG, "Processing shutdown for conversation with " + conversation.getStreams().size() + " streams, AV" +
				" stream to shutdown has id:" + stream.getCallId() + ", type:" + stream.getType() + ", state: " + state);
		// The stream is unregistered only when other streams remain and this one is established,
		// failed or in error. The call always processes the message afterwards.
		if (conversation.getStreams().size() > 1 &&
				(state == Call2.CallState2.ESTABLISHED ||
						state == Call2.CallState2.FAILED ||
						state == Call2.CallState2.ERROR)) {
			Log.d(TAG, "=== (conversation) doShutdownMessage ===");
			// The id is removed both from the conversation's stream map and from the primary
			// participant's streams.
			conversation.getStreams().remove(stream.getCallId());
			((ParticipantImpl) conversation.getPrimaryManager()).removeStream(stream.getCallId());
		}
		stream.getCall().receiveFrame(message);
	}

	private void setRecordingState(ConversationImpl conversation, boolean all, List<JSONObject> participants,
			boolean recording) {
		
		// A "*" participant, or no participants at all, counts as a conversation-wide change and
		// is reported once to the conversation listener. Otherwise each known participant's
		// presence hears of it with that participant's current stream id.
		if ((all || participants.isEmpty())) {
			EventTag listener = conversation.getListener();
			if (listener != null) {
				listener.onRecordingChanged(recording);
			}
		} else {
			for (JSONObject source : participants) {
				ParticipantImpl participant = (ParticipantImpl) conversation.getWindowManager(source.optString("uri"));
				if (participant != null && participant.getPresence() != null) {
					EventType eventType = recording ? EventType.recording_started : EventType.recording_ended;
					participant.getPresence().onStringEvent(eventType, participant.getStreamId());							
				}
			}			
		}
	}	

	@Override
	public void handle(ConversationImpl conversation, Message message) {
		// Every frame type other than MESSAGE goes down the chain, and this handler does nothing
		// else with it.
		if (MessageType.MESSAGE != message.getControl().getType()) {
			getNext().handle(conversation, message);
			return;
		}
		List<String> instructions = new ArrayList<String>();
		List<JSONObject> participants = new ArrayList<JSONObject>();
		// Participants named by each instruction of the instruction list; null for the others.
		List<List<JSONObject>> scopes = new ArrayList<List<JSONObject>>();
		boolean all = false;

		// The header's instruction gets a null scope, so it acts only on the shared participants
		// gathered below.
		if (FrameHeaders.getString(message, "instruction_name") != null) {
			instructions.add(FrameHeaders.getString(message, "instruction_name"));
			scopes.add(null);
		}

		for (JSONObject instr : toList(FrameHeaders.getArray(message, "instructions"))) {
			instructions.add(instr.optString("instruction_name"));
			scopes.add(toList(instr.optJSONArray("participants")));
		}

		// A "*" in the participant header sets all; any other name becomes one shared descriptor
		// that pairs the name with the frame's stream_id.
		String controllerName = FrameHeaders.getString(message, "participant");
		if (controllerName != null) {
			if ("*".equals(controllerName)) {
				all = true;
			} else {
				try {
					participants.add(new JSONObject().put("uri", controllerName)
							.put("stream_id", FrameHeaders.getString(message, "stream_id")));
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}

		JSONObject event = FrameHeaders.getObject(message, "event");
		if (event != null) {
			// The event name becomes one more instruction. Its participants join the shared list,
			// and a "*" uri sets all and stops reading, although the entries before it stay in the
			// list.
			instructions.add(event.optString("event_name"));
			scopes.add(null);
			for (JSONObject participant : toList(event.optJSONArray("participants"))) {
				if ("*".equals(participant.optString("uri"))) {
					all = true;
					break;
				}
				participants.add(participant);
			}
		}

		String conversationKey = FrameHeaders.getString(message, "conversation_key");
		String conversationTopic = FrameHeaders.getString(message, "conversation_topic");

		// Every action, COMPLETE included, needs a resolved stream; without one the frame is
		// dropped here.
		StreamImpl stream = stream(conversation, message);
		if (stream == null)
			return;

		if (Action.COMPLETE == Action.getAction(message)) {
			// The key is set only once; a later COMPLETE does not replace it.
			if (conversation.getKey() == null && conversationKey != null)
				conversation.setKey(conversationKey);
			if (conversationTopic != null)
				conversation.withSubject(conversationTopic);
			if (FrameHeaders.getString(message, "sidebar") != null) {
				conversation.setSidebar(FrameHeaders.getString(message, "sidebar"));
			}

			// if begin_record instruction then mark conversation as recording
			for (String instr : instructions) {
				if (InstructionName.begin_record.toString().equals(instr) ||
						EventType.recording_started.toString().equals(instr)) {
					final EventTag listener = conversation.getListener();
					if (listener != null)
						listener.onRecordingChanged(true);
				}
			}

			// The call sees the frame after the conversation's fields are updated and before the
			// enquiry is made.
			stream.getCall().receiveFrame(message);
			JSONObject conversationInfo = FrameHeaders.getObject(message, "conversation_info");
			// Conversation info in the message is applied directly; without it, an enquiry is
			// sent instead.
			if (conversationInfo != null) {
				ResponseHandler.handleEnquiryResponse(conversation, conversationInfo);
			} else {
				ConversationRequests.sendEnquiry(conversation);
			}
		} else if (Action.NOTIFY == Action.getAction(message)) {
			// A NOTIFY that carries instructions is handled as stream events and does not reach
			// the call.
			if (!instructions.isEmpty()) {
				// Each instruction is dispatched with its own participants first, followed by the
				// shared ones. For example, with a header instruction X, an instructions entry Y
				// listing p1, and a shared list of [p0], X acts on [p0] and Y acts on [p1, p0].
				for (int i = 0; i < instructions.size(); i++) {
					List<JSONObject> scope = new ArrayList<JSONObject>(participants);
					if (scopes.get(i) != null)
						scope.addAll(0, scopes.get(i));
					dispatchStreamEvents(conversation, instructions.subList(i, i + 1), scope, all);
				}
			}
			else if (conversationKey != null) {
				// a keyed notification without instructions is not passed to the call
				return;
			} else {
				stream.getCall().receiveFrame(message);
			}
		} else if (Action.RELAY == Action.getAction(message)) {
			JSONObject relay = FrameHeaders.getObject(message, "relay");
			if (relay != null) {
				processRelayMessage(conversation, stream, relay, false);
			}
		} else if (Action.SHUTDOWN == Action.getAction(message)) {
			// A stream that has already ended, failed or errored does not reach processShutdown.
			Call2.CallState2 state = stream.getCallState();
			// SHUTDOWN is ignored once the call has ended, failed or errored.
			if(state == Call2.CallState2.ENDED || state == Call2.CallState2.ERROR || state == Call2.CallState2.FAILED) {
				Log.d(TAG, "Ignore SHUTDOWN message because the state is: " + state);
			}
			else {
				processShutdown(conversation, stream, message);
			}
		} else {
			// Any other action goes straight to the stream's call.
			stream.getCall().receiveFrame(message);
		}
	}
}
