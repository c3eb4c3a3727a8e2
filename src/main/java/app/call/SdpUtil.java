/*
 * Rewrites SDP text and builds the ICE server list, media constraints and peer connection used for
 * a call. mungeSdp is the main path: it renames numeric mids to media types, rewrites audio and
 * video direction attributes and ICE options per section through updateMediaSection, then adds
 * H264 fmtp lines, an optional video SSRC line and a video bitrate line, in that order. The peer
 * connection factory is static state that setPeerConnectionFactory must set before
 * createPeerConnection2 runs; the two check methods throw IllegalArgumentException for input they
 * reject.
 */
package app.call;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import app.signaling3.IceServerProvider;

/**
 * The class includes common used utils.
 *
 */
final class SdpUtil {

    private static final String TAG = SdpUtil.class.getName();

    /**
     * Keyed by the opposite of an offered direction, giving the answer directions accepted for it;
     * an offered SEND_RECV maps to all four values, an offered NONE only to NONE.
     */
    private static Map<MediaDirection, List<MediaDirection>> answerDirections = new EnumMap<MediaDirection, List<MediaDirection>>(
            MediaDirection.class);

    static {
        answerDirections.put(MediaDirection.SEND_ONLY, Arrays.asList(MediaDirection.NONE, MediaDirection.RECV_ONLY));
        answerDirections.put(MediaDirection.RECV_ONLY, Arrays.asList(MediaDirection.NONE, MediaDirection.SEND_ONLY));
        answerDirections.put(MediaDirection.SEND_RECV, Arrays.asList(MediaDirection.values()));
        answerDirections.put(MediaDirection.NONE, Arrays.asList(MediaDirection.NONE));
    }

    /**
     * Only the text from the first "m=video " to the end is searched for a=ssrc:; when none is
     * found the fixed line is appended to the end of the whole SDP, so it lands in the video
     * section only when that section is last, and the SDP must already end with CRLF for it to
     * form its own line.
     */
    private static String addVideoSsrc(String sdp) {
        Log.d(TAG, "AddSSRCForVideo... The original SDP: " + sdp);
        String result = sdp;
        if (sdp.contains("m=video ")) {
            Log.d(TAG, "The original SDP contains VIDEO");
            int videoPosition = sdp.indexOf("m=video ");
            String videoSdp = sdp.substring(videoPosition);
            if (!videoSdp.contains("a=ssrc:")) {
                String mockSsrc = "a=ssrc:1 cname:AAAa0AaA0AaAaaaO\r\n";
                result = sdp + mockSsrc;
                Log.d(TAG, "Add SSRC line. new SDP: " + result);
            }
        }
        return result;
    }
    private static String addMaxVideoBitrate(final String sdp, final int bitrate) {
        Log.d(TAG, "addMaxVideoBitrate... The original SDP: " + sdp + ", new bitrate: " + bitrate);
        StringBuilder newSdp = new StringBuilder();
        String[] sdpLines = sdp.split("\r\n");
        boolean beginInVideo = false;
        boolean afterAudioCLine = false;
        boolean alreadyAddB = false;
        for (String sdpLine : sdpLines) {
            if (sdpLine == null) continue;
            // Tested before the m= check below, so b= lines in the sections after a video section
            // are kept.
            if (beginInVideo) {
                if (sdpLine.startsWith("b=")) continue;
            }
            newSdp.append(sdpLine).append("\r\n");
            if (sdpLine.startsWith("m=")) {
                beginInVideo = sdpLine.startsWith("m=video");
                afterAudioCLine = false;
                alreadyAddB = false;
            }
            if (beginInVideo && sdpLine.startsWith("c=")) {
                afterAudioCLine = true;
            }
            // alreadyAddB limits the insertion to one line per section even when the section has
            // several c= lines.
            if (beginInVideo && afterAudioCLine && !alreadyAddB) {
                // 追加b标记
                if (bitrate > 0) {
                    newSdp.append("b=").append("AS:").append(bitrate).append("\r\n");
                }
                alreadyAddB = true;
            }
        }
        String afterSdp = newSdp.toString();
        Log.d(TAG, "addMaxVideoBitrate... The new SDP: " + afterSdp);
        return afterSdp;
    }

