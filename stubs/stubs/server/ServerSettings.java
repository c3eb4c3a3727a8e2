// Loopback replacement of the signalling server for runs and tests: settings a test or a run can
// change while the server runs.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mutable settings of the loopback signalling server; fields are read at each use. */
public final class ServerSettings {
    // ICE servers returned to iceEnquiry; empty by default (no fixed addresses).
    public final List<IceServer> iceServers = new CopyOnWriteArrayList<>();
    // When set, an upgrade whose "Authorization: Bearer: <token>" differs is refused with HTTP 401.
    public volatile String requiredToken;
    // When set, sent as Set-Cookie on every upgrade response (the client replays cookies).
    public volatile String setCookie;
    // Raw ping text the client sends and the pong text answered (the apps use "Q" and "A").
    public volatile String pingText = "Q";
    public volatile String pongText = "A";
    // Adds "enable_verbose": true to register responses.
    public volatile boolean enableVerbose;
    // Sends an acknowledgement frame for each sequenced client frame that got no sequenced reply.
    public volatile boolean standaloneAcks = true;
    // Also puts "sequence" (= the acked client sequence) in acknowledgement frames, as the client
    // does in its own.
    public volatile boolean ackWithSequence;

    // Non-zero: a START offer is refused with an ERROR start carrying this error_code.
    public volatile int refuseCode;
    public volatile String refuseReason = "Declined";
    // Non-zero (101-199): a provisional RESPONSE start with this response_code comes before the
    // final one.
    public volatile int provisionalCode;
    // With provisionalCode: marks the provisional reply with prack_requested and reliable, and
    // waits for PRACK.
    public volatile boolean prackRequested;
    // With provisionalCode: puts the answer SDP in the provisional reply too (early media).
    public volatile boolean provisionalWithSdp;
    // response_code of the final reply to START.
    public volatile int finalCode = 200;
    // Delay before the final reply to START, in ms.
    public volatile long answerDelayMs;
    // Answers a re-offer START from the client with ERROR 491 "Glare", as if the server re-offered
    // at the same time.
    public volatile boolean glareOnReoffer;
    // After a conversation-package stream is established, sends the conversation MESSAGE complete
    // for it.
    public volatile boolean completeStreamInConversation = true;

    // The far-end participant's name in calls and conversations.
    public volatile String farEndName = "agent";
    // Reports the far end as a participant in enquiry responses (conversation_info.participants).
    public volatile boolean farEndInConversation = true;
    // recording_status reported in enquiry responses.
    public volatile boolean recording;
    // Logs every frame in and out on stderr.
    public volatile boolean log = Boolean.getBoolean("stubs.server.log");

    // Adds an ICE server entry; lifetime in seconds (the client re-enquires after two thirds of
    // it).
    public ServerSettings addIceServer(List<String> urls, String username, String credential, long lifetime) {
        iceServers.add(new IceServer(urls, username, credential, lifetime));
        return this;
    }

    JSONArray iceServersJson() {
        JSONArray a = new JSONArray();
        for (IceServer s : iceServers) {
            a.put(s.toJson());
        }
        return a;
    }

    // Applies one "key=value" setting from a command line: token, cookie, ping, pong, verbose,
    // acks, ackWithSequence, refuse, refuseReason, provisional, prack, earlySdp, final,
    // answerDelay, glare, conversationComplete, farEnd, recording, log, and
    // ice=url[,url...]|username|credential|lifetime.
    public void apply(String setting) {
        int eq = setting.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("Expected key=value: " + setting);
        }
        String key = setting.substring(0, eq).trim();
        String v = setting.substring(eq + 1).trim();
        switch (key) {
            case "token": requiredToken = v; break;
            case "cookie": setCookie = v; break;
            case "ping": pingText = v; break;
            case "pong": pongText = v; break;
            case "verbose": enableVerbose = Boolean.parseBoolean(v); break;
            case "acks": standaloneAcks = Boolean.parseBoolean(v); break;
            case "ackWithSequence": ackWithSequence = Boolean.parseBoolean(v); break;
            case "refuse": refuseCode = Integer.parseInt(v); break;
            case "refuseReason": refuseReason = v; break;
            case "provisional": provisionalCode = Integer.parseInt(v); break;
            case "prack": prackRequested = Boolean.parseBoolean(v); break;
            case "earlySdp": provisionalWithSdp = Boolean.parseBoolean(v); break;
            case "final": finalCode = Integer.parseInt(v); break;
            case "answerDelay": answerDelayMs = Long.parseLong(v); break;
            case "glare": glareOnReoffer = Boolean.parseBoolean(v); break;
            case "conversationComplete": completeStreamInConversation = Boolean.parseBoolean(v); break;
            case "farEnd": farEndName = v; break;
            case "recording": recording = Boolean.parseBoolean(v); break;
            case "log": log = Boolean.parseBoolean(v); break;
            case "ice": {
                String[] p = v.split("\\|", -1);
                addIceServer(Arrays.asList(p[0].split(",")), p.length > 1 ? p[1] : null,
                        p.length > 2 ? p[2] : null, p.length > 3 ? Long.parseLong(p[3]) : -1);
                break;
            }
            default: throw new IllegalArgumentException("Unknown setting " + key);
        }
    }

    /** One iceServers entry: {urls[], username, credential, lifetime}. */
    public static final class IceServer {
        public final List<String> urls;
        public final String username;
        public final String credential;
        public final long lifetime;

        public IceServer(List<String> urls, String username, String credential, long lifetime) {
            this.urls = new ArrayList<>(urls);
            this.username = username;
            this.credential = credential;
            this.lifetime = lifetime;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            Frames.put(o, "urls", new JSONArray(urls));
            Frames.put(o, "username", username);
            Frames.put(o, "credential", credential);
            if (lifetime >= 0) {
                Frames.put(o, "lifetime", lifetime);
            }
            return o;
        }
    }
}
