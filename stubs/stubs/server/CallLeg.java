// Loopback replacement of the signalling server for runs and tests: the far end of one call
// (call package, or a conversation stream), answering or placing offers as the client expects.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** The far end of one call: START/18x/PRACK/2xx/complete, trickle, shutdown, re-offers and glare. */
public final class CallLeg {
    /** OFFERED: an offer is out (either way); RINGING: 18x given or received; ANSWERED: 2xx sent, complete awaited. */
    public enum State { OFFERED, RINGING, ANSWERED, ESTABLISHED, REJECTED, ENDED }

    private final ClientSession session;
    private final String pkg;
    private final String subsessionId;
    private final String streamId;
    private final String streamType;
    private final boolean fromClient;
    private final Sdp.Identity identity = new Sdp.Identity();
    private final List<String> candidates = new ArrayList<>();
    private final List<JSONObject> frames = new ArrayList<>();
    private volatile State state;
    private String clientUser;
    private String farUser;
    private String remoteSdp;
    private String localSdp;
    private String correlationId;
    private String pendingOffer;
    private boolean awaitingPrack;
    private boolean reofferAnswered;
    private Integer errorCode;
    private JSONObject startRequest;
    private String audioDirection = "sendrecv";
    private String videoDirection = "sendrecv";

    private CallLeg(ClientSession session, String pkg, String subsessionId, String streamId, String streamType,
                    boolean fromClient) {
        this.session = session;
        this.pkg = pkg;
        this.subsessionId = subsessionId;
        this.streamId = streamId;
        this.streamType = streamType;
        this.fromClient = fromClient;
    }

    // The key a call is filed under: package|subsession|stream_id.
    public static String key(String pkg, String subsessionId, String streamId) {
        return pkg + "|" + subsessionId + "|" + (streamId == null ? "" : streamId);
    }

    static String key(JSONObject frame) {
        return key(Frames.pkg(frame), Frames.subsessionId(frame), Frames.headerString(frame, "stream_id"));
    }

    // A leg for a START offer from the client.
    static CallLeg fromClient(ClientSession session, JSONObject start) {
        CallLeg leg = new CallLeg(session, Frames.pkg(start), Frames.subsessionId(start),
                Frames.headerString(start, "stream_id"), Frames.headerString(start, "stream_type"), true);
        leg.clientUser = Frames.headerString(start, "initiator");
        String target = Frames.headerString(start, "target");
        leg.farUser = target != null ? target : session.getServer().settings().farEndName;
        return leg;
    }

    // A leg the server starts: sends START with its own offer (directions null = section left out).
    static CallLeg towardsClient(ClientSession session, String pkg, String subsessionId, String streamId,
                                 String audioDirection, String videoDirection) {
        CallLeg leg = new CallLeg(session, pkg, subsessionId, streamId, streamId == null ? null : "audiovideo", false);
        leg.clientUser = session.getUserName();
        leg.farUser = session.getServer().settings().farEndName;
        leg.audioDirection = audioDirection;
        leg.videoDirection = videoDirection;
        session.putCall(leg);
        synchronized (leg) {
            leg.sendOffer();
        }
        return leg;
    }

    public String getKey() {
        return key(pkg, subsessionId, streamId);
    }

    public String getPackage() {
        return pkg;
    }

    public String getSubsessionId() {
        return subsessionId;
    }

    public String getStreamId() {
        return streamId;
    }

    public State getState() {
        return state;
    }

    // True when the client placed the call, false when the server did.
    public boolean isFromClient() {
        return fromClient;
    }

    public synchronized String getRemoteSdp() {
        return remoteSdp;
    }

    public synchronized String getLocalSdp() {
        return localSdp;
    }

    // Candidate lines (a=candidate:..., with their a=mid: lines) trickled by the client.
    public synchronized List<String> getCandidates() {
        return new ArrayList<>(candidates);
    }