    /**
     * Cuts the section from start to the next "m=" after its own m= token, or to the end, edits
     * only that slice and splices it back, so other sections stay untouched.
     */
    private static String updateMediaSection(String sdp, int start, final String media, final String directionAttribute,
                                             final Call.CallMode callMode) {
        int end = sdp.indexOf("m=", start + media.length());

        String msection;
        String endSdp;

        if (end > -1) {
            msection = sdp.substring(start, end);
            endSdp = sdp.substring(end);
        } else {
            msection = sdp.substring(start);
            endSdp = "";
        }

        // Any of the four direction attributes found is replaced by the wanted one; e.g. with
        // RECV_ONLY wanted, "a=sendrecv" becomes "a=recvonly", and the later RECV_ONLY pass
        // replaces that text with itself.
        for (MediaDirection mDirection : MediaDirection.values()) {
            String da = "a=" + mDirection.getValue();
            if (msection.indexOf(da) >= 0) {
                msection = msection.replace(da, directionAttribute);
            }
        }

        // Unless the call mode is OFF, google-ice options become trickle, and a section without
        // the google-ice option gets an a=ice-options:trickle line appended at its end.
        if (callMode != Call.CallMode.OFF) {
            if (msection.indexOf("a=ice-options:google-ice") > 0) {
                msection = msection.replaceAll("a=ice-options:google-ice", "a=ice-options:trickle");
            } else {
                msection += "a=ice-options:trickle" + "\r\n";
            }
        }

        return sdp.substring(0, start) + msection + endSdp;
    }

    public static String mungeSdp(final String sdp, final CallConfig mediaConfig, final Call.CallMode callMode, boolean addVideoSsrc) {
        String sdpWithCorrectMid = sdp;
        if (sdp.contains("a=mid:0")) {// replace the a=mid values by the media type of their m-line
            sdpWithCorrectMid = "";
            // Extmap lines whose URI ends in ":mid" are removed before the mids are renamed.
            String utfStr = sdp.replaceAll("a=extmap\\:[^\r\n]*\\:mid\r\n", "");
            String[] lines = utfStr.split("\r\n");
            String groupName = "";
            String mid = "";
            String groupHeader = "a=group:BUNDLE";
            for (String line : lines) {
                if (null == line) continue;
                if (line.startsWith(groupHeader)) groupHeader = line;
                // The mid is the media token of the latest m= line, e.g. "m=video 9
                // UDP/TLS/RTP/SAVPF 96" gives "video".
                if (line.startsWith("m=")) mid = line.substring(2).split(" ")[0];
                if (line.startsWith("a=mid:")) {
                    // Names are collected in order, so mids 0 and 1 under audio and video become
                    // "a=mid:audio" and "a=mid:video" and the header becomes "a=group:BUNDLE audio
                    // video".
                    sdpWithCorrectMid += "a=mid:" + mid + "\r\n";
                    groupName += " " + mid;
                } else {
                    sdpWithCorrectMid += line + "\r\n";
                }
            }
            sdpWithCorrectMid = sdpWithCorrectMid.replace(groupHeader, "a=group:BUNDLE" + groupName);
            Log.d(TAG, "After fix a=mid:0, sdp = " + sdpWithCorrectMid);
        }
        String s = sdpWithCorrectMid;
        // When audio and video are both null or NONE, the BUNDLE line for exactly "audio video
        // data" and the google-ice option are removed.
        if ((mediaConfig.getAudioDirection() == null || mediaConfig.getAudioDirection() == MediaDirection.NONE) && (mediaConfig.getVideoDirection() == null || mediaConfig.getVideoDirection() == MediaDirection.NONE)) {
            int idx = s.indexOf("a=group:BUNDLE audio video data");
            if (idx > -1) {
                // 31 here and 24 below are the lengths of the searched strings, so each cut runs
                // from the match to the next "a=" after it, removing that one attribute line.
                int idxEnd = s.indexOf("a=", idx + 31);
                s = s.substring(0, idx) + s.substring(idxEnd);
            }
            idx = s.indexOf("a=ice-options:google-ice");
            if (idx > -1) {
                int idxEnd = s.indexOf("a=", idx + 24);
                s = s.substring(0, idx) + s.substring(idxEnd);
            }
        }

        // update direction attributes for audio and video
        int start = s.indexOf("m=audio");
        // Only the first audio and the first video section are rewritten, each found by its first
        // occurrence.
        if (start > -1) {
            String audioAttribute = directionAttribute(mediaConfig.getAudioDirection());
            s = updateMediaSection(s, start, "m=audio", audioAttribute, callMode);
        }

        start = s.indexOf("m=video");
        if (start > -1) {
            String videoAttribute = directionAttribute(mediaConfig.getVideoDirection());
            s = updateMediaSection(s, start, "m=video", videoAttribute, callMode);
        }

        // The global replace also reaches google-ice options outside the audio and video sections,
        // such as session-level or application ones.
        if (callMode != Call.CallMode.OFF) {
            s = s.replaceAll("a=ice-options:google-ice", "a=ice-options:trickle");
        }
		String newSDP = addH264FmtpParams(s);
        if (addVideoSsrc) {
            Log.d(TAG, "Add SSRC for video SDP...");
            newSDP = addVideoSsrc(newSDP);
        }
        // Any nonzero bitrate triggers the rewrite, so a negative one strips video b= lines
        // without adding one.
        if (mediaConfig.getMaxVideoBitrate() != 0) {
            newSDP = addMaxVideoBitrate(newSDP, mediaConfig.getMaxVideoBitrate());
        }
        return newSDP;
    }

