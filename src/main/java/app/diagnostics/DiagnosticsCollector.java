/*
 * Gathers WebRTC statistics for one call and turns them into quality data and periodic audit
 * messages. start2 starts a one-second Timer that requests stats while ICE is connected or
 * completed. Each report goes to the stats listener, the MediaStatsCollector, the quality monitor
 * and an audit buffer. When the call receives audio or video, start2 also runs a background
 * handler loop that polls every 50 ms until first packets are seen or ten seconds pass. stop ends
 * both. StatsSummary reads thresholds and writes quality codes through this class's
 * package-private getters.
 */
package app.diagnostics;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.callbacks.StatsReportListener;
import app.call.Call;
import app.conversation.ConversationImpl;
import app.conversation.LocalStream;
import app.conversation.StreamImpl.RemoteTrackType;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import app.signaling2.Action;
import app.signaling2.ControlHeader;
import app.signaling2.Message;
import app.signaling2.MessageFactory;
import app.signaling3.JsonUtils;

import listener.ListenerTag;

import oracle.live.ui.ConnectionQualityMonitor;
import oracle.live.ui.JsonEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * The DiagnosticsCollector polls and collects data from peer connection.
 */
public class DiagnosticsCollector {
    private final static String TAG = DiagnosticsCollector.class.getName();

    private Timer pollTimer;
    /**
     * Reports delivered since the last audit message; replaced by a fresh list once 20 have
     * gathered.
     */
    private List<RTCStatsReport> pendingReports = new ArrayList<>();
    /**
     * Taken from the conversation's window managers at construction; setSummaries can replace it.
     */
    private List<WindowManager2> summaries;
    /**
     * Thresholds read by StatsSummary, for example the number of identical samples needed before a
     * quality code changes.
     */
    private final DiagnosticsThresholds statsConfig;
    private final MediaStatsCollector reportProcessor;
    private ListenerTag setupListener;

    private final ConversationImpl conversation;
    private final Call session;
    private RemoteTrackType peer;
    private JsonEventListener uiListener;

    private HandlerThread statsThread;
    private Handler statsHandler;
    /**
     * Volatile because it is assigned on the thread calling start2 but read on the stats thread
     * and in stats callbacks that repost it.
     */
    private volatile Runnable statsRunnable;

    /**
     * Shared map from a media flow's value to its latest quality code, filled by
     * StatsSummary.recordCode when a flow's quality changes.
     */
    private Map<String, Long> statsValues = new HashMap<>();

    /**
     * Guards only against a second start2 while running; a stopped collector can be started again.
     */
    private CollectorState state = CollectorState.INITIAL;

    private enum CollectorState {
        INITIAL, RUNNING, STOPPED
    }

    /**
     * Called once per polled report, so with one poll per second an audit goes out after about
     * every 20 seconds of connected time. The summary from toJson(false) is wrapped as
     * conversation-id plus a one-element streams array holding stream_id and data.
     */
    private void collectReport(RTCStatsReport report) {
        pendingReports.add(report);
        if (pendingReports.size() >= 20) {
            // every 20 reports, send the summary as an audit message
            pendingReports = new ArrayList<>();

            JSONObject data = new JSONObject();
            data = getReportProcessor().toJson(false);

            JSONObject result = new JSONObject();
            JsonUtils.putValue(result, "stream_id", session.getStreamId());
            JsonUtils.putValue(result, "data", data);

            JSONArray arr = new JSONArray();
            arr.put(result);
            JSONObject streams = new JSONObject();
            JsonUtils.putValue(streams,"conversation-id",conversation.getCallId());
            JsonUtils.putValue(streams,"streams",arr);
            // A MESSAGE of the register package carrying the audit action; session and
            // subsession are the signalling session's id and the call's own subsession name.
            Message request = MessageFactory.create(ControlHeader.MessageType.MESSAGE, Action.AUDIT.getValue(),
                    "register", session.getHandler().getSession().getSessionId(), session.getName(), null);
            // Headers name the local user as initiator and add the platform and the conversation
            // key.
            request.getHeader().setInitiator(session.getLocalUser());
            request.getHeader().putCustomHeader("module","Android");
            request.getHeader().putCustomHeader("conversation_key",conversation.getKey());
            request.getPayload().setAuditData(streams);
            // Sent over the same signalling session whose id was put in the header.
            session.getHandler().getSession().sendMessage(request);

            // The UI listener gets the same summary JSON, keyed by stream id.
            if (uiListener != null) {
                uiListener.onJsonEvent(session.getStreamId(), data);
            }
        }
    }
    /**
     * Result handler for the one-second poll; it runs on the thread WebRTC uses to deliver stats,
     * not on the Timer thread.
     */
    private class CollectStatsCallback implements RTCStatsCollectorCallback {
        @Override
        public void onStatsDelivered(RTCStatsReport report) {
            StatsReportListener listener = conversation.getStatsListener();
            if (listener != null) {
                listener.onStatsReport(session.getStreamType(), session.getStreamId(), report);
            }

            // process the stats
            reportProcessor.processStats(report);
            // The service's quality queries read the monitor, which follows the rated flows.
            ConnectionQualityMonitor.getInstance().onQualityMeasured(reportProcessor.getOverallQuality());
            // Buffered after processStats, so an audit triggered here already includes this report
            // in the summary.
            collectReport(report);
        }
    }

