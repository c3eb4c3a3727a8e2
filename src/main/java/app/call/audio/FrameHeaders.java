/*
 * Builds conversation signalling frames and reads and writes their custom headers.
 * createModifyFrame makes a request frame carrying the conversation's session, name, initiator and
 * identifying headers. Each add method puts one more custom header, and each get method reads one
 * back, turning empty or unreadable values into null.
 */
package app.call.audio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.signaling2.MessageFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.ConversationImpl;
import app.live.call.Conversation;
import app.live.call.PauseState;
import recording.EnquiryData;
import recording.Instruction;
import recording.MessageEnvelope;

/**
 * Common factory and builder logic for Conversation2 frames.
 */
public final class FrameHeaders {

    /**
     * Generates a new conversation2 modify request frame carrying the conversation headers.
     */
    public static Message createModifyFrame(Conversation conversation) {
        ConversationImpl conversationImpl = (ConversationImpl) conversation;
        // The session id comes from the handler's session, the same one sendEnquiry sends through;
        // the action stays modify until a caller sets another.
        Message newframe = MessageFactory.create(
                ControlHeader.MessageType.REQUEST, Action.MODIFY.getValue(),
                conversationImpl.getHandler().getPackageId(),
                conversationImpl.getHandler().getSession().getSessionId(),
                conversationImpl.getName(), null);
        // The initiator is the title of the conversation's primary manager.
        newframe.getHeader().setInitiator(
                conversationImpl.getPrimaryManager().getTitle());
        Map<String, Object> extMap = new HashMap<>();
        extMap.put("conversation_key", conversation.getKey());
        extMap.put("conversation_topic", conversationImpl.getTopic());
        // web_context is always set from the conversation's context, while sidebar is added only
        // when a remote id exists.
        extMap.put("web_context", new JSONObject(conversation.getContext()));
        if (conversation.getRemoteId() != null) {
            extMap.put("sidebar", conversation.getRemoteId());
        }
        newframe.getHeader().putAllCustomHeaders(extMap);
        return newframe;
    }

    public static void addEnquiryData(Message newframe, EnquiryData data) {
        newframe.getHeader().putCustomHeader("enquiry_data", data.toJson());
    }

    public static void addInstructions(Message newframe, List<Instruction> instructionList) {
        // A null or empty list adds no instructions header at all, rather than an empty array.
        if ((instructionList != null) && !instructionList.isEmpty()) {
            JSONArray instructions = new JSONArray();
            for (Instruction instruction : instructionList) {
                instructions.put(instruction.toJson());
            }
            newframe.getHeader().putCustomHeader("instructions", instructions);
        }
    }

    public static void addRelay(Message frame, MessageEnvelope messageEnvelope) {
        frame.getHeader().putCustomHeader("relay", messageEnvelope.toJson());
    }

    public static void addStreamId(Message frame, String id) {
        frame.getHeader().putCustomHeader("stream_id", id);
    }

    public static void addStreamProfile(Message frame, PauseState profile) {
        frame.getHeader().putCustomHeader("stream_profile", profile.toJson());
    }

    public static void addStreamType(Message frame, String type) {
        frame.getHeader().putCustomHeader("stream_type", type);
    }

    /**
     * A conversation header as text; absent or empty gives null.
     */
    public static String getString(Message frame, String name) {
        Object value = frame.getHeader().getCustomHeaders().get(name);
        // Non-text values come back through toString; a stored 5, for example, gives "5".
        return (value == null || "".equals(value)) ? null : value.toString();
    }

    /**
     * A conversation header holding a JSON object, or its text; absent or unreadable gives null.
     */
    public static JSONObject getObject(Message frame, String name) {
        Object value = frame.getHeader().getCustomHeaders().get(name);
        // A header stored as a JSONObject is returned as it is; any other value is parsed from its
        // text, so the string {"a":1} gives an object with a = 1.
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return value == null ? null : new JSONObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A conversation header holding a JSON array, or its text; absent or unreadable gives null.
     */
    public static JSONArray getArray(Message frame, String name) {
        Object value = frame.getHeader().getCustomHeaders().get(name);
        // Works like getObject, for arrays: text that does not parse as a JSON array gives null.
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        try {
            return value == null ? null : new JSONArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

}
