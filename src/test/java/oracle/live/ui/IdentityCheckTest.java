package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.live.view.LiveFragment;
import app.res.android.generated.AppResources;
import stubs.server.CallLeg;
import stubs.server.ClientSession;
import stubs.server.RestModel.Endpoint;
import stubs.server.RestModel.KycOutcome;
import stubs.server.RestModel.Verification;
import stubs.server.Servers;

/**
 * The identity check before a call, run by the service against the loopback servers: the fragment
 * opens VerifyStatusActivity and the service polls for the status.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityCheckTest {

    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** The host's fragment: gets the SDK credentials and the notices. */
    public static class Recorder extends CommunicationFragmentImpl {
        @Override public void startAuthPolling(String code, String type, String signature) {
            EVENTS.add("auth " + code + " " + type + " " + signature);
            super.startAuthPolling(code, type, signature);
        }
        @Override public void onEventReceived(CallNotice notice) { EVENTS.add("notice " + notice.getStatus()); super.onEventReceived(notice); }
    }

    private final LoopbackHost env = new LoopbackHost();
    private Servers servers;
    private CommunicationService service;
    private CallLeg leg;

    @After
    public void stop() throws Exception {
        env.endCall();
        env.stop();
        LiveFragment.uiOptions.screenShareHeld = false;
        LiveFragment.deviceInfo.removeProperty("preCallCheckId");
    }

    /**
     * Calls the agent with the identity check on, the next verification set to outcome, then runs
     * the check from the service up to "almost done" on a VerifyStatusActivity, which it returns.
     */
    private Verification checkUntilAlmostDone(KycOutcome outcome, int resultNotFound) throws Exception {
        EVENTS.clear();
        // The host configures the application with its access token, which also authorises the check.
        env.start(true, "app-token-1");
        servers = env.servers;
        LiveFragment.liveConfig.setMeetingCode("MEET01");
        LiveFragment.liveConfig.setUserName("user1");
        CommunicationFragmentImpl.standaloneMode = false;
        service = env.start(new Recorder());
        service.startCall("agent1", false);
        ClientSession client = servers.signaling.awaitSession(0, WAIT);
        assertTrue(await(() -> (leg = client.getCalls().stream().filter(c -> c.getStreamId() != null
                && c.getState() == CallLeg.State.ESTABLISHED).findFirst().orElse(null)) != null));
        // The check on (the behaviours' preCallIDCheck) and its id; set once the call is up, so the
        // service's own start, which waits for a screen share, stays out.
        LiveFragment.uiOptions.screenShareHeld = true;
        LiveFragment.deviceInfo.setProperty("preCallCheckId", "txn-1");
        // The first status poll answers pending (the user is still in the identity SDK); the next,
        // 10 s later, finds the status screen open.
        servers.rest.kycNext(outcome, 1, resultNotFound);

        service.startNetverify();
        assertTrue(await(() -> shadowOf(env.host.get()).peekNextStartedActivity() != null));
        Verification v = servers.rest.getVerifications().get(0);
        assertEquals("user1", v.initiateBody.getString("userId"));
        String[] auth = EVENTS.stream().filter(e -> e.startsWith("auth ")).findFirst().get().split(" ");
        assertEquals("https://" + servers.host() + "/kyc-sdk/", auth[1]);
        assertTrue(servers.rest.getTokens().stream().anyMatch(t -> t.value.equals(auth[2])));
        assertEquals(KycVerifier.VerificationState.INITIATED, service.getVerificationState());

        // The fragment opens the status screen and the service polls.
        Intent opened = shadowOf(env.host.get()).getNextStartedActivity();
        assertEquals(VerifyStatusActivity.class.getName(), opened.getComponent().getClassName());
        VerifyStatusActivity screen = Robolectric.buildActivity(VerifyStatusActivity.class, opened).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(AppResources.IdRes.contentContainer).getVisibility());
        assertTrue(await(() -> screen.findViewById(AppResources.IdRes.almostDoneContainer).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, screen.findViewById(AppResources.IdRes.contentContainer).getVisibility());
        assertEquals(KycVerifier.VerificationState.VERIFIED_STATUS, service.getVerificationState());
        assertEquals("txn-1", v.transactionId);
        assertTrue(await(() -> v.getUpdates().contains("txn-1")));
        return v;
    }

    /** The agent ends the call: the service fetches the final result and reports it. */
    private void agentEndsCallAndServiceReports(String notice) throws Exception {
        leg.hangup("ended");
        assertTrue(await(() -> EVENTS.contains(notice)));
        // The final result is asked for the meeting's session.
        assertEquals("MEET01", servers.rest.getVerifications().get(0).sessionId);
        assertEquals(KycVerifier.VerificationState.VERIFIED_RESULT, service.getVerificationState());
    }

    // The main looper's clock keeps pace with the wait, for the 1 s delay before a retry.
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return LoopbackHost.await(condition, () -> ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS));
    }

    private static Activity current() {
        return VerifyStatusActivity.activityRef.get();
    }

    @Test
    public void checkRunsFromTheServiceAndContinueGoesOnWithTheCall() throws Exception {
        Verification v = checkUntilAlmostDone(KycOutcome.SUCCESS, 0);
        Activity screen = current();
        screen.findViewById(AppResources.IdRes.continueButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("IS_CONTINUE", false));
        ShadowLooper.idleMainLooper();
        assertEquals(CommunicationService.CallState3.SHARE_VIDEO, service.getCallState());
        assertEquals(CallLeg.State.ESTABLISHED, leg.getState());

        agentEndsCallAndServiceReports("notice LIVE_VERIFICATION_COMPLETE");
        assertEquals(1, v.getResultRequests());
        assertEquals(0, v.getClientResults());
    }

    @Test
    public void aFailedVerificationEndsAsFailedAndBackCancels() throws Exception {
        Verification v = checkUntilAlmostDone(KycOutcome.FAILED, 0);
        Activity screen = current();
        Toolbar toolbar = screen.findViewById(AppResources.IdRes.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(shadowOf(screen).getResultIntent().hasExtra("IS_CONTINUE"));

        agentEndsCallAndServiceReports("notice LIVE_VERIFICATION_FAILED");
        assertFalse(EVENTS.contains("notice LIVE_VERIFICATION_COMPLETE"));
        assertEquals(1, v.getResultRequests());
    }

    @Test
    public void aResultNotFoundIsRetriedThreeTimesThenReportedIncomplete() throws Exception {
        Verification v = checkUntilAlmostDone(KycOutcome.SUCCESS, 4);
        agentEndsCallAndServiceReports("notice LIVE_VERIFICATION_INCOMPLETE");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4, v.getResultRequests());
        assertEquals(List.of(404, 404, 404, 404), servers.rest.getRequests(Endpoint.KYC_RESULT).stream()
                .map(r -> r.getStatus()).toList());
        assertFalse(EVENTS.contains("notice LIVE_VERIFICATION_COMPLETE"));
    }
}
