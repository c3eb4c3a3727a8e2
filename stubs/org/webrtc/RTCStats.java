// Stand-in for the WebRTC library's class org.webrtc.RTCStats, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final double timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(double timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{ timestampUs: ").append(timestampUs)
                .append(", type: ").append(type).append(", id: ").append(id);
        for (Map.Entry<String, Object> member : members.entrySet()) {
            sb.append(", ").append(member.getKey()).append(": ").append(member.getValue());
        }
        return sb.append(" }").toString();
    }
}