    // The call-package frames the client sent for this call.
    public synchronized List<JSONObject> getFrames() {
        return new ArrayList<>(frames);
    }

    // error_code of the last ERROR the client sent for this call (e.g. 491, 603), or null.
    public synchronized Integer getErrorCode() {
        return errorCode;
    }

    // The START request the client sent first (headers such as conversation_key), or null.
    public synchronized JSONObject getStartRequest() {
        return startRequest;
    }

    public boolean isFinished() {
        State s = state;
        return s == State.ENDED || s == State.REJECTED;
    }

    // ---- frames from the client

    synchronized void onClientFrame(JSONObject f) {
        frames.add(f);
        String type = Frames.type(f);
        String action = Frames.action(f);
        if ("request".equals(type) && "start".equals(action)) {
            onOffer(f);
        } else if ("request".equals(type) && "prack".equals(action)) {
            // No reply: the client's started/active states reject any non-START response.
            if (awaitingPrack) {
                awaitingPrack = false;
                scheduleFinal();
            }
        } else if ("message".equals(type) && "complete".equals(action)) {
            if (state == State.ANSWERED) {
                state = State.ESTABLISHED;
                session.getServer().onEstablished(this);
            }
            reofferAnswered = false;
        } else if ("message".equals(type) && "trickle".equals(action)) {
            String c = Frames.str(f, "payload", "candidates");
            if (c != null) {
                for (String line : c.split("\r?\n")) {
                    if (!line.isEmpty()) {
                        candidates.add(line);
                    }
                }
            }
        } else if ("message".equals(type) && "shutdown".equals(action)) {
            state = State.ENDED;
        } else if ("response".equals(type) && "start".equals(action)) {
            onClientAnswer(f);
        } else if ("error".equals(type)) {
            errorCode = Frames.integer(f, "header", "error_code");
            if (pendingOffer != null && state == State.ESTABLISHED) {
                pendingOffer = null;
            } else if ("start".equals(action)) {
                pendingOffer = null;
                state = State.REJECTED;
            }
        }
    }

    private void onOffer(JSONObject f) {
        ServerSettings s = session.getServer().settings();
        String sdp = Frames.sdp(f);
        if (state == State.ESTABLISHED) {
            if (pendingOffer != null || s.glareOnReoffer) {
                session.send(error(f, 491, "Glare"));
                return;
            }
            if (sdp == null) {
                session.send(error(f, 400, "Missing SDP"));
                return;
            }
            remoteSdp = sdp;
            localSdp = Sdp.answer(sdp, identity, identity.nextVersion());
            correlationId = Frames.correlationId(f);
            reofferAnswered = true;
            session.send(response(f, s.finalCode, true, localSdp));
            return;
        }
        if (state != null) {
            session.send(error(f, 491, "Request pending"));
            return;
        }
        startRequest = f;
        correlationId = Frames.correlationId(f);
        if (s.refuseCode > 0) {
            state = State.REJECTED;
            session.send(error(f, s.refuseCode, s.refuseReason));
            return;
        }
        if (sdp == null) {
            state = State.REJECTED;
            session.send(error(f, 400, "Missing SDP"));
            return;
        }
        remoteSdp = sdp;
        localSdp = Sdp.answer(sdp, identity, identity.version);
        state = State.OFFERED;
        if (s.provisionalCode > 100 && s.provisionalCode < 200) {
            JSONObject p = response(f, s.provisionalCode, false, s.provisionalWithSdp ? localSdp : null);
            if (s.prackRequested) {
                Frames.put(Frames.header(p), "prack_requested", true);
                Frames.put(Frames.header(p), "reliable", true);
                awaitingPrack = true;
            }
            state = State.RINGING;
            session.send(p);
            if (awaitingPrack) {
                return;
            }
        }
        scheduleFinal();
    }