    /**
     * E.g. SEND_ONLY gives "a=sendonly" and null gives "a=inactive".
     */
    private static String directionAttribute(MediaDirection direction) {
        if (direction == null) {
            return "a=" + MediaDirection.NONE.getValue();
        }
        return "a=" + direction.getValue();
    }

    /**
     * Provider servers come first, in provider order, then additionalIceServers, which must not be
     * null; a null provider or provider list adds nothing.
     */
    public static List<PeerConnection.IceServer> createIceServers(IceServerProvider provider, List<IceServerProvider.IceServer> additionalIceServers) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        if (provider != null) {
            if (provider.getIceServers() != null) {
                for (IceServerProvider.IceServer iceServer : provider.getIceServers()) {
                    iceServers.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(),
                            iceServer.getPassword()));
                }
            }
        }
        for (IceServerProvider.IceServer iceServer : additionalIceServers) {
            iceServers.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer
                    .getPassword()));
        }
        return iceServers;
    }
    /**
     * Creates the media constraints for setting transfer.
     *
     * @param mediaConfig
     *            the media config
     * @return the media constraints
     */
    public static MediaConstraints createMediaConstraints(CallConfig mediaConfig) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(mediaConfig.receivesAudio())));
        // True when video is received or sent, so a send-only video config still asks for video.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(mediaConfig.receivesVideo() || mediaConfig.sendsVideo())));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        Log.d(TAG, "createMediaConstraints: " + mediaConstraints.mandatory);
        return mediaConstraints;
    }


    // Create peerConnection
    public static PeerConnection createPeerConnection2(
            List<PeerConnection.IceServer> iceServers,
            PeerConnection.Observer observer) {
        // Needs the static factory from setPeerConnectionFactory. TCP candidates are off, RTCP
        // must be muxed, candidates are gathered continually, DTLS-SRTP is on and unified plan SDP
        // is used.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.enableDtlsSrtp = true;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        Log.d(TAG, "PeerConnection: createPeerConnection(iceServers: " + iceServers + ", rtcConfiguration: " + rtcConfig + ")");
        PeerConnection pc = factory.createPeerConnection(rtcConfig, observer);
        Log.d(TAG, "PeerConnection: createPeerConnection() done!");
        return pc;
    }

    /**
     * Checks that the audio direction of the answer is allowed for the audio direction of the offer. If it is not, an
     * {@link IllegalArgumentException} is thrown.
     *
     * @param offer
     *            the offered {@link CallConfig}
     * @param answer
     *            the {@link CallConfig} the answer, may be {@code null}
     */
    public static void checkCallConfig(CallConfig offer, CallConfig answer) {
        // nothing to check without an answer
        if (answer == null) {
            return;
        }
        Log.d(TAG, "Offer:" + offer + " Answer: " + answer);
        // The list is looked up by the opposite of the offered direction: an offered SEND_ONLY
        // looks up RECV_ONLY and accepts NONE or SEND_ONLY, while an offered SEND_RECV accepts any
        // direction.
        List<MediaDirection> audioAllowed = answerDirections.get(offer.getAudioDirection().getOppositeDirection());
        if (!audioAllowed.contains(answer.getAudioDirection())) {
            throw new IllegalArgumentException("Invalid call config. Expected: " + audioAllowed + " Got: " + answer);
        }
    }
    /**
     * Tests if local streams ara available when required.
     *
     * @param config
     *            the media config
     * @param localStreams
     *            the local streams
     * @throws IllegalArgumentException
     *             if the media config signal sending media (audio or video) but local streams are not set.
     */
    public static void checkLocalStreams(CallConfig config, MediaStream[] localStreams) {
        boolean sendingMedia = config.sendsAudio() || config.sendsVideo();
        // A null or empty array counts as missing; a config that sends neither audio nor video
        // passes with no streams.
        boolean hasLocalStreams = localStreams != null && localStreams.length > 0;
        if (sendingMedia && !hasLocalStreams) {
            throw new IllegalArgumentException("Missing local streams");
        }
    }
    public static void setPeerConnectionFactory(PeerConnectionFactory peerConnectionFactory) {
        factory = peerConnectionFactory;
    }
    private static PeerConnectionFactory factory;
    /**
     * For each H264 rtpmap line whose payload type has no a=fmtp line anywhere in the SDP, inserts
     * a line with fixed fmtp parameters directly after it; e.g. "a=rtpmap:102 H264/90000" without
     * "a=fmtp:102" gets "a=fmtp:102 ...". The pattern needs a CRLF ending and at least one
     * non-space character after "H264", such as "/90000".
     */
    private static String addH264FmtpParams(final String sdp) {
        Pattern p = Pattern.compile("a=rtpmap\\:(\\d+)\\s+[Hh]264[^\\s\\r\\n]+\r\n");

        String s = sdp;
        Matcher m = p.matcher(s);
        String sNew = "";
        int start = 0;
        int end = 0;
        while (m.find()) {
            boolean exists = false;
            String fmtp = "a=fmtp:" + m.group(1);

            if (s.indexOf(fmtp) > -1) {
                exists = true;
            }

            if (!exists) {
                fmtp += " profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1\r\n";
            } else {
                fmtp = "";
            }

            // sNew gathers the text up to each match plus any inserted line; the tail after the
            // last match is added below, and with no match the input comes back unchanged.
            end = m.end();
            sNew += s.substring(start, end) + fmtp;
            start = end;
        }

        if (end > 0) {
            sNew += s.substring(end);
        } else {
            sNew = sdp;
        }


        return sNew;
    }
    /**
     * Each line containing "a=mid:" starts a section, taking the text after its first colon as the
     * mid and raising the m-line index from -1, so the first section is 0. Every other line after
     * a mid, not only a=candidate lines, becomes a candidate unless it mentions end-of-candidates;
     * lines before the first mid are skipped. E.g. "a=mid:audio", "a=candidate:1 ...",
     * "a=end-of-candidates", "a=mid:video", "a=candidate:2 ..." yields ("audio", 0) and ("video",
     * 1).
     */
    public static List<IceCandidate> parseIceCandidates(final String sdp) {
        String[] sdpLines = sdp.split("\r\n");
        List<IceCandidate> candidates = new ArrayList<IceCandidate>();
        String mid = null;
        int mlineIndex = -1;
        for (int i = 0; i < sdpLines.length; i++) {
            if (sdpLines[i].indexOf("a=mid:") >= 0) {
                mid = sdpLines[i].split(":")[1];
                mlineIndex++;
            } else if ((mid != null) && (sdpLines[i].indexOf("end-of-candidates") < 0)) {
                candidates.add(new IceCandidate(mid, mlineIndex, sdpLines[i]));
            }
        }
        return candidates;
    }

    /**
     * Removes the VIDEO_ORIENTATION extension and upper-cases the codec names of the video rtpmap lines.
     *
     * @param sdp
     *            the old sdp
     * @return the sdp
     */
    public static String stripVideoOrientation(String sdp) {
        // Drops every extmap line whose URI ends in ":video-orientation".
        String utfStr = sdp.replaceAll("a=extmap\\:[^\r\n]*\\:video-orientation\r\n", "");

        String s = "";
        String[] lines = utfStr.split("\r\n");

        boolean inV = false;
        for (String line : lines) {
            if (line == null) {
                continue;
            }

            if (line.startsWith("m=video")) {
                inV = true;
            } else if (line.startsWith("m=")) {
                inV = false;
            }

            if (inV && line.startsWith("a=rtpmap:")) {
                String[] data = line.split(" ");
                // Keeps only the first two space-separated tokens, upper-casing the second; e.g.
                // "a=rtpmap:100 vp8/90000" becomes "a=rtpmap:100 VP8/90000".
                s += data[0] + " " + data[1].toUpperCase() + "\r\n";
            } else {
                // Every output line ends with CRLF, including the last.
                s += line + "\r\n";
            }
        }

        return s;
    }
}
