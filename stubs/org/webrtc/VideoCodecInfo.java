// Stand-in for the WebRTC library's class org.webrtc.VideoCodecInfo, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The library's class makes name, params and this constructor public and overrides equals and
 * hashCode. Here they are package-private, and equality is identity.
 */
public class VideoCodecInfo {
    final String name;
    final Map<String, String> params;

    VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    static VideoCodecInfo[] defaults() {
        Map<String, String> h264 = new LinkedHashMap<>();
        h264.put("profile-level-id", "42e01f");
        h264.put("level-asymmetry-allowed", "1");
        h264.put("packetization-mode", "1");
        return new VideoCodecInfo[] {new VideoCodecInfo("VP8", new LinkedHashMap<>()), new VideoCodecInfo("H264", h264)};
    }

    static boolean supports(VideoCodecInfo[] codecs, VideoCodecInfo wanted) {
        for (VideoCodecInfo codec : codecs) {
            if (wanted != null && codec.name.equalsIgnoreCase(wanted.name)) {
                return true;
            }
        }
        return false;
    }

    String fmtp() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(sb.length() == 0 ? "" : ";").append(param.getKey()).append('=').append(param.getValue());
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
