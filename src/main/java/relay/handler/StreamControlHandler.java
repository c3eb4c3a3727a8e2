package relay.handler;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.signaling2.Action;
import app.signaling2.ControlHeader.MessageType;
import app.signaling2.Message;
import app.conversation.ConversationImpl;
import app.conversation.ParticipantImpl;
import app.conversation.StreamImpl;
import app.call.audio.FrameHeaders;
import listener.EventTag;
import recording.EventType;
import recording.Instruction.InstructionName;

/**
 * Handles only ERROR control messages; every other type is forwarded unchanged to the next
 * handler.
 */
public class StreamControlHandler extends ChainedHandler {
	private static final String TAG = StreamControlHandler.class.getCanonicalName();
	
	private void setRecordingState(ConversationImpl conversation, Message message, String participantName,
			boolean recording) {
		// "*" targets the whole conversation (recording callback); any other name targets that
		// participant's stream, found by the message's stream id.
		if (!"*".equals(participantName)) {
			ParticipantImpl participant =
					(ParticipantImpl) conversation.getWindowManager(participantName);
			String streamId = FrameHeaders.getString(message, "stream_id");
			if (participant != null && participant.getPresence() != null) {
				EventType eventType = recording ? EventType.recording_started : EventType.recording_ended;
				participant.getPresence().onStringEvent(eventType, streamId);							
			}
		} else {
			EventTag listener = conversation.getListener();
			if (listener != null) {
				listener.onRecordingChanged(recording);
			}
		}
	}
	
	private void processStreamEvents(ConversationImpl conversation, Message message, JSONArray instructions) {
		String participantName = FrameHeaders.getString(message, "participant");
		// With no instructions, only the status is reported.
		if (instructions == null || instructions.length() == 0) {
			sendStatus(message);
			return;
		}

		// An error undoes each instruction: add_stream is answered with a remove, remove_stream
		// re-adds the last removed participant's stream, and recording flags are set to the
		// opposite value.
		for (int i = 0; i < instructions.length(); i++) {
			String type = instructions.optJSONObject(i) == null ? null : instructions.optJSONObject(i).optString("instruction_name");

			if (InstructionName.add_stream.name().equals(type)) {
				if (participantName != null) {									
					MessageHandler2.handleStreamChange(conversation, InstructionName.remove_stream, descriptor(participantName, null));
				}
			} else if (InstructionName.remove_stream.name().equals(type)) {
				// The stream is re-added only when the last removed participant has the same name
				// as the one in the message.
				ParticipantImpl removed = conversation.getLastRemovedParticipant();
				if (removed != null && removed.getTitle().equals(participantName)) {
					MessageHandler2.handleStreamChange(conversation, InstructionName.add_stream, descriptor(participantName, removed.getStreamId()));
				}	
			} else if (InstructionName.begin_record.name().equals(type)) {
				setRecordingState(conversation, message, participantName, false);
			} else if (InstructionName.end_record.name().equals(type)) {
				setRecordingState(conversation, message, participantName, true);
			}
		}
		sendStatus(message);
	}

	private static JSONObject descriptor(String uri, String streamId) {
		try {
			return new JSONObject().put("uri", uri).put("stream_id", streamId);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private void sendStatus(Message message) {
		Log.w(TAG, "Error " + message.getHeader().getErrorCode() + " (" + message.getHeader().getReason()
				+ ") for " + message.getHeader().getAction());
	}
	
	@Override
	public void handle(ConversationImpl conversation, Message message) {
		if (MessageType.ERROR != message.getControl().getType()) {
			getNext().handle(conversation, message);
			return;
		}
		
		StreamImpl stream = stream(conversation, message);
		JSONArray instructions = FrameHeaders.getArray(message, "instructions");
		// A START error for a known stream goes to that stream's call; anything else, including
		// an unknown stream, goes through instruction handling.
		if (Action.START == Action.getAction(message) && stream != null) {
			stream.getCall().receiveFrame(message);
		} else {			
			processStreamEvents(conversation, message, instructions);
		}		 
	}
 
}
