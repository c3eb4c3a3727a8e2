/*
 * Tests for CommunicationService driven through a Recorder fragment that LoopbackHost adds to a
 * host activity, with loopback REST and signalling servers standing in for the backend. Each test
 * calls start, which sets the queue and signalling options, binds and bootstraps the service, and
 * starts a call. For a direct agent call that the far end accepts, start also keeps the
 * established call leg, which command uses to relay agent directives back from the far end.
 * Recorder writes each callback as text into EVENTS, and the tests poll that list with await.
 * After each test, endCall runs before stop.
 */
package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.WAIT;
import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.call.audio.AudioRouter;
import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.WindowManager2;
import app.live.view.LiveFragment;
import stubs.server.CallLeg;
import stubs.server.ClientSession;
import stubs.server.RestModel;
import stubs.server.Servers;

/** The service's remaining jobs, each through the fragment the host adds and the loopback servers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * Static because Recorder is a static nested class and cannot reach a field of the test
     * instance. The copy-on-write list lets service callbacks add entries while the test thread
     * scans it with contains.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** The host's fragment, recording what the service tells it. */
    public static class Recorder extends CommunicationFragmentImpl {
        @Override public void onCallStateChanged(CommunicationService.CallState3 state) { EVENTS.add("state " + state); }
        @Override public void onRinging() { EVENTS.add("ringing"); }
        @Override public void freezeCustomerStream() { EVENTS.add("freeze"); }
        @Override public void unfreezeCustomerStream() { EVENTS.add("unfreeze"); }
        @Override public void onVideoAdded(MediaConfig c, CallMessenger m) { EVENTS.add("video added"); }
        @Override public void onVideoRemoved(MediaConfig c, CallMessenger m) { EVENTS.add("video removed"); }
        @Override public void setNetworkDisconnected(WindowManager2 p, boolean d) { EVENTS.add("network disconnected " + d); }
        /**
         * The entries look like "annotating true SCREEN_SHARE", and the tests match that exact
         * text.
         */
        @Override public void setAnnotating(boolean on, AnnotateType type) { EVENTS.add("annotating " + on + " " + type.name()); }
        @Override public void onTransferStarted() { EVENTS.add("transfer started"); }
        @Override public void onTransferEnded() { EVENTS.add("transfer ended"); }
        /**
         * Records "notice " plus the status, such as "notice LIVE_CANCELED", then calls the base
         * class so its own handling of the notice still runs.
         */
        @Override public void onEventReceived(CallNotice notice) { EVENTS.add("notice " + notice.getStatus()); super.onEventReceived(notice); }
    }

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own host.
     */
    private final LoopbackHost env = new LoopbackHost();
    private Servers servers;
    private CommunicationService service;
    private ClientSession client;
    private CallLeg leg;

    @After
    public void stop() throws Exception {
        // Ending the call first means stop only destroys a service whose call is already
        // DISCONNECTED.
        env.endCall();
        env.stop();
    }

    /**
     * Starts the servers (the far end refusing calls with refuseCode when not 0) and the service,
     * adds the recording fragment to a host activity (it binds the service and bootstraps), calls
     * the agent (null: joins the queue with five ahead) and, unless refused, waits for the call.
     */
    private void start(String agent, int refuseCode) throws Exception {
        // EVENTS is static and outlives a test, so it is emptied before each new test.
        EVENTS.clear();
        env.start(true, "");
        servers = env.servers;
        // With no agent, five callers are ahead in the queue, so the call stays waiting there; a
        // named agent has nobody ahead.
        servers.rest.queue().initialAhead = agent == null ? 5 : 0;
        // A refuseCode of 0 means the far end accepts the call.
        servers.signaling.settings().refuseCode = refuseCode;
        servers.signaling.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "user", "secret", 600);
        LiveFragment.liveConfig.setMeetingCode("MEET01");
        LiveFragment.liveConfig.setUserName("user1");
        CommunicationFragmentImpl.standaloneMode = false;
        // Returns only once the fragment is the service's active layout and the callback options
        // have been requested.
        service = env.start(new Recorder());
        service.startCall(agent, false);
        // Queue and refused calls return right after startCall, and leg stays null for them.
        if (agent != null && refuseCode == 0) {
            assertTrue(await(() -> EVENTS.contains("state SHARE_VIDEO")));
            client = servers.signaling.getSessions().get(0);
            // The assignment inside the lambda keeps the first leg that has a stream id and is
            // ESTABLISHED, and command needs both of its ids.
            assertTrue(await(() -> (leg = client.getCalls().stream().filter(c -> c.getStreamId() != null
                    && c.getState() == CallLeg.State.ESTABLISHED).findFirst().orElse(null)) != null));
        }
    }

    /**
     * A non-null argument goes out as a one-element list, while null is sent as null.
     */
    private void command(String directive, Map<String, ?> argument) {
        servers.signaling.farEnd().relay(client, leg.getSubsessionId(), leg.getStreamId(), directive,
                argument == null ? null : List.of(argument), false);
    }

    private boolean farEndGot(String text) throws InterruptedException {
        // Matches a substring of any far-end frame's text, waiting up to WAIT ms.
        return servers.signaling.farEnd().await(f -> f.toString().contains(text), WAIT) != null;
    }

    @Test
    public void agentCommandsThroughTheRelayReachTheCall() throws Exception {
        start("agent1", 0);
        // Each directive's effect is awaited before the next one is sent, so the effects arrive in
        // order.
        command("freeze_customer_stream", null);
        assertTrue(await(() -> EVENTS.contains("freeze")));
        command("unfreeze_customer_stream", null);
        assertTrue(await(() -> EVENTS.contains("unfreeze")));
        command("media_direction", Map.of("audio", "sendrecv", "video", "sendrecv"));
        assertTrue(await(() -> EVENTS.contains("video added")));
        command("send_text_snippet", Map.of("message", "Hello", "messageSender", "Agent"));
        // A text snippet shows a dialog rather than a Recorder event.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        command("annotate_start", null);
        assertTrue(await(() -> EVENTS.contains("annotating true SCREEN_SHARE")));
        command("annotate_stop", null);
        assertTrue(await(() -> EVENTS.contains("annotating false SCREEN_SHARE")));
        command("transfer_started", null);
        assertTrue(await(() -> EVENTS.contains("transfer started")));
        command("transfer_stopped", null);
        assertTrue(await(() -> EVENTS.contains("transfer ended")));
        command("network_disconnect", null);
        // The trailing true or false keeps the two network entries apart, because EVENTS only
        // grows during a test.
        assertTrue(await(() -> EVENTS.contains("network disconnected true")));
        command("network_recover", null);
        assertTrue(await(() -> EVENTS.contains("network disconnected false")));
    }

    @Test
    public void cancelCallWhileWaitingInTheQueueLeavesIt() throws Exception {
        start(null, 0);
        // Waiting for the QUEUE request makes sure the cancel happens while the call is queued.
        assertTrue(await(() -> !servers.rest.getRequests(RestModel.Endpoint.QUEUE).isEmpty()));
        service.cancelCall();
        assertTrue(await(() -> !servers.rest.getRequests(RestModel.Endpoint.LEAVE_QUEUE).isEmpty()));
        assertTrue(await(() -> EVENTS.contains("notice LIVE_CANCELED")));
    }

    @Test
    public void cancelLiveWhileWaitingInTheQueueRejectsAndClosesTheHost() throws Exception {
        start(null, 0);
        assertTrue(await(() -> !servers.rest.getRequests(RestModel.Endpoint.QUEUE).isEmpty()));
        service.cancelLive();
        assertTrue(await(() -> !servers.rest.getRequests(RestModel.Endpoint.REJECT).isEmpty()));
        // cancelLive also finishes the host activity, unlike cancelCall.
        assertTrue(await(() -> EVENTS.contains("notice LIVE_CANCELED") && env.host.get().isFinishing()));
        // the unconfigured app's reject is refused: let its retry chain end before the next test
        assertTrue(await(() -> servers.rest.getRejects().stream().filter(r -> r.status >= 0).count() >= 4
                || servers.rest.getRejects().stream().anyMatch(r -> r.status == 200)));
    }

    @Test
    public void backgroundAndForegroundRelayAppPauseAndResume() throws Exception {
        start("agent1", 0);
        env.host.pause().stop();
        // Advances the paused main looper's clock by 600 ms, so work posted with a delay up to
        // that long runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(farEndGot("app_pause"));
        env.host.start().resume();
        assertTrue(farEndGot("app_resume"));
    }

    @Test
    public void holdAndResumeReachTheFarEndAndMuteTheMicrophone() throws Exception {
        start("agent1", 0);
        // A baseline count, because setting up the call may already have sent modify requests.
        int modifies = client.count("request", "modify");
        service.toggleHold();
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.HELD
                && client.count("request", "modify") > modifies));
        service.toggleHold();
        // A count above modifies + 1 shows that each of the two toggles sent its own modify.
        assertTrue(await(() -> service.getCallState() == CommunicationService.CallState3.SHARE_VIDEO
                && client.count("request", "modify") > modifies + 1));
        // The mute button toggles the microphone through the call's audio router.
        AudioRouter router = AudioRouter.getInstance(service);
        router.toggleMute();
        assertTrue(router.isMuted());
        // A second toggle returns the microphone to unmuted.
        router.toggleMute();
        assertTrue(!router.isMuted());
    }

    @Test
    public void aCallRefusedByTheFarEndReportsItsErrorState() throws Exception {
        // A nonzero code makes start return without waiting for the call.
        start("agent1", 603);
        assertTrue(await(() -> service.getConnectionType() == Call2.CallState2.ERROR));
        CallLeg refused = servers.signaling.getSessions().get(0).getLastCall();
        assertEquals(CallLeg.State.REJECTED, refused.getState());
        // Neither connected state was ever reported for the refused call.
        assertTrue(!EVENTS.contains("state SHARE_VIDEO") && !EVENTS.contains("state CONNECTED_AUDIO"));
    }

    @Test
    public void ringsWhileConnecting() throws Exception {
        start("agent1", 0);
        // start has already waited for SHARE_VIDEO, so no await is needed here. The contains check
        // comes first because indexOf gives -1 for a missing entry.
        assertTrue(EVENTS.contains("ringing") && EVENTS.indexOf("ringing") < EVENTS.indexOf("state SHARE_VIDEO"));
    }
}
