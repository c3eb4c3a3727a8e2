package relay.handler;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.signaling2.Action;
import app.signaling2.ControlHeader.MessageType;
import app.net.signaling.message.Message;
import app.signaling.CallView;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.signaling.SessionState;
import app.signaling.StreamController;
import app.callbacks.ClientEventListener;
import app.callbacks.StatsMarker;
import app.diagnostics.MediaFlow;
import app.diagnostics.NetworkQuality;
import app.relay.Event;
import app.relay.Event.EventType;
import app.relay.Instruction;
import app.relay.Instruction.InstructionType;
import app.relay.RecordingState;
import app.relay.Relay;
import app.stream.AudioVideoStream;
import app.stream.ConversationImpl;
import app.stream.ParticipantImpl;
import app.stream.ScreenShareStream;
import app.stream.StreamInfoImpl;
import app.call.audio.ConversationStreams;
import app.call.audio.FrameHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;

/**
 * Consumes MESSAGE control messages and dispatches them by action; other types pass to the next
 * handler.
 */
public class MessageHandler2 extends ChainedHandler {	
	private static final String TAG = ResponseHandler.class.getCanonicalName();

	private void dispatchStreamEvents(ConversationImpl conversation,
			List<String> instructions, List<StreamController> participants, boolean all) {
		// Instruction names and event type names share branches by string comparison, so either
		// spelling of an event takes the same path.
		for (String instructionName : instructions) {
			if (EventType.stream_added.toString().equals(instructionName) ||
					EventType.stream_joined.toString().equals(instructionName) ||
					EventType.stream_started.toString().equals(instructionName)) {				
				for (StreamController controller : participants) {
					ParticipantImpl participantImpl = (ParticipantImpl) controller;
					List <CallView> streams = participantImpl.getCalls();
					// A participant with no calls gets one built from its stream id, type and
					// options, so add_stream always has a stream to add; recording mirrors
					// isSending.
					if (streams.isEmpty()) {
						StreamInfoImpl streamInfo = new StreamInfoImpl(participantImpl,
								participantImpl.getStreamId(), participantImpl.getStreamType(),
								participantImpl.getStreamOptions(), null);
						streamInfo.setRecording(participantImpl.isSending());
						streams.add(streamInfo);
					}
					
					ConversationStreams.handleStreamChange(conversation, InstructionType.add_stream,
							participantImpl.getName(), streams);
				}
			} else if (InstructionType.remove_stream.toString().equals(instructionName) ||
					EventType.stream_removed.toString().equals(instructionName) ||
					EventType.stream_left.toString().equals(instructionName) ||
					EventType.stream_rejected.toString().equals(instructionName)) {
				for (StreamController controller : participants) {
					ParticipantImpl part = (ParticipantImpl) controller;					
					String streamId = part.getStreamId();
					CallView streamInfo = controller.getCall(streamId);
					// A stream the participant does not know is still built and passed, so the
					// removal is dispatched anyway.
					if (streamInfo == null) {
						streamInfo = new StreamInfoImpl(
								part, streamId, part.getStreamType(), part.getStreamOptions(), null);
					}
					
					ConversationStreams.handleStreamChange(
							conversation, InstructionType.remove_stream, controller.getName(), Arrays.asList(streamInfo));
				}				
			} else if (InstructionType.begin_record.toString().equals(instructionName) ||
					EventType.recording_started.toString().equals(instructionName)) {
				setRecordingState(conversation, all, participants, true);	
			} else if (InstructionType.end_record.toString().equals(instructionName) ||
					EventType.recording_ended.toString().equals(instructionName)) {
				setRecordingState(conversation, all, participants, false);			
			} else if (InstructionType.media_direction.toString().equals(instructionName) ||
					EventType.stream_changed.toString().equals(instructionName)) {				
				for (StreamController controller : participants) {
					// update stream info
					ParticipantImpl source = (ParticipantImpl) controller;
					// source is the participant parsed from the message; target is the
					// conversation's own, whose stream receives the options and profile. Streams
					// the target lacks are skipped.
					ParticipantImpl target = (ParticipantImpl) conversation.getParticipant(source.getName());					
					String streamId = source.getStreamId();
					StreamInfoImpl streamInfo = (StreamInfoImpl) target.getCall(streamId);
					if (streamInfo == null)
						continue;
					streamInfo.applyOptions(source.getStreamOptions());
					// update profile
					CallView callView = source.getCall(streamId);
					if (callView != null) {
						SessionState profile = callView.getSessionState();
						if (profile != null)
							streamInfo.setProfile(profile);
					}
					if (target.getListener() != null)
						target.getListener().onEvent(EventType.stream_changed, streamId);
				}
			} else if (EventType.profile_updated.name().equals(instructionName) ||
					EventType.stream_active.name().equals(instructionName) ||
					EventType.sidebar_created.name().equals(instructionName)) {
				for (StreamController controller : participants) {
					List<CallView> streams = new ArrayList<CallView>();

					// With a stream id set, only the first call matching it is passed; without
					// one, all of the participant's calls are passed.
					String streamId = ((ParticipantImpl) controller).getStreamId();
					if (streamId != null) {						
						Collection<CallView> callViews = controller.getCalls();
						for (CallView callView : callViews) {
							if (streamId.equals(callView.getId())) {
								streams.add(callView);
								break;
							}
						}
					} else {						
						streams.addAll(controller.getCalls());
					}

					// valueOf cannot fail here because the name already matched one of the three
					// event names.
					EventType event = EventType.valueOf(instructionName);
					// pass streams filtered by ID if it was set. or all streams of the participant 
					ConversationStreams.handleParticipantEvent(conversation, event, controller.getName(), streams);
				}
			}
		}
	}

