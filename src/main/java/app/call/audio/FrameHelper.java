/*
 * Reads and writes typed values in the header properties of signaling messages. Setters turn
 * domain objects into JSON under fixed property keys. Getters reverse this: for object-valued keys
 * they accept either a JSONObject or its JSON text, and for text keys they turn empty strings into
 * null. createConversationFrame builds a MODIFY request for a conversation and seeds its header
 * with the conversation key, topic, context and optional sidebar id, which the matching getters
 * read back. All members are static and keep no state between calls.
 */
package app.call.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.relay.EnquiryData;
import app.relay.Event;
import app.relay.Instruction;
import app.relay.RecordingState;
import app.relay.Relay;
import app.signaling.ConversationSession;
import app.signaling.SessionState;
import app.signaling2.Action;
import app.signaling2.Message;
import app.signaling2.MessageFactory;
import app.signaling2.MessageType;
import app.stream.ConversationImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FrameHelper {
	
	private static final String TAG = FrameHelper.class.getName();

	/**
	 * Treats a missing or empty property as absent, so callers get either null or a non-empty
	 * string; the value must be a String or null, since any other type fails the cast.
	 */
	private static String asNonEmptyString(Object value) {
        String s = (String)value;
		if ((value != null) && (!s.isEmpty())) {
			return s;
		}
		return null;
	}

	/**
	 * Returns null when the property is missing or its text is not valid JSON; a JSONObject is
	 * used as is, while any other non-String type fails the cast.
	 */
	public static RecordingState getConversationInfo(Message frame) {
		Object propValue = frame.getHeader().getProperties().get("conversation_info");
		if (propValue == null) {
			return null;
		}
		JSONObject descriptor;
		if ((propValue instanceof JSONObject)) {
			descriptor = (JSONObject)propValue;
		} else {
			try {
				descriptor = new JSONObject((String)propValue);
			} catch (JSONException e) {
				return null;
			}
		}
		return RecordingState.fromJson(descriptor);
	}
	
	public static Message createConversationFrame(ConversationSession convSession) {
		// The session must be a ConversationImpl, because the routing, conversation id, user and
		// topic used below come only from that class.
		ConversationImpl convImpl = (ConversationImpl)convSession;

		// The request is addressed to the routing target and destination id and carries the
		// conversation id; the last argument is passed as null.
		Message frame = MessageFactory.create(MessageType.REQUEST, Action.MODIFY.getValue(), convImpl.getRouting().getTo(),
				convImpl.getRouting().getDestination().getId(), convImpl.getConversationId(), null);

		frame.getHeader().setFromId(convImpl.getUser().getUserId());

		// getConversationKey, getConversationTopic and getSidebar read these same keys back.
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("conversation_key", convSession.getKey());
		props.put("conversation_topic", convImpl.getTopic());
		props.put("web_context", new JSONObject(convSession.getContext()));
        // The sidebar entry is added only when a local id exists, so getSidebar returns null for
        // frames built without one.
        if (convSession.getLocalId() != null) {
			props.put("sidebar", convSession.getLocalId());
		}
		frame.getHeader().setProperties(props);
		
		return frame;
	}

	public static boolean isSupported(Message message) {
		return false;
	}
	
	public static void setStreamId(Message frame, String streamId) {
		frame.getHeader().setProperty("stream_id", streamId);
	}
	
	public static void setInstructions(Message frame, List<Instruction> instructions) {
		// A null or empty list leaves the header untouched rather than writing an empty array.
		if ((instructions == null) || (instructions.isEmpty())) {
			return;
		}
		JSONArray instructionsJson = new JSONArray();

		int count = instructions.size();
		// Each instruction becomes one JSON element in list order, and getInstructions rebuilds
		// the list in that same order.
		for (int i = 0; i < count; i++) {
            Instruction instruction = instructions.get(i);
			instructionsJson.put(instruction.toJson());
		}
		frame.getHeader().setProperty("instructions", instructionsJson);
	}
	
	public static void setStreamProfile(Message frame, SessionState streamProfile) {
		frame.getHeader().setProperty("stream_profile", streamProfile.toJson());
	}
	
	public static void setEnquiryData(Message frame, EnquiryData enquiryData) {
		frame.getHeader().setProperty("enquiry_data", enquiryData.toJson());
	}
	
	public static void setRelay(Message frame, Relay relay) {
		frame.getHeader().setProperty("relay", relay.toJson());
	}
	
	public static String getConversationKey(Message frame) {
		return asNonEmptyString(frame.getHeader().getProperties().get("conversation_key"));
	}

	public static void setStreamType(Message frame,String streamType) {
		frame.getHeader().setProperty("stream_type",streamType);
	}
	
	public static String getConversationTopic(Message frame) {
		return asNonEmptyString(frame.getHeader().getProperties().get("conversation_topic"));
	}

	/**
	 * Accepts the property as a JSONObject or as JSON text; a missing or empty text value yields
	 * null before any parsing is tried.
	 */
	public static EnquiryData getEnquiryData(Message frame) {
		JSONObject descriptor = null;
		try {
			Object propValue = frame.getHeader().getProperties().get("enquiry_data");
			if ((propValue instanceof JSONObject)) {
				descriptor = (JSONObject)propValue;
			} else {
				String text = asNonEmptyString((String)propValue);
				if (text == null) {
					return null;
				}
				descriptor = new JSONObject(text);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to retrieve EnquiryData form Frame, " + e.getMessage());
		}
		return EnquiryData.fromJson(descriptor);
	}
	
	public static Event getEvent(Message frame) {
		Object propValue = frame.getHeader().getProperties().get("event");
		if (propValue == null) {
			return null;
		}
		JSONObject descriptor;
		if ((propValue instanceof JSONObject)) {
			descriptor = (JSONObject)propValue;
		} else {
			try {
				descriptor = new JSONObject((String)propValue);
			} catch (JSONException e) {
				return null;
			}
		}
		return Event.fromJson(descriptor);
	}
	
	public static String getInstructionName(Message frame) {
		return asNonEmptyString(frame.getHeader().getProperties().get("instruction_name"));
	}
	
	public static List<Instruction> getInstructions(Message frame) {
		Log.d(TAG,"Building instructions list from frame");
		// The property must already be a JSONArray, as setInstructions stores it; JSON text is not
		// parsed here and fails the cast.
		JSONArray instructionsJson = (JSONArray)frame.getHeader().getProperties().get("instructions");
		// Null and empty arrays both give null, not an empty list, which matches setInstructions
		// never writing an empty array.
		if ((instructionsJson == null) || (instructionsJson.length() == 0)) {
			return null;
		}
		List<Instruction> instructions = new ArrayList<Instruction>();
		int count = instructionsJson.length();
		for (int i = 0; i < count; i++) {
			JSONObject descriptor;
			try {
				Log.d(TAG,".. processing instructions string : " + instructions);
				descriptor = instructionsJson.getJSONObject(i);
				instructions.add(Instruction.fromJson(descriptor));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to retrieve Instruction form Frame, " + e.getMessage());
				return null;
			}
		}
		Log.d(TAG,"returning " + instructions);
		return instructions;
	}
	
	public static String getParticipant(Message frame) {
		return asNonEmptyString(frame.getHeader().getProperties().get("participant"));
	}
	
	/**
	 * Same lookup as getEnquiryData: an object is taken directly, missing or empty text gives
	 * null, and other text is parsed.
	 */
	public static Relay getRelay(Message frame) {
		JSONObject descriptor = null;
		try {
			Object propValue = frame.getHeader().getProperties().get("relay");
			if ((propValue instanceof JSONObject)) {
				descriptor = (JSONObject)propValue;
			} else {
				String text = asNonEmptyString((String)propValue);
				if (text == null) {
					return null;
				}
				descriptor = new JSONObject(text);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to retrieve Relay form Frame, " + e.getMessage());
		}
		return Relay.fromJson(descriptor);
	}
	
	public static String getSidebar(Message frame) {
		return asNonEmptyString(frame.getHeader().getProperties().get("sidebar"));
	}
	
	public static String getStreamId(Message frame) {
		return asNonEmptyString(frame.getHeader().getProperties().get("stream_id"));
	}

	public static String getStreamType(Message frame) {
		return asNonEmptyString(frame.getHeader().getProperties().get("stream_type"));
	}
}
