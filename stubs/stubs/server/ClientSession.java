// Loopback replacement of the signalling server for runs and tests: the server's state for one
// client session (sequences, acknowledgements, resend queue, calls, frames seen), kept across sockets.
package stubs.server;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.json.JSONObject;

/** One client session: survives socket drops, numbers the server's frames and resends unacknowledged ones. */
public final class ClientSession {
    private final SignalingServer server;
    private final String id;
    private final String tag;
    private final List<JSONObject> received = new ArrayList<>();
    private final List<JSONObject> sent = new ArrayList<>();
    private final List<SignalingServer.Upgrade> upgrades = new ArrayList<>();
    private final Deque<JSONObject> unacked = new ArrayDeque<>();
    private final Map<String, CallLeg> calls = new LinkedHashMap<>();
    private final AtomicInteger pings = new AtomicInteger();
    private volatile String userName;
    private volatile Session socket;
    private volatile int registers;
    private int lastInbound;
    /** Sequences taken in: the client may put a frame on the wire after a later-numbered one. */
    private final java.util.Set<Integer> inbound = new java.util.HashSet<>();
    private int outSeq;
    private int lastAckSent;

    ClientSession(SignalingServer server, String id, String tag) {
        this.server = server;
        this.id = id;
        this.tag = tag;
    }

    public String getId() {
        return id;
    }

    // The subsession id given in register responses (the client keeps it as its remote tag).
    public String getTag() {
        return tag;
    }

    // The user name from the register request's initiator.
    public String getUserName() {
        return userName;
    }

    public SignalingServer getServer() {
        return server;
    }

    // The last sequence received from the client (what a reconnect answer reports as sslr).
    public synchronized int getLastInboundSequence() {
        return lastInbound;
    }

    // The last sequence the server gave to one of its own frames.
    public synchronized int getLastOutboundSequence() {
        return outSeq;
    }

    // Sequences of the server frames the client has not acknowledged yet.
    public synchronized List<Integer> getUnackedSequences() {
        List<Integer> l = new ArrayList<>();
        for (JSONObject f : unacked) {
            l.add(Frames.sequence(f));
        }
        return l;
    }

    // Register requests seen: 1 after the first connect, +1 per reconnect.
    public int getRegisterCount() {
        return registers;
    }

    public int getPingCount() {
        return pings.get();
    }

    public boolean isConnected() {
        Session s = socket;
        return s != null && s.isOpen();
    }

    // Upgrade requests (headers, query) of every socket this session used, oldest first.
    public synchronized List<SignalingServer.Upgrade> getUpgrades() {
        return new ArrayList<>(upgrades);
    }

    // Copies of all JSON frames received from the client, oldest first.
    public List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    // All frames the server sent to (or queued for) the client, oldest first.
    public synchronized List<JSONObject> getSent() {
        return new ArrayList<>(sent);
    }

    // Number of received frames with this type and action (null matches any).
    public int count(String type, String action) {
        int n = 0;
        for (JSONObject f : getReceived()) {
            if (matches(f, type, action)) {
                n++;
            }
        }
        return n;
    }