	private void processRelayMessage(ConversationImpl conversation, AudioVideoStream stream, String from, Relay.Message relayMessage) {
		Log.d(TAG, "Received relay message from : " +from+ ", message is : " + relayMessage.toJson().toString());

		// Without a listener, the whole relay message is dropped, including internal tags.
		if (conversation.getListener()==null) {
			Log.w(TAG, "ConversationEventObserver is not set for conversation, so ignore relay message!");
			return;
		}

		for (Relay.Command relayCommand : relayMessage.getCommands()) {
			Log.d(TAG, "Have relay command message : " + relayCommand.toJson().toString());
			String name = relayCommand.getDirective();
			List arguments = relayCommand.getArguments();

			MediaState mediaState = null;
			// For media_direction, the first argument becomes a MediaState and arguments is
			// nulled, so the listener receives one or the other. An empty argument list skips the
			// command.
			if (name.equals(InstructionType.media_direction.name())) {
				if (arguments.isEmpty()) continue;
				mediaState = MediaState.fromJson(new JSONObject((Map) arguments.get(0)));
				arguments = null;
			}
			conversation.getListener().onCallStarted(conversation, stream, from, name, mediaState, arguments);
		}

		for (Relay.Text relayText : relayMessage.getText()) {
			Log.d(TAG, "Have relay text message : " + relayText.toJson().toString());
			conversation.getListener().onMessage(conversation, from, relayText.getThread(),
					relayText.getContent());
		}
		
		for (Relay.Tag relayTag : relayMessage.getData()) {
			Log.d(TAG, "Have relay data message : " + relayTag.toJson().toString());
			String tagName = relayTag.getTag();
			Map tagData = relayTag.getContent();
			// Tags with this prefix are consumed here and never reach onCallEvent.
			if (tagName != null && tagName.startsWith("__wsc_internal_")) {
				// internal messages are handled here and not passed to the listener
				if (tagName.startsWith("__wsc_internal_quality_monitor_new_status__")) {
					ParticipantImpl sender = (ParticipantImpl) conversation.getParticipant(from);
					List<CallView> senderCalls = sender != null ? sender.getCalls() : null;
					// Quality status is attached to the sender's first call; a sender with no
					// calls is ignored.
					CallView callView = (senderCalls == null || senderCalls.isEmpty()) ? null : senderCalls.get(0);
					if (callView != null) {
						for (Object o :  tagData.entrySet()) {
							Map.Entry<String, String> entry = (Map.Entry<String, String>) o;
							MediaFlow flow = MediaFlow.getExperienceFactor(entry.getKey());
							JSONObject topQualityMonitor = null;
							try {
								topQualityMonitor = new JSONObject(entry.getValue());
							} catch (JSONException e) {
								Log.e(TAG, e.getMessage());
							}
							if (topQualityMonitor == null)
								Log.e(TAG, "Got empty json for relay __wsc_internal_quality_monitor_new_status__");
							else {
								String description = topQualityMonitor.optString("hints");
								long quality;
								// A non-numeric value skips only that entry; the other entries are
								// still read.
								try {
									quality = Long.parseLong(topQualityMonitor.optString("value"));
								} catch (NumberFormatException e) {
									Log.e(TAG, "Got invalid value for relay __wsc_internal_quality_monitor_new_status__");
									continue;
								}
								NetworkQuality internal_quality = NetworkQuality.getByCode(quality);

								StatsMarker marker =  (StatsMarker) callView.getStatistics().getMarkers().get(flow);
							}
						}
					}
				}
				continue;
			}
			conversation.getListener().onCallEvent(conversation, from, relayTag.getTag(), relayTag.getContent());
		}
	}

