/*
 * Helpers for reading WebRTC stats: mapping candidate type names to local labels and indexing a
 * report by stats object id.
 */
package app.diagnostics;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class IceCandidateUtils {

    // webrtc names for "host", "srflx" and "relay"
    enum CandidateType {
        HOST, STUN, TURN
    }

    /**
     * "local" and "host" give "HOST", "srflx" gives "STUN", "relay" gives "TURN"; any other name,
     * null included, gives null.
     */
    static String toCandidateType(String webrtcName) {
        CandidateType ret = null;
        if ("local".equals(webrtcName) || "host".equals(webrtcName)) {
            ret = CandidateType.HOST;
        } else if ("srflx".equals(webrtcName)) {
            ret = CandidateType.STUN;
        } else if ("relay".equals(webrtcName)) {
            ret = CandidateType.TURN;
        }
        return ret == null ? null : ret.toString();
    }
    /**
     * Keys each entry by the stats object's own id with its member map as the value; an empty
     * report gives an empty map.
     */
    static Map<String, Map<String, Object>> indexStatsById(RTCStatsReport rtcStatsReport) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
        for (Map.Entry<String, RTCStats> statEntry : statsMap.entrySet()) {
            result.put(statEntry.getValue().getId(), statEntry.getValue().getMembers());
        }
        return result;
    }
}
