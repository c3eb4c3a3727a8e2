// Loopback replacement of the signalling server for runs and tests: builds the far end's SDP
// (answers computed from the client's offers, and its own offers).
package stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** SDP text for the far end: an answer mirrors the offer's m-sections and mids with directions reversed. */
public final class Sdp {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CRLF = "\r\n";

    /** The far end's ICE and DTLS identity; one per call, kept across re-negotiations. */
    public static final class Identity {
        public final String sessionId = String.valueOf(1_000_000_000L + (RANDOM.nextLong() & 0x7fffffffL));
        public final String ufrag = token(8);
        public final String pwd = token(24);
        public final String fingerprint = fingerprint();
        int version = 1;

        // The o= version; bumped for every new description, the session id stays.
        public int nextVersion() {
            return ++version;
        }
    }

    private Sdp() {
    }

    // The answer to an offer: same m-sections, formats and mids, reversed directions, own ICE/DTLS
    // lines.
    public static String answer(String offer, Identity id, int version) {
        List<List<String>> sections = new ArrayList<>();
        List<String> session = new ArrayList<>();
        List<String> current = session;
        for (String line : offer.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                current = new ArrayList<>();
                sections.add(current);
            }
            current.add(line);
        }
        String sessionDirection = direction(session);
        boolean bundle = contains(session, "a=group:BUNDLE");
        boolean trickle = contains(session, "a=ice-options:") && String.join(" ", session).contains("trickle");

