/*
 * Builds a client and a video conversation, starts streams whose local media is either audio only
 * or audio plus a camera track that never delivers a frame, and checks the stats collector reached
 * through StreamImpl.getDiagnostics().getReportProcessor(). The tests cover per-flow quality
 * ratings, the collector's JSON summary, the periodic and final audit frames the server receives,
 * and what ConnectionQualityMonitor and CommunicationService report as a result.
 * ConnectionQualityMonitor is a process-wide singleton shared by all tests, so stop resets it
 * after each one. Ratings and audits need several one-second polls, so those waits use multiples
 * of WAIT.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

import app.conversation.StreamImpl;
import app.live.call.Call2;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.PauseState;
import app.live.call.SessionClient;
import app.live.view.LiveFragment;
import oracle.live.ui.CallMode;
import oracle.live.ui.CommunicationService;
import oracle.live.ui.ConnectionQualityMonitor;
import stubs.server.ClientSession;
import stubs.server.Frames;
import stubs.server.SignalingServer;

/** Call quality: the collector on a built stream against the loopback signalling replacement. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * Upper bound in milliseconds for one wait; rating and audit waits pass three or four times
     * this.
     */
    private static final long WAIT = 10000;

    private SignalingServer server;
    private SessionClient client;
    private ClientSession remote;
    private Conversation conversation;
    private final List<SessionClient.ConnectionState> states = new CopyOnWriteArrayList<>();
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();

    @Before
    public void connect() throws Exception {
        server = new SignalingServer(0);
        server.start();
        client = new SessionClient("user1", server.getUri());
        client.withConnectionCallback(states::add);
        client.withContext(RuntimeEnvironment.getApplication());
        client.build();
        assertTrue(SignalingServer.await(() -> states.contains(SessionClient.ConnectionState.CONNECTED), WAIT));
        remote = server.awaitSession(0, WAIT);
        assertTrue(SignalingServer.await(() -> remote.count("response", "iceEnquiry") > 0 || remote.count("request", "iceEnquiry") > 0, WAIT));
        // Only a connection callback and a context are set before build, and the same three waits
        // as in a full setup precede createVideoCall.
        conversation = client.createVideoCall();
    }

    @After
    public void stop() {
        client.disconnect();
        server.stop();
        // The monitor is process-wide: leave it as a fresh process finds it for the next tests.
        ConnectionQualityMonitor.getInstance().onQualityMeasured(NetworkQuality.GOOD);
        // GOOD is reported first and the call end after it, so both calls reach the monitor before
        // the next test.
        ConnectionQualityMonitor.getInstance().onCallEnded();
    }

    /** An audio track, and with withIdleCamera a video track that never gets a frame. */
    private MediaStream localStream(boolean withIdleCamera) {
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        stream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        if (withIdleCamera) {
            // The source has no capturer feeding it, which is what later drives VIDEO_OUTBOUND to
            // BAD.
            stream.addTrack(factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(false)));
        }
        return stream;
    }

    private StreamImpl startStream(List<Call2.CallState2> seen, boolean withIdleCamera) throws Exception {
        Call2 stream = conversation.joinCall(null, new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv), PauseState.createDefault());
        stream.setStateListener((state, data) -> seen.add(state));
        stream.initFactory(factory);
        stream.addStreams(null, localStream(withIdleCamera));
        assertTrue(SignalingServer.await(() -> seen.contains(Call2.CallState2.ESTABLISHED), WAIT));
        // Diagnostics may not exist yet when ESTABLISHED is seen, so the stream is returned only
        // once getDiagnostics is non-null; the cast assumes joinCall returns a StreamImpl.
        assertTrue(SignalingServer.await(() -> ((StreamImpl) stream).getDiagnostics() != null, WAIT));
        return (StreamImpl) stream;
    }

    /**
     * Reads the first stream's data under audit_data; each test has one stream live at a time, so
     * the first entry is that stream.
     */
    private static JSONObject auditData(JSONObject frame) throws Exception {
        JSONObject audit = Frames.payload(frame).getJSONObject("audit_data");
        return audit.getJSONArray("streams").getJSONObject(0).getJSONObject("data");
    }

    @Test
    public void duringACallTheCollectorSummarisesAndRatesEachFlow() throws Exception {
        StreamImpl stream = startStream(new CopyOnWriteArrayList<>(), false);
        MediaStatsCollector stats = stream.getDiagnostics().getReportProcessor();

        // a code must repeat four times after the baseline report: about six one-second polls
        assertTrue(SignalingServer.await(() -> stats.getQuality(MediaFlow.AUDIO_INBOUND) == NetworkQuality.GOOD
                && stats.getQuality(MediaFlow.VIDEO_INBOUND) == NetworkQuality.GOOD, 3 * WAIT));
        JSONObject summary = stats.toJson(true);
        JSONObject audioIn = summary.getJSONObject("audio").getJSONObject("inbound");
        // At least four bit-rate samples with a positive mean, in line with the repeats the rating
        // needed.
        assertTrue(audioIn.getJSONObject("bitRate").getInt("count") >= 4);
        assertTrue(audioIn.getJSONObject("bitRate").getDouble("mean") > 0);
        JSONObject videoIn = summary.getJSONObject("video").getJSONObject("inbound");
        // the stand-in's far end sends 15 frames a second
        assertTrue(videoIn.getJSONObject("frameRate").getDouble("peak") >= 12);
        assertTrue(videoIn.getJSONObject("resolutionWidth").getDouble("peak") > 100);
        assertEquals(2, summary.getJSONObject("mos").getJSONObject("inbound").getJSONObject("audio").getDouble("peak"), 0);
        // the selected candidate pair is written back to the call
        assertNotNull(stream.getCall().getCandidateTypeName());
        assertEquals(NetworkQuality.GOOD, stats.getOverallQuality());
        // Overall GOOD is also expected to reach the monitor, which then reports good quality.
        assertTrue(ConnectionQualityMonitor.getInstance().isGoodQuality());
    }

    @Test
    public void periodicAndFinalAuditsReachTheServerWithStatsAndTimings() throws Exception {
        List<Call2.CallState2> seen = new CopyOnWriteArrayList<>();
        StreamImpl stream = startStream(seen, false);
        // The first-media probe re-posts itself every 50 ms on its handler thread, which runs on
        // Robolectric's clock: move that clock on until the first packets and frame are recorded.
        assertTrue(SignalingServer.await(() -> {
            // Each poll advances the main looper by exactly the probe period, giving the probe one
            // run per check.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return client.getTimeStamps().containsKey("avFirstVideoDecoded")
                    && client.getTimeStamps().containsKey("avFirstAudioPktReceived");
        }, WAIT));

        // every 20th stats report, at one a second
        JSONObject periodic = remote.awaitFrame(f -> "audit".equals(Frames.action(f)), 4 * WAIT);
        assertNotNull(periodic);
        assertEquals("register", Frames.pkg(periodic));
        assertEquals("Android", Frames.headerString(periodic, "module"));
        assertEquals(conversation.getKey(), Frames.headerString(periodic, "conversation_key"));
        JSONObject data = auditData(periodic);
        // The periodic audit carries at least 15 bit-rate samples and no mos, which appears only
        // in the final audit.
        assertTrue(data.getJSONObject("audio").getJSONObject("inbound").getJSONObject("bitRate").getInt("count") >= 15);
        assertFalse(data.has("mos"));

        stream.setParameters(null);
        assertTrue(SignalingServer.await(() -> seen.contains(Call2.CallState2.ENDED), WAIT));
        // The final audit is told apart by being a different frame from the periodic one and by
        // containing eventLog in its payload.
        JSONObject last = remote.awaitFrame(f -> "audit".equals(Frames.action(f)) && f != periodic
                && Frames.payload(f).toString().contains("eventLog"), WAIT);
        assertNotNull(last);
        JSONObject finalData = auditData(last);
        assertTrue(finalData.has("mos"));
        String events = Frames.payload(last).getJSONObject("audit_data").getJSONObject("externalData").getJSONArray("events").toString();
        // The events text doubles as the failure message, so a miss shows what was logged.
        assertTrue(events, events.contains("avFirstAudioPktReceived") && events.contains("avFirstVideoDecoded"));
        assertTrue(finalData.has("timeToSetupSignalingChannel"));
        assertTrue(finalData.getJSONArray("eventLog").length() > 0);
        // At least 19 frame-rate samples, about one per report, by the time the stream ends.
        assertTrue(finalData.getJSONObject("video").getJSONObject("inbound").getJSONObject("frameRate").getInt("count") >= 19);
        assertEquals(stream.getCallId(), Frames.payload(last).getJSONObject("audit_data").getJSONArray("streams").getJSONObject(0).getString("stream_id"));
    }

    @Test
    public void aFlowBelowTheFrameRateThresholdIsRatedBad() throws Exception {
        // the camera track never delivers a frame: 0 frames a second is at or below the threshold of 10
        StreamImpl stream = startStream(new CopyOnWriteArrayList<>(), true);
        MediaStatsCollector stats = stream.getDiagnostics().getReportProcessor();

        assertTrue(SignalingServer.await(() -> stats.getQuality(MediaFlow.VIDEO_OUTBOUND) == NetworkQuality.BAD
                && stats.getQuality(MediaFlow.VIDEO_INBOUND) == NetworkQuality.GOOD, 3 * WAIT));
        JSONObject videoOut = stats.toJson(true).getJSONObject("video").getJSONObject("outbound");
        assertEquals(0, videoOut.getJSONObject("frameRate").getDouble("peak"), 0);
        // Round-trip time stays below 400 while the flow is BAD, so the bad rating comes from the
        // frame rate alone.
        assertTrue(videoOut.getJSONObject("rtt").getDouble("peak") < 400);
        assertEquals(NetworkQuality.BAD, stats.getOverallQuality());
    }

    @Test
    public void theServiceQualityQueriesFollowTheRatings() throws Exception {
        // The service is created through Robolectric; isVideoAllowed also depends on the static
        // LiveFragment.uiOptions.currentMode, set here and restored in finally.
        ServiceController<CommunicationService> controller = Robolectric.buildService(CommunicationService.class).create();
        CommunicationService service = controller.get();
        LiveFragment.uiOptions.currentMode = CallMode.AUDIO_VIDEO;
        try {
            StreamImpl good = startStream(new CopyOnWriteArrayList<>(), false);
            MediaStatsCollector goodStats = good.getDiagnostics().getReportProcessor();
            assertTrue(SignalingServer.await(() -> goodStats.getOverallQuality() == NetworkQuality.GOOD, 3 * WAIT));
            assertTrue(service.isVideoAllowed());
            // The good stream ends before the bad one starts, so only one stream is live when the
            // bad ratings are checked.
            good.setParameters(null);

            StreamImpl bad = startStream(new CopyOnWriteArrayList<>(), true);
            MediaStatsCollector badStats = bad.getDiagnostics().getReportProcessor();
            assertTrue(SignalingServer.await(() -> badStats.getOverallQuality() == NetworkQuality.BAD, 3 * WAIT));
            assertFalse(service.isVideoAllowed());
            assertFalse(ConnectionQualityMonitor.getInstance().isGoodQuality());
            LiveFragment.uiOptions.currentMode = CallMode.SCREEN_SHARE;
            // With quality still bad, SCREEN_SHARE mode must not allow video either.
            assertFalse(service.isVideoAllowed());
            bad.setParameters(null);
        } finally {
            // Runs even when an assertion fails, restoring the static mode and destroying the
            // service for later tests.
            LiveFragment.uiOptions.currentMode = CallMode.AUDIO_ONLY;
            controller.destroy();
        }
    }
}
