// Loopback replacement of the signalling server for runs and tests: the far-end participant of
// conversations, which a test drives (reads the client's conversation frames, sends frames back).
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** The conversation-package peer: gets every conversation frame, answers requests unless a test takes over. */
public final class FarEnd {
    /** Lets a test answer a client frame itself: return the frame to send, or null for the automatic answer. */
    public interface Responder {
        JSONObject respond(ClientSession session, JSONObject frame);
    }

    private final SignalingServer server;
    private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
    private final List<JSONObject> received = new ArrayList<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private volatile Responder responder;
    private volatile boolean autoRespond = true;

    FarEnd(SignalingServer server) {
        this.server = server;
    }

    public String getName() {
        return server.settings().farEndName;
    }

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    // With false, client requests get no automatic answer (a test answers through respond()).
    public void setAutoRespond(boolean autoRespond) {
        this.autoRespond = autoRespond;
    }

    // The next conversation frame from any client (consumed from a queue), or null after the
    // timeout.
    public JSONObject poll(long timeoutMs) throws InterruptedException {
        return inbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    // All conversation frames received so far, oldest first.
    public List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    // The first conversation frame (including earlier ones) matching the predicate, or null after
    // the timeout.
    public JSONObject await(Predicate<JSONObject> predicate, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            int checked = 0;
            while (true) {
                for (; checked < received.size(); checked++) {
                    if (predicate.test(received.get(checked))) {
                        return received.get(checked);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    // The first conversation frame with this type and action (null matches any).
    public JSONObject await(String type, String action, long timeoutMs) throws InterruptedException {
        return await(f -> (type == null || type.equals(Frames.type(f)))
                && (action == null || action.equals(Frames.action(f))), timeoutMs);
    }

    // The conversation key the far end uses for a conversation id (from the client's frames, else
    // generated).
    public String keyFor(String conversationId) {
        return keys.computeIfAbsent(String.valueOf(conversationId), c -> "key-" + c);
    }

    // ---- inbound

    // Every conversation-package frame; call frames (handled by CallLeg) are seen but not answered
    // here.
    void onFrame(ClientSession session, JSONObject f, boolean callFrame) {
        String key = Frames.headerString(f, "conversation_key");
        if (key != null && !key.isEmpty()) {
            keys.putIfAbsent(String.valueOf(Frames.subsessionId(f)), key);
        }
        synchronized (received) {
            received.add(f);
            received.notifyAll();
        }
        inbox.add(f);
        if (callFrame) {
            return;
        }
        Responder r = responder;
        JSONObject reply = r != null ? r.respond(session, f) : null;
        if (reply != null) {
            session.send(reply);
        } else if (autoRespond && "request".equals(Frames.type(f))) {
            autoAnswer(session, f);
        }
    }

    private void autoAnswer(ClientSession session, JSONObject request) {
        String action = String.valueOf(Frames.action(request));
        switch (action) {
            case "enquiry":
                session.send(enquiryResponse(session, request));
                break;
            case "reliableRelay":
                session.send(relayResponse(request));
                break;
            case "modify": {
                JSONObject r = response(request, 200);
                Frames.copyHeader(request, r, "instructions");
                Frames.copyHeader(request, r, "stream_profile");
                session.send(r);
                break;
            }
            default:
                session.send(response(request, 200));
        }
    }

    // ---- answers computed from requests

    // RESPONSE (final, response_code) to a request: correlation, ids, stream and conversation
    // headers copied.
    public JSONObject response(JSONObject request, int code) {
        JSONObject r = Frames.reply(request, "response");
        Frames.put(Frames.control(r), "message_state", "final");
        Frames.put(Frames.header(r), "response_code", code);
        Frames.put(Frames.header(r), "initiator", getName());
        Frames.put(Frames.header(r), "target", Frames.headerString(request, "initiator"));
        Frames.put(Frames.header(r), "conversation_key", keyFor(Frames.subsessionId(request)));
        Frames.copyHeader(request, r, "conversation_topic");
        Frames.copyHeader(request, r, "sidebar");
        return r;
    }

    // The enquiry answer: enquiry_data echoed, conversation_info with recording_status, the
    // web_context of the enquiry, and the far end as a participant.
    public JSONObject enquiryResponse(ClientSession session, JSONObject request) {
        JSONObject r = response(request, 200);
        JSONObject enquiry = Frames.header(request).optJSONObject("enquiry_data");
        if (enquiry == null) {
            String text = Frames.headerString(request, "enquiry_data");
            enquiry = text == null ? null : Frames.parse(text);
        }
        Frames.put(Frames.header(r), "enquiry_data", enquiry);
        JSONObject info = new JSONObject();
        Frames.put(info, "recording_status", server.settings().recording);
        Object web = enquiry != null ? enquiry.opt("web_context") : null;
        if (web == null) {
            web = Frames.header(request).opt("web_context");
        }
        Frames.put(info, "web_context", web instanceof String ? Frames.parse((String) web) : web);
        JSONArray participants = new JSONArray();
        if (server.settings().farEndInConversation) {
            JSONObject p = new JSONObject();
            Frames.put(p, "uri", getName());
            Frames.put(p, "stream_id", "far-" + Frames.subsessionId(request));
            Frames.put(p, "stream_type", "audiovideo");
            participants.put(p);
        }
        Frames.put(info, "participants", participants);
        Frames.put(Frames.header(r), "conversation_info", info);
        return r;
    }

    // The far end's final answer to a reliableRelay request: same msgId and relayId, from = far
    // end.
    public JSONObject relayResponse(JSONObject request) {
        JSONObject r = response(request, 200);
        JSONObject in = relayOf(request);
        JSONObject relay = new JSONObject();
        Frames.put(relay, "from", getName());
        Frames.put(relay, "relayId", in == null ? null : in.opt("relayId"));
        Frames.put(relay, "msgId", in == null ? null : in.opt("msgId"));
        Frames.put(relay, "messages", new JSONArray());
        Frames.put(Frames.header(r), "relay", relay);
        return r;
    }

    private static JSONObject relayOf(JSONObject f) {
        JSONObject h = Frames.header(f);
        JSONObject relay = h.optJSONObject("relay");
        if (relay == null && h.optString("relay", "").startsWith("{")) {
            relay = Frames.parse(h.optString("relay"));
        }
        return relay;
    }

    // ---- frames the far end sends

    // Sends a test-built frame answering a client request (response_code, headers added), returns
    // it.
    public JSONObject respond(ClientSession session, JSONObject request, int code, Map<String, ?> headers) {
        JSONObject r = response(request, code);
        putAll(r, headers);
        session.send(r);
        return r;
    }

    // Sends a conversation-package frame of any type/action to the client; headers may be null.
    public JSONObject send(ClientSession session, String type, String action, String conversationId,
                           String streamId, Map<String, ?> headers) {
        JSONObject f = Frames.create(type, action, "conversation", session.getId(), conversationId,
                "f" + server.nextId());
        Frames.put(Frames.header(f), "initiator", getName());
        Frames.put(Frames.header(f), "target", session.getUserName());
        Frames.put(Frames.header(f), "stream_id", streamId);
        if (streamId != null) {
            Frames.put(Frames.header(f), "stream_type", "audiovideo");
        }
        Frames.put(Frames.header(f), "conversation_key", keyFor(conversationId));
        putAll(f, headers);
        session.send(f);
        return f;
    }

    // MESSAGE notify, e.g. headers {"instructions": [{"instruction_name": "add_stream", ...}]} or
    // {"participant": "*"}.
    public JSONObject notify(ClientSession session, String conversationId, String streamId, Map<String, ?> headers) {
        return send(session, "message", "notify", conversationId, streamId, headers);
    }

    // MESSAGE complete for a conversation stream (conversation_key, topic; optional
    // conversation_info in headers).
    public JSONObject complete(ClientSession session, String conversationId, String streamId, Map<String, ?> headers) {
        return send(session, "message", "complete", conversationId, streamId, headers);
    }

    // MESSAGE shutdown for a conversation stream.
    public JSONObject shutdown(ClientSession session, String conversationId, String streamId, String reason) {
        JSONObject f = Frames.create("message", "shutdown", "conversation", session.getId(), conversationId,
                "f" + server.nextId());
        Frames.put(Frames.header(f), "initiator", getName());
        Frames.put(Frames.header(f), "stream_id", streamId);
        Frames.put(Frames.header(f), "reason", reason);
        session.send(f);
        return f;
    }

    // A relay command from the far end: MESSAGE relay, or REQUEST reliableRelay when reliable (the
    // client answers that with RESPONSE reliableRelay). header.relay = {from, relayId, msgId,
    // messages: [{uri, commands: [{directive, arguments}]}]}.
    public JSONObject relay(ClientSession session, String conversationId, String streamId, String directive,
                            List<?> arguments, boolean reliable) {
        int n = server.nextId();
        JSONObject command = new JSONObject();
        Frames.put(command, "directive", directive);
        Frames.put(command, "arguments", arguments == null ? new JSONArray() : JSONObject.wrap(arguments));
        JSONObject message = new JSONObject();
        Frames.put(message, "uri", session.getUserName());
        Frames.put(message, "commands", Frames.array(command));
        JSONObject relay = new JSONObject();
        Frames.put(relay, "from", getName());
        Frames.put(relay, "relayId", "fr" + n);
        Frames.put(relay, "msgId", "fm" + n);
        Frames.put(relay, "messages", Frames.array(message));
        return send(session, reliable ? "request" : "message", reliable ? "reliableRelay" : "relay",
                conversationId, streamId, Map.of("relay", relay));
    }

    // The conversation MESSAGE complete sent when a conversation stream call is established.
    void onStreamEstablished(ClientSession session, CallLeg leg) {
        JSONObject start = leg.getStartRequest();
        Map<String, Object> h = new HashMap<>();
        if (start != null) {
            for (String k : new String[] {"conversation_topic", "sidebar"}) {
                String v = Frames.headerString(start, k);
                if (v != null) {
                    h.put(k, v);
                }
            }
        }
        complete(session, leg.getSubsessionId(), leg.getStreamId(), h);
    }

    private static void putAll(JSONObject f, Map<String, ?> headers) {
        if (headers != null) {
            for (Map.Entry<String, ?> e : headers.entrySet()) {
                Frames.put(Frames.header(f), e.getKey(), e.getValue());
            }
        }
    }
}
