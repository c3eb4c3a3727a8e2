// Stand-in for the WebRTC library's class org.webrtc.RTCStatsReport, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }

    @Override
    public String toString() {
        return stats.values().toString();
    }
}