    /**
     * Fires at once and then every 1000 ms on the Timer's own thread; outside the CONNECTED or
     * COMPLETED ICE states nothing is requested or buffered.
     */
    private void startPolling() {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    PeerConnection pc = session.getPeerConnection();
                    if (pc != null && (pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED || pc.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED)) {
                        RTCStatsCollectorCallback observer = new CollectStatsCallback();
                        pc.getStats(observer);
                    }
                } catch (Exception e) {
                    // The exception is logged and swallowed, because an exception escaping a
                    // TimerTask would end the Timer and every later poll.
                    Log.e(TAG, "Exception happens in collectDataPeriodically: ", e);
                }
            }
        }, 0, 1000);
    }

    /**
     * Only this callback reschedules the runnable after a stats request, so at most one diagnostic
     * request is outstanding at a time.
     */
    private class DiagnosticStatsCallback implements RTCStatsCollectorCallback {
        @Override
        public void onStatsDelivered(RTCStatsReport report) {
            boolean firstPacketReceived = reportProcessor.updateFirstPacketFlags(report);
            if (firstPacketReceived) {
                Log.d(TAG, "startGetDiagnosticMetricsFromGetStats... Done, stop it.");
                stopDiagnostics();
            } else {
                Log.d(TAG, "startGetDiagnosticMetricsFromGetStats... add another runnable.");
                statsHandler.postDelayed(statsRunnable, 50);
            }
        }
    }

    /**
     * Runs on its own HandlerThread so the 50 ms retries stay off the caller's thread. Two items
     * are posted: the polling runnable, immediately, and a ten-second timeout that calls
     * stopDiagnostics whether or not first packets arrived.
     */
    private void startDiagnostics() {
        Log.d(TAG, "startGetDiagnosticMetricsFromGetStats...");
        statsThread = new HandlerThread("getNetworkStatus");
        statsThread.start();
        statsHandler = new Handler(statsThread.getLooper());

        statsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "In getDiagnosticMetricsRunnable......");
                    PeerConnection pc = session.getPeerConnection();
                    if (pc != null && (pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED || pc.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED)) {
                        pc.getStats(new DiagnosticStatsCallback());
                    } else {
                        // Without a connected peer connection the runnable retries itself after 50
                        // ms, so about 200 tries fit before the timeout.
                        Log.d(TAG, "IceConnectionState is {}, add another runnable......" + (pc == null ? null : pc.iceConnectionState()));
                        statsHandler.postDelayed(statsRunnable, 50);
                    }
                } catch (Exception e) {
                    // This branch posts nothing, which ends the retry chain; the pending timeout
                    // still quits the thread.
                    Log.e(TAG, "Exception happens in getDiagnosticMetricsRunnable: ", e);
                }
            }
        };
        statsHandler.post(statsRunnable);
        // Just stop getting the diagnostic metrics after 10 seconds.
        statsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startGetDiagnosticMetricsFromGetStats... timeout, stop it.");
                stopDiagnostics();
            }
        }, 10000);
    }

    /**
     * Passing null removes every pending runnable and message, including the timeout, so whichever
     * of detection or timeout comes first ends the loop. Does nothing when diagnostics never
     * started, since both fields are then null.
     */
    private void stopDiagnostics() {
        if (statsHandler != null) {
            statsHandler.removeCallbacksAndMessages(null);
        }
        if (statsThread != null) {
            statsThread.quit();
        }
    }

    /**
     * Thresholds come from the window's own statistics when it is a LocalStream; otherwise new
     * thresholds are built from the window.
     */
    public DiagnosticsCollector(ConversationImpl conversation, Call session, Window2 window, ListenerTag setupListener,
                                RemoteTrackType peer, JsonEventListener uiListener) {
        this.conversation = conversation;
        this.session = session;
        this.setupListener = setupListener;
        this.peer = peer;
        this.uiListener = uiListener;
        // A separate copy, so later changes to the conversation's list do not reach it.
        this.summaries = new ArrayList<>(this.conversation.getWindowManagers());
        this.statsConfig = window instanceof LocalStream ? ((LocalStream) window).getStatistics() : new DiagnosticsThresholds(window);
        // Created last and handed this collector, whose other fields are all assigned by then.
        this.reportProcessor = new MediaStatsCollector(this);
    }

    Call getSession() {
        return session;
    }

    void setSummaries(List<WindowManager2> summaries) {
        this.summaries = summaries;
    }

    /**
     * Returns the live map, not a copy; StatsSummary writes quality codes into it.
     */
    Map<String, Long> getStatsValues() {
        return statsValues;
    }

    ConversationImpl getConversation() {
        return conversation;
    }

    List<WindowManager2> getSummaries() {
        return summaries;
    }

    DiagnosticsThresholds getStatsConfig() {
        return statsConfig;
    }

    public MediaStatsCollector getReportProcessor() {
        return reportProcessor;
    }

    public ListenerTag getSetupListener() {
        return setupListener;
    }

    public RemoteTrackType getPeer() {
        return peer;
    }

    /**
     * A call while running returns at once. Diagnostics start only if a call config exists and
     * receives audio or video; polling starts on every call past the guard.
     */
    public void start2() {
        if (state==CollectorState.RUNNING) {
            return;
        }
        state = CollectorState.RUNNING;

        if (session.getCallConfig() != null && (session.getCallConfig().receivesAudio() || session.getCallConfig().receivesVideo())) {
            startDiagnostics();
        }

        startPolling();
    }

    /**
     * Marks the collector stopped so a later start2 proceeds; works before start2 too, because
     * both cleanup paths check for null.
     */
    public void stop() {
        state = CollectorState.STOPPED;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        stopDiagnostics();
    }

}