    private void scheduleFinal() {
        long delay = session.getServer().settings().answerDelayMs;
        if (delay <= 0) {
            sendFinal();
        } else {
            session.getServer().timer().schedule(() -> {
                synchronized (CallLeg.this) {
                    sendFinal();
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void sendFinal() {
        if (startRequest == null || (state != State.OFFERED && state != State.RINGING)) {
            return;
        }
        state = State.ANSWERED;
        session.send(response(startRequest, session.getServer().settings().finalCode, true, localSdp));
    }

    private void onClientAnswer(JSONObject f) {
        String sdp = Frames.sdp(f);
        if (sdp == null) {
            if (state == State.OFFERED) {
                state = State.RINGING;
            }
            return;
        }
        remoteSdp = sdp;
        String corr = pendingOffer != null ? pendingOffer : correlationId;
        pendingOffer = null;
        session.send(message("complete", corr));
        state = State.ESTABLISHED;
    }

    // ---- actions towards the client

    private void sendOffer() {
        int version = state == null ? identity.version : identity.nextVersion();
        localSdp = Sdp.offer(identity, version, audioDirection, videoDirection);
        pendingOffer = "s" + session.getServer().nextId();
        if (state == null) {
            correlationId = pendingOffer;
            state = State.OFFERED;
        }
        JSONObject start = frame("request", "start", pendingOffer);
        Frames.put(Frames.payload(start), "sdp", localSdp);
        session.send(start);
    }

    // Sends a new offer on an established call (the client answers it, or replies ERROR 491 on
    // glare).
    public synchronized void reoffer(String audioDirection, String videoDirection) {
        if (state != State.ESTABLISHED) {
            throw new IllegalStateException("Call not established: " + state);
        }
        this.audioDirection = audioDirection;
        this.videoDirection = videoDirection;
        sendOffer();
    }

    // Sends trickle candidates, e.g. "a=mid:0\r\na=candidate:...\r\n".
    public synchronized void trickle(String candidatesText) {
        JSONObject t = message("trickle", correlationId);
        Frames.put(Frames.payload(t), "candidates", candidatesText);
        session.send(t);
    }

    // Ends the call from the far end: MESSAGE shutdown (a reason is put in header.reason).
    public synchronized void hangup(String reason) {
        JSONObject m = message("shutdown", correlationId);
        Frames.put(Frames.header(m), "reason", reason);
        state = State.ENDED;
        session.send(m);
    }

    // Whether the last re-offer from the client was answered and its complete is still awaited.
    public synchronized boolean isReofferAnswered() {
        return reofferAnswered;
    }

    // ---- frame builders

    private JSONObject frame(String type, String action, String correlation) {
        JSONObject f = Frames.create(type, action, pkg, session.getId(), subsessionId, correlation);
        Frames.put(Frames.header(f), "initiator", farUser);
        Frames.put(Frames.header(f), "target", clientUser);
        Frames.put(Frames.header(f), "stream_id", streamId);
        Frames.put(Frames.header(f), "stream_type", streamType);
        return f;
    }

    private JSONObject message(String action, String correlation) {
        return frame("message", action, correlation);
    }

    private JSONObject response(JSONObject request, int code, boolean last, String sdp) {
        JSONObject r = frame("response", Frames.action(request), Frames.correlationId(request));
        Frames.put(Frames.control(r), "message_state", last ? "final" : "subsequent");
        Frames.put(Frames.header(r), "response_code", code);
        Frames.put(Frames.payload(r), "sdp", sdp);
        return r;
    }

    private JSONObject error(JSONObject request, int code, String reason) {
        JSONObject e = frame("error", Frames.action(request), Frames.correlationId(request));
        Frames.put(Frames.header(e), "error_code", code);
        Frames.put(Frames.header(e), "reason", reason);
        return e;
    }

    @Override
    public String toString() {
        return "CallLeg{" + getKey() + ", " + state + (fromClient ? ", from client" : ", towards client") + "}";
    }
}
