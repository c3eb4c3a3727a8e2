package relay.handler;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.call.audio.ConversationRequests;
import app.call.audio.FrameHeaders;
import app.conversation.ConversationImpl;
import app.conversation.StreamImpl;
import app.live.call.Call2;
import app.signaling2.Action;
import app.signaling2.ControlHeader.MessageType;
import app.signaling2.Message;
import listener.EventTag;
import recording.Instruction.InstructionName;

/**
 * Takes RESPONSE frames: the answer to an enquiry brings the conversation's participants and
 * recording state and starts the streams that waited for it; a modify answer is only logged; any
 * other response goes to the call of its stream.
 */
public class ResponseHandler extends ChainedHandler {
	private static final String TAG = ResponseHandler.class.getCanonicalName();

	/**
	 * Each reported participant is treated as an add_stream change. Only a true recording status is
	 * reported, and the web context is taken only while the local one is empty.
	 */
	static void handleEnquiryResponse(ConversationImpl conversation, JSONObject info) {
		Log.d(TAG, "Received conversation_info in enquiry response:" + info);
		JSONArray participants = info.optJSONArray("participants");
		for (int i = 0; participants != null && i < participants.length(); i++) {
			JSONObject participant = participants.optJSONObject(i);
			if (participant != null && !conversation.getLocalId().equals(participant.optString("uri"))) {
				MessageHandler2.handleStreamChange(conversation, InstructionName.add_stream, participant);
			}
		}
		EventTag listener = conversation.getListener();
		if (info.optBoolean("recording_status") && listener != null) {
			listener.onRecordingChanged(true);
		}
		JSONObject webContext = info.optJSONObject("web_context");
		if (conversation.getContext().isEmpty() && webContext != null && webContext.length() > 0) {
			Map<String, String> context = new HashMap<String, String>();
			for (Iterator<String> keys = webContext.keys(); keys.hasNext(); ) {
				String key = keys.next();
				context.put(key, webContext.optString(key));
			}
			conversation.setContext(context);
		}
	}

	@Override
	public void handle(ConversationImpl conversation, Message message) {
		if (MessageType.RESPONSE != message.getControl().getType()) {
			getNext().handle(conversation, message);
			return;
		}
		Action action = Action.getAction(message);
		if (Action.ENQUIRY == action) {
			JSONObject info = FrameHeaders.getObject(message, "conversation_info");
			if (info != null) {
				handleEnquiryResponse(conversation, info);
			}
			// The streams queued until the enquiry was answered start now.
			List<Call2> pending = new ArrayList<Call2>(conversation.getPendingStreams());
			conversation.getPendingStreams().clear();
			for (Call2 stream : pending) {
				ConversationRequests.startRecording((StreamImpl) stream);
			}
		} else if (Action.MODIFY == action) {
			Log.d(TAG, "Modify answered with " + message.getHeader().getResponseCode());
		} else {
			StreamImpl stream = stream(conversation, message);
			if (stream != null) {
				stream.getCall().receiveFrame(message);
			}
		}
	}
}