	private void processShutdown(ConversationImpl conversation, AudioVideoStream stream, Message message) {
		MediaCall.CallState state = stream.getConnectionState();
		Log.d(TAG, "Processing shutdown for conversation with " + conversation.getStreams().size() + " streams, AV" +
				" stream to shutdown has id:" + stream.getId() + ", type:" + stream.getType() + ", state: " + state);
		// Tracks are removed and the stream unregistered only when other streams remain and this
		// one is established, failed or in error. The connection always processes the message
		// afterwards.
		if (conversation.getStreams().size() > 1 &&
				(state == MediaCall.CallState.ESTABLISHED ||
						state == MediaCall.CallState.FAILED ||
						state == MediaCall.CallState.ERROR)) {
			Log.d(TAG, "=== (conversation) doShutdownMessage ===");
			PeerConnection peerConnection = stream.getConnection().getPeerConnection();
			// clear tracks
			RtpSender sender;
			for (RtpSender rtpSender : peerConnection.getSenders()) {
				sender = rtpSender;
				if (sender.track() != null) {
					peerConnection.removeTrack(sender);
				}
			}
			// unregister stream from participant
			conversation.getStreams().remove(stream.getId());
			((ParticipantImpl) conversation.getDefaultParticipant()).removeStream(stream.getId());
			// unpublish Call only if there is no more streams left
			if (conversation.getStreams().size() == 0) {
				conversation.getSession().getDefaultController().withKey(conversation.getEndedKey());
			}
		}
		stream.getConnection().process(message);
	}

	private void setRecordingState(ConversationImpl conversation, boolean all, List<StreamController> participants,
			boolean recording) {
		
		// "*" or an empty participant list applies recording to the whole conversation.
		if ((all || participants.isEmpty())) {
			conversation.setRecording(recording);
			
			ClientEventListener listener = conversation.getListener();
			if (listener != null) {
				listener.onVisibilityChanged(recording);
			}
		} else {
			for (StreamController controller : participants) {
				ParticipantImpl participant = (ParticipantImpl) conversation.getParticipant(controller.getName());
				StreamInfoImpl stream = (StreamInfoImpl) participant.getCall(participant.getStreamId());
				stream.setRecording(recording);
				
				if (participant.getListener() != null) {
					EventType eventType = recording ? EventType.recording_started : EventType.recording_ended;
					participant.getListener().onEvent(eventType, participant.getStreamId());							
				}
			}			
		}
	}	

