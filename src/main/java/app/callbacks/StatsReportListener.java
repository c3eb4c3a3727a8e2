/*
 * Receives each raw WebRTC stats report with its stream's type and id.
 */
package app.callbacks;

import org.webrtc.RTCStatsReport;

public interface StatsReportListener {
    public void onStatsReport(String sType, String sId, RTCStatsReport statsReport);
}
