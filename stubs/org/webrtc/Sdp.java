// Helper of this project's stand-in for the WebRTC library (no class of that library): reads the SDP text that the stand-in PeerConnection is given.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Sdp {
    static final class Section {
        final String media;
        final int port;
        final String proto;
        final String formats;
        String mid;
        String direction = "sendrecv";
        String ufrag;
        String setup;
        String msidStream;
        String msidTrack;
        long ssrc;
        final Map<String, String> rtpmaps = new LinkedHashMap<>();
        final Map<String, String> fmtps = new LinkedHashMap<>();
        final List<String> candidates = new ArrayList<>();

        Section(String media, int port, String proto, String formats) {
            this.media = media;
            this.port = port;
            this.proto = proto;
            this.formats = formats;
        }

        boolean sends() {
            return port != 0 && ("sendrecv".equals(direction) || "sendonly".equals(direction));
        }

        Map<String, String> codecs() {
            Map<String, String> codecs = new LinkedHashMap<>();
            for (String pt : formats.trim().split(" +")) {
                String codec = rtpmaps.get(pt);
                if (codec == null && "0".equals(pt)) {
                    codec = "PCMU/8000";
                } else if (codec == null && "8".equals(pt)) {
                    codec = "PCMA/8000";
                }
                if (codec != null) {
                    codecs.put(pt, codec);
                }
            }
            return codecs;
        }
    }

    final String sessionId;
    final List<Section> sections;

    private Sdp(String sessionId, List<Section> sections) {
        this.sessionId = sessionId;
        this.sections = sections;
    }

    int indexOf(String media) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).media.equals(media) && sections.get(i).port != 0) {
                return i;
            }
        }
        return -1;
    }

    static Sdp parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty SDP");
        }
        String sessionId = null;
        String ufrag = null;
        String setup = null;
        boolean versionSeen = false;
        List<Section> sections = new ArrayList<>();
        Section s = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (!versionSeen) {
                if (!"v=0".equals(line)) {
                    throw new IllegalArgumentException("SDP must start with v=0, got: " + line);
                }
                versionSeen = true;
            } else if (line.startsWith("o=")) {
                String[] f = line.substring(2).split(" ");
                if (f.length < 6) {
                    throw new IllegalArgumentException("Invalid o= line: " + line);
                }
                sessionId = f[1];
            } else if (line.startsWith("m=")) {
                String[] f = line.substring(2).split(" ", 4);
                int port;
                try {
                    port = Integer.parseInt(f.length > 2 ? f[1].split("/")[0] : "x");
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid m= line: " + line);
                }
                s = new Section(f[0], port, f[2], f.length > 3 ? f[3] : "");
                s.ufrag = ufrag;
                s.setup = setup;
                sections.add(s);
            } else if (line.startsWith("a=")) {
                String attribute = line.substring(2);
                int colon = attribute.indexOf(':');
                String name = colon < 0 ? attribute : attribute.substring(0, colon);
                String value = colon < 0 ? "" : attribute.substring(colon + 1);
                // Before the first m= line only ice-ufrag and setup are kept. Session-level
                // direction attributes, which SDP applies to every media section, are dropped, so
                // each section keeps its sendrecv default unless it has its own direction.
                if (s == null) {
                    if ("ice-ufrag".equals(name)) {
                        ufrag = value;
                    } else if ("setup".equals(name)) {
                        setup = value;
                    }
                    continue;
                }
                switch (name) {
                    case "mid": s.mid = value; break;
                    case "sendrecv": case "sendonly": case "recvonly": case "inactive": s.direction = name; break;
                    case "ice-ufrag": s.ufrag = value; break;
                    case "setup": s.setup = value; break;
                    case "candidate": s.candidates.add(attribute); break;
                    case "msid": setMsid(s, value); break;
                    case "ssrc": {
                        String[] f = value.split(" ", 2);
                        try {
                            // Only the first numeric a=ssrc value of a section is kept, and any
                            // later SSRCs, such as those of an SSRC group, are ignored.
                            if (s.ssrc == 0) {
                                s.ssrc = Long.parseLong(f[0]);
                            }
                        } catch (NumberFormatException ignored) {
                            // not a number: no ssrc
                        }
                        if (f.length > 1 && f[1].startsWith("msid:")) {
                            setMsid(s, f[1].substring(5));
                        }
                        break;
                    }
                    case "rtpmap": case "fmtp": {
                        String[] f = value.split(" ", 2);
                        if (f.length == 2) {
                            ("rtpmap".equals(name) ? s.rtpmaps : s.fmtps).put(f[0], f[1].trim());
                        }
                        break;
                    }
                    default: break;
                }
            }
        }
        return new Sdp(sessionId, sections);
    }

    private static void setMsid(Section s, String value) {
        if (s.msidStream == null) {
            String[] f = value.trim().split(" ");
            s.msidStream = f[0];
            s.msidTrack = f.length > 1 ? f[1] : null;
        }
    }
}