    // The first received frame (oldest first, including earlier ones) matching the predicate, or
    // null after the timeout.
    public JSONObject awaitFrame(Predicate<JSONObject> predicate, long timeoutMs) throws InterruptedException {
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

    // The first received frame with this type and action (null matches any), or null after the
    // timeout.
    public JSONObject awaitFrame(String type, String action, long timeoutMs) throws InterruptedException {
        return awaitFrame(f -> matches(f, type, action), timeoutMs);
    }

    private static boolean matches(JSONObject f, String type, String action) {
        return (type == null || type.equals(Frames.type(f))) && (action == null || action.equals(Frames.action(f)));
    }

    public synchronized Collection<CallLeg> getCalls() {
        return new ArrayList<>(calls.values());
    }

    // A call by its key (see CallLeg#getKey()).
    public synchronized CallLeg getCall(String key) {
        return calls.get(key);
    }

    // The most recently created call, or null.
    public synchronized CallLeg getLastCall() {
        CallLeg last = null;
        for (CallLeg c : calls.values()) {
            last = c;
        }
        return last;
    }

    synchronized void putCall(CallLeg leg) {
        calls.remove(leg.getKey());
        calls.put(leg.getKey(), leg);
    }

    // ---- sockets

    synchronized void attach(Session s, SignalingServer.Upgrade upgrade) {
        socket = s;
        if (upgrade != null) {
            upgrades.add(upgrade);
        }
    }

    synchronized void detach(Session s) {
        if (socket == s) {
            socket = null;
        }
    }

    Session socket() {
        return socket;
    }

    // Closes the current socket with a WebSocket close frame (e.g. 1000, 1001, 1008).
    public void closeSocket(int code, String reason) throws IOException {
        Session s = socket;
        if (s != null) {
            s.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(code), reason));
        }
    }

    void countPing() {
        pings.incrementAndGet();
    }

    synchronized void sendRaw(String text) {
        Session s = socket;
        if (s != null && s.isOpen()) {
            try {
                s.getBasicRemote().sendText(text);
            } catch (IOException | IllegalStateException e) {
                server.log("send failed on " + id + ": " + e);
            }
        }
    }

    // ---- inbound

    // Sequence and acknowledgement bookkeeping, then dispatch; called for every JSON frame of this
    // session.
    void onInbound(JSONObject frame, boolean newSession) {
        String type = Frames.type(frame);
        Integer seq = Frames.sequence(frame);
        boolean duplicate = false;
        synchronized (this) {
            Integer ack = Frames.ackSequence(frame);
            if (ack != null) {
                ackUpTo(ack);
            } else if ("acknowledgement".equals(type) && seq != null) {
                ackUpTo(seq);
            }
            if (seq != null && !"acknowledgement".equals(type)) {
                duplicate = !inbound.add(seq);
                lastInbound = Math.max(lastInbound, seq);
            }
        }
        synchronized (received) {
            received.add(frame);
            received.notifyAll();
        }
        if ("acknowledgement".equals(type)) {
            return;
        }
        if (duplicate) {
            server.log("duplicate sequence " + seq + " on " + id + " ignored");
        } else {
            server.dispatch(this, frame, newSession);
        }
        if (seq != null && server.settings().standaloneAcks) {
            synchronized (this) {
                if (lastAckSent < seq) {
                    sendAck(frame, seq);
                }
            }
        }
    }

    private void ackUpTo(int seq) {
        while (!unacked.isEmpty() && Frames.sequence(unacked.peekFirst()) <= seq) {
            unacked.removeFirst();
        }
    }

    // An acknowledgement without subsession (so the client routes it to its register package, which
    // ignores it): ack_sequence = the client frame's sequence, action and correlation copied.
    private void sendAck(JSONObject acked, int seq) {
        JSONObject ack = Frames.create("acknowledgement", Frames.action(acked), "register", id, null,
                Frames.correlationId(acked));
        Frames.put(Frames.control(ack), "ack_sequence", seq);
        if (server.settings().ackWithSequence) {
            Frames.put(Frames.control(ack), "sequence", seq);
        }
        lastAckSent = Math.max(lastAckSent, seq);
        write(ack);
    }

    // The register response: a new session gets a numbered response, a reconnect gets sslr and the
    // resends.
    void onRegister(JSONObject request, boolean reconnect) {
        registers++;
        String initiator = Frames.headerString(request, "initiator");
        if (initiator != null) {
            userName = initiator;
        }
        JSONObject r = Frames.reply(request, "response");
        JSONObject c = Frames.control(r);
        Frames.put(c, "session_id", id);
        Frames.put(c, "subsession_id", tag);
        Frames.put(c, "message_state", "final");
        JSONObject h = Frames.header(r);
        Frames.put(h, "response_code", 200);
        Frames.put(h, "initiator", initiator);
        Frames.put(h, "target", initiator);
        if (server.settings().enableVerbose) {
            Frames.put(h, "enable_verbose", true);
        }
        synchronized (this) {
            if (!reconnect) {
                send(r, false);
                return;
            }
            Integer cslr = Frames.integer(request, "header", "cslr");
            if (cslr != null) {
                ackUpTo(cslr);
            }
            Frames.put(h, "sslr", lastInbound);
            Frames.put(c, "ack_sequence", lastInbound);
            lastAckSent = Math.max(lastAckSent, lastInbound);
            write(r);
            for (JSONObject f : new ArrayList<>(unacked)) {
                Frames.put(Frames.control(f), "ack_sequence", lastInbound);
                server.log("resend " + Frames.sequence(f) + " to " + id);
                write(f);
            }
        }
    }

    // ---- outbound

    // Sends a frame to the client, numbered (sequence, ack_sequence) and kept until acknowledged.
    public void send(JSONObject frame) {
        send(frame, true);
    }

    synchronized void send(JSONObject frame, boolean keepForResend) {
        JSONObject c = Frames.control(frame);
        if (!c.has("version")) {
            Frames.put(c, "version", Frames.VERSION);
        }
        Frames.put(c, "session_id", id);
        Frames.put(c, "sequence", ++outSeq);
        Frames.put(c, "ack_sequence", lastInbound);
        lastAckSent = Math.max(lastAckSent, lastInbound);
        if (keepForResend) {
            unacked.addLast(frame);
        }
        write(frame);
    }

    private synchronized void write(JSONObject frame) {
        sent.add(frame);
        Session s = socket;
        if (s == null || !s.isOpen()) {
            server.log("queued for " + id + ": " + Frames.describe(frame));
            return;
        }
        server.log("> " + id + " " + frame);
        try {
            s.getBasicRemote().sendText(frame.toString());
        } catch (IOException | IllegalStateException e) {
            server.log("send failed on " + id + ": " + e);
        }
    }

    @Override
    public String toString() {
        return "ClientSession{" + id + ", user=" + userName + ", connected=" + isConnected() + "}";
    }
}
