package relay.handler;

import java.util.List;

import app.signaling2.Action;
import app.signaling2.ControlHeader.MessageType;
import app.net.signaling.message.Message;
import app.signaling.CallView;
import app.signaling.ErrorResponse;
import app.callbacks.ClientEventListener;
import app.relay.Event.EventType;
import app.relay.Instruction;
import app.relay.Instruction.InstructionType;
import app.stream.AudioVideoStream;
import app.stream.ConversationImpl;
import app.stream.ParticipantImpl;
import app.stream.StreamInfoImpl;
import app.call.audio.ConversationStreams;
import app.call.audio.FrameHelper;

/**
 * Handles only ERROR control messages; every other type is forwarded unchanged to the next
 * handler.
 */
public class StreamControlHandler extends ChainedHandler {
	
	private void setRecordingState(ConversationImpl conversation, Message message, String participantName,
			boolean recording) {
		// "*" targets the whole conversation (recording flag plus visibility callback); any other
		// name targets that participant's stream, found by the message's stream id.
		if (!"*".equals(participantName)) {
			ParticipantImpl participant =
					(ParticipantImpl) conversation.getParticipant(participantName);
			String streamId = FrameHelper.getStreamId(message);
			StreamInfoImpl stream = (StreamInfoImpl) participant.getCall(streamId);
			stream.setRecording(recording);
			
			if (participant.getListener() != null) {
				EventType eventType = recording ? EventType.recording_started : EventType.recording_ended;
				participant.getListener().onEvent(eventType, streamId);							
			}
		} else {
			conversation.setRecording(recording);
			
			ClientEventListener listener = conversation.getListener();
			if (listener != null) {
				listener.onVisibilityChanged(recording);
			}
		}
	}
	
	private void processStreamEvents(ConversationImpl conversation, Message message, List<Instruction> instructions) {
		String participantName = FrameHelper.getParticipant(message);
		// With no instructions, only the status is reported.
		if (instructions == null || instructions.isEmpty()) {
			sendStatus(conversation, message);
			return;
		}

		// An error undoes each instruction: add_stream is answered with a remove, remove_stream
		// re-adds calls, and recording flags are set to the opposite value.
		for (Instruction instruction : instructions) {
			InstructionType type = instruction.getInstructionName();

			if (InstructionType.add_stream == type) {				
				if (participantName != null) {									
					ConversationStreams.handleStreamChange(conversation, InstructionType.remove_stream, participantName, null);
				}
			} else if (InstructionType.remove_stream == type) {
				// Calls are re-added only when the last removed participant has the same name as
				// the one in the message.
				if (conversation.getLastRemovedParticipant() != null
						&& conversation.getLastRemovedParticipant().getName().equals(participantName)) {
					List<CallView> calls = conversation.getLastRemovedParticipant().getCalls();														
					ConversationStreams.handleStreamChange(conversation, InstructionType.add_stream, participantName, calls);
				}	
			} else if (InstructionType.begin_record == type) {
				setRecordingState(conversation, message, participantName, false);
			} else if (InstructionType.end_record == type) {
				setRecordingState(conversation, message, participantName, true);
			}
		}
		sendStatus(conversation, message);
	}
	
	/**
	 * Status code comes from the header's package type and is paired with the subsession id;
	 * nothing is sent without a listener.
	 */
	private void sendStatus(ConversationImpl conversation, Message message) {
		if (conversation.getListener() != null) {
			ErrorResponse status = new ErrorResponse(
					ErrorResponse.StatusCode.getStatusCode(message.getHeader().getPackageType()),
					message.getHeader().getSubsessionId());
			conversation.getListener().onPeerState(status);
		}
	}
	
	@Override
	public void handle(ConversationImpl conversation, Message message) {
		if (MessageType.ERROR != message.getControl().getType()) {
			getNext().handle(conversation, message);
			return;
		}
		
		String streamId = FrameHelper.getStreamId(message);
		AudioVideoStream stream = (AudioVideoStream) conversation.getStream(streamId);
		List<Instruction> instructions = FrameHelper.getInstructions(message);
		// A START error for a known stream goes to that stream's connection; anything else,
		// including an unknown stream, goes through instruction handling.
		if (Action.START == Action.getAction(message) && stream != null) {
			stream.getConnection().process(message);
		} else {			
			processStreamEvents(conversation, message, instructions);
		}		 
	}
 
}