	@Override
	public void handle(ConversationImpl conversation, Message message) {
		String streamId = null;

		// MESSAGE types stop here and are never forwarded down the chain.
		if (MessageType.MESSAGE != message.getControl().getType()) {
			getNext().handle(conversation, message);
			return;
		}
		List<String> instructions = new ArrayList<String>();
		List<StreamController> participants = new ArrayList<StreamController>();
		boolean all = false;
		String controllerName = null;

		// Instructions gather from the single instruction name, the instruction list and the event
		// type, in that order.
		if (FrameHelper.getInstructionName(message) != null) {
			instructions.add(FrameHelper.getInstructionName(message));
		}

		List<Instruction> instrList = FrameHelper.getInstructions(message);
		if (instrList != null) {
			for (Instruction instr : instrList) {
				instructions.add(instr.getInstructionName().toString());
			}
		}

		controllerName = FrameHelper.getParticipant(message);
		if (controllerName != null) {
			// "*" marks the message conversation-wide.
			if ("*".equals(controllerName)) {
				all = true;
			} else {
				// This participant is built from the frame only to carry the name and stream id;
				// it is not the conversation's registered participant.
				ParticipantImpl participant = new ParticipantImpl(controllerName, conversation);
				participant.setStreamId(FrameHelper.getStreamId(message));
				participants.add(participant);
			}
		}

		Event event = FrameHelper.getEvent(message);
		if (event != null) {
			instructions.add(event.getEventType().toString());
			// The loop stops at the first "*"; participants listed before it stay in the list.
			for (StreamController controller : event.getParticipants()) {
				if("*".equals(controller.getName())) {
					all = true;
					break;
				}
				participants.add(controller);
			}
		}

		String _conversationId = FrameHelper.getConversationKey(message);
		String _conversationTopic = FrameHelper.getConversationTopic(message);
		streamId = FrameHelper.getStreamId(message);

		// Falls back to the screen-share stream; if neither exists, the message is dropped.
		AudioVideoStream stream = (AudioVideoStream) conversation.getStream(streamId);
		if (stream == null) {
			stream = (ScreenShareStream) conversation.getScreenShareStream(streamId);
		}
		if (stream == null)
			return;

		if (Action.COMPLETE == Action.getAction(message)) {
			// An existing conversation key is never overwritten.
			if (conversation.getKey() == null && _conversationId != null)
				conversation.setKey(_conversationId);
			if (_conversationTopic != null)
				conversation.setTopic(_conversationTopic);
			if (FrameHelper.getSidebar(message) != null) {
				conversation.setSessionId(FrameHelper.getSidebar(message));
			}

			// if begin_record instruction then mark conversation as recording
			for (String instr : instructions) {
				if (InstructionType.begin_record.toString().equals(instr) ||
						EventType.recording_started.toString().equals(instr)) {

					conversation.setRecording(true);

					final ClientEventListener listener = conversation.getListener();
					if (listener != null)
						listener.onVisibilityChanged(true);
				}
			}

			stream.getConnection().process(message);
			RecordingState conversationInfo = FrameHelper.getConversationInfo(message);
			// Conversation info in the response is applied directly; without it, an enquiry is
			// sent instead.
			if (conversationInfo != null) {
				ConversationStreams.handleEnquiryResponse(conversation, conversationInfo);
			} else {
				ConversationStreams.dispatchEnquiry(conversation);
			}
		} else if (Action.NOTIFY == Action.getAction(message)) {
			// A NOTIFY that carries instructions is handled as stream events and does not reach
			// the connection.
			if (!instructions.isEmpty()) {
				dispatchStreamEvents(conversation, instructions, participants, all);
			}
			else if (_conversationId != null) {
				// a keyed notification without instructions is not passed to the connection
				return;
			} else {
				stream.getConnection().process(message);
			}
		} else if (Action.RELAY == Action.getAction(message)) {
			Relay relay = FrameHelper.getRelay(message);
			for (Relay.Message relayMessage : relay.getMessages()) {
				processRelayMessage(conversation, stream, relay.getFrom(), relayMessage);
			}
		} else if (Action.SHUTDOWN == Action.getAction(message)) {
			MediaCall.CallState state = stream.getConnectionState();
			// SHUTDOWN is ignored once the connection has ended, failed or errored.
			if(state == MediaCall.CallState.ENDED || state == MediaCall.CallState.ERROR || state == MediaCall.CallState.FAILED) {
				Log.d(TAG, "Ignore SHUTDOWN message because the state is: " + state);
				return;
			}
			else {
				processShutdown(conversation, (AudioVideoStream) stream, message);
				return;
			}
		} else {
			// Any other action goes straight to the stream's connection.
			stream.getConnection().process(message);
		}
	}
}
