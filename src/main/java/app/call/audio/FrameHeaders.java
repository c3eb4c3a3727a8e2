package app.call.audio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;

import org.json.JSONArray;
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
    public static Frame createModifyFrame(Conversation conversation) {
        ConversationImpl conversationImpl = (ConversationImpl) conversation;
        // The action starts as modify; callers may override it afterwards, as sendEnquiry does.
        Frame newframe = FrameFactory.createFrame(
                Control.Type.REQUEST, Action.MODIFY.getValue(),
                conversationImpl.getPackage().getPackageType(),
                conversationImpl.getPackage().getSession().getSessionId(),
                conversationImpl.getId(), null);
        newframe.getHeaders().setInitiator(
                conversationImpl.getPrimaryManager().getLocalId());
        // Replaces any extension headers on the new frame. Key, topic and context are always
        // written; sidebar is written only when there is a remote id.
        Map<String, Object> extMap = new HashMap<>();
        extMap.put("conversation_key", conversation.getKey());
        extMap.put("conversation_topic", conversationImpl.getTopic());
        extMap.put("web_context", new JSONObject(conversation.getContext()));
        if (conversation.getRemoteId() != null) {
            extMap.put("sidebar", conversation.getRemoteId());
        }
        newframe.getHeaders().setExtensionHeaders(extMap);
        return newframe;
    }

    public static void addEnquiryData(Frame newframe, EnquiryData data) {
        newframe.getHeaders().addExtensionHeader("enquiry_data", data.toJson());
    }

    public static void addInstructions(Frame newframe, List<Instruction> instructionList) {
        // A null or empty list adds no instructions header at all.
        if ((instructionList != null) && !instructionList.isEmpty()) {
            JSONArray instructions = new JSONArray();
            for (Instruction instruction : instructionList) {
                instructions.put(instruction.toJson());
            }
            newframe.getHeaders().addExtensionHeader("instructions", instructions);
        }
    }

    public static void addRelay(Frame frame, MessageEnvelope messageEnvelope) {
        frame.getHeaders().addExtensionHeader("relay", messageEnvelope.toJson());
    }

    public static void addStreamId(Frame frame, String id) {
        frame.getHeaders().addExtensionHeader("stream_id", id);
    }

    public static void addStreamProfile(Frame frame, PauseState profile) {
        frame.getHeaders().addExtensionHeader("stream_profile", profile.toJson());
    }

    public static void addStreamType(Frame frame, String type) {
        frame.getHeaders().addExtensionHeader("stream_type", type);
    }

}