        StringBuilder body = new StringBuilder();
        List<String> acceptedMids = new ArrayList<>();
        for (List<String> section : sections) {
            String[] m = section.get(0).substring(2).split(" ");
            boolean rejected = m.length > 1 && "0".equals(m[1]);
            String mid = value(section, "a=mid:");
            StringBuilder mline = new StringBuilder("m=").append(m[0]).append(' ').append(rejected ? "0" : "9");
            for (int i = 2; i < m.length; i++) {
                mline.append(' ').append(m[i]);
            }
            body.append(mline).append(CRLF).append("c=IN IP4 0.0.0.0").append(CRLF);
            for (String line : section) {
                if (line.startsWith("b=") && !rejected) {
                    body.append(line).append(CRLF);
                }
            }
            if (mid != null) {
                body.append("a=mid:").append(mid).append(CRLF);
            }
            if (rejected) {
                continue;
            }
            if (mid != null) {
                acceptedMids.add(mid);
            }
            String dir = direction(section);
            boolean sectionTrickle = trickle || (contains(section, "a=ice-options:")
                    && String.join(" ", section).contains("trickle"));
            body.append("a=ice-ufrag:").append(id.ufrag).append(CRLF);
            body.append("a=ice-pwd:").append(id.pwd).append(CRLF);
            if (sectionTrickle) {
                body.append("a=ice-options:trickle").append(CRLF);
            }
            body.append("a=fingerprint:sha-256 ").append(id.fingerprint).append(CRLF);
            body.append("a=setup:").append(answerSetup(value(section, "a=setup:"), value(session, "a=setup:"))).append(CRLF);
            if (!"application".equals(m[0])) {
                body.append("a=").append(reverse(dir != null ? dir : sessionDirection != null ? sessionDirection : "sendrecv")).append(CRLF);
            }
            for (String line : section) {
                if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")
                        || line.startsWith("a=extmap:") || line.equals("a=rtcp-mux") || line.equals("a=rtcp-rsize")
                        || line.startsWith("a=sctp-port:") || line.startsWith("a=sctpmap:")
                        || line.startsWith("a=max-message-size:")) {
                    body.append(line).append(CRLF);
                }
            }
        }
        StringBuilder out = new StringBuilder();
        out.append("v=0").append(CRLF)
                .append("o=- ").append(id.sessionId).append(' ').append(version).append(" IN IP4 0.0.0.0").append(CRLF)
                .append("s=-").append(CRLF)
                .append("t=0 0").append(CRLF);
        if (bundle && !acceptedMids.isEmpty()) {
            out.append("a=group:BUNDLE ").append(String.join(" ", acceptedMids)).append(CRLF);
        }
        return out.append(body).toString();
    }

    // An offer from the far end: audio then video sections; a null direction leaves that section
    // out.
    public static String offer(Identity id, int version, String audioDirection, String videoDirection) {
        StringBuilder out = new StringBuilder();
        List<String> mids = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        int mid = 0;
        if (audioDirection != null) {
            mids.add(String.valueOf(mid));
            body.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 0").append(CRLF);
            common(body, id, mid++, audioDirection);
            body.append("a=rtpmap:111 opus/48000/2").append(CRLF)
                    .append("a=fmtp:111 minptime=10;useinbandfec=1").append(CRLF)
                    .append("a=rtpmap:0 PCMU/8000").append(CRLF);
        }
        if (videoDirection != null) {
            mids.add(String.valueOf(mid));
            body.append("m=video 9 UDP/TLS/RTP/SAVPF 96 97").append(CRLF);
            common(body, id, mid++, videoDirection);
            body.append("a=rtpmap:96 VP8/90000").append(CRLF)
                    .append("a=rtcp-fb:96 nack").append(CRLF)
                    .append("a=rtcp-fb:96 nack pli").append(CRLF)
                    .append("a=rtcp-fb:96 ccm fir").append(CRLF)
                    .append("a=rtpmap:97 rtx/90000").append(CRLF)
                    .append("a=fmtp:97 apt=96").append(CRLF);
        }
        out.append("v=0").append(CRLF)
                .append("o=- ").append(id.sessionId).append(' ').append(version).append(" IN IP4 0.0.0.0").append(CRLF)
                .append("s=-").append(CRLF)
                .append("t=0 0").append(CRLF);
        if (!mids.isEmpty()) {
            out.append("a=group:BUNDLE ").append(String.join(" ", mids)).append(CRLF);
        }
        return out.append(body).toString();
    }

    private static void common(StringBuilder body, Identity id, int mid, String direction) {
        body.append("c=IN IP4 0.0.0.0").append(CRLF)
                .append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF)
                .append("a=ice-ufrag:").append(id.ufrag).append(CRLF)
                .append("a=ice-pwd:").append(id.pwd).append(CRLF)
                .append("a=ice-options:trickle").append(CRLF)
                .append("a=fingerprint:sha-256 ").append(id.fingerprint).append(CRLF)
                .append("a=setup:actpass").append(CRLF)
                .append("a=mid:").append(mid).append(CRLF)
                .append("a=").append(direction).append(CRLF)
                .append("a=rtcp-mux").append(CRLF);
    }

    // sendonly and recvonly swap; sendrecv and inactive stay.
    public static String reverse(String direction) {
        if ("sendonly".equals(direction)) {
            return "recvonly";
        }
        if ("recvonly".equals(direction)) {
            return "sendonly";
        }
        return direction;
    }

    // The mids of an SDP in order.
    public static List<String> mids(String sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mids.add(line.substring(6));
            }
        }
        return mids;
    }

    // The direction attribute of each m-section in order ("sendrecv" when absent).
    public static List<String> directions(String sdp) {
        List<String> dirs = new ArrayList<>();
        String current = null;
        boolean inSection = false;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (inSection) {
                    dirs.add(current == null ? "sendrecv" : current);
                }
                inSection = true;
                current = null;
            } else if (inSection && isDirection(line)) {
                current = line.substring(2);
            }
        }
        if (inSection) {
            dirs.add(current == null ? "sendrecv" : current);
        }
        return dirs;
    }

    private static String answerSetup(String offered, String sessionOffered) {
        String s = offered != null ? offered : sessionOffered;
        return "active".equals(s) ? "passive" : "active";
    }

    private static String direction(List<String> lines) {
        String dir = null;
        for (String line : lines) {
            if (isDirection(line)) {
                dir = line.substring(2);
            }
        }
        return dir;
    }

    private static boolean isDirection(String line) {
        return line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive");
    }

    private static boolean contains(List<String> lines, String prefix) {
        return value(lines, prefix) != null;
    }

    private static String value(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Thirty-two random bytes written as hex pairs, not the SHA-256 of any certificate. A real
     * WebRTC endpoint advertises the hash of its DTLS certificate, and the peer checks the
     * handshake against it, so no real DTLS session can be completed against this value.
     */
    private static String fingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }
}
