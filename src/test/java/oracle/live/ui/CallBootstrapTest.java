/*
 * Runs CallController's pre-call sequence against the REST replacement. An anonymous
 * StatusCallbacks records each callback as a string, so the tests compare both the order of
 * requests the server recorded and the order of callbacks. Before each test the environment starts
 * with no access token, the application's en-US translations map one key, and Localisation is
 * initialised so that the locale step can apply that translation.
 */
package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.call.audio.Localisation;
import app.live.view.AppSettings;
import app.live.view.LiveFragment;
import app.res.ids.StringResourceIds;
import stubs.server.RestModel.Endpoint;
import stubs.server.RestModel.Recorded;
import stubs.server.RestModel.TokenKind;
import stubs.server.RestServer;

/** CallController's pre-call sequence against the loopback REST replacement. */
@RunWith(RobolectricTestRunner.class)
public class CallBootstrapTest {

    private final LoopbackHost env = new LoopbackHost();
    private RestServer rest;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final StatusCallbacks callbacks = new StatusCallbacks() {
        @Override
        public void onDismiss() {
            events.add("dismiss");
        }

        @Override
        public void showMessage(String jwt) {
            events.add("meeting " + jwt);
        }

        @Override
        public void setState(int reason) {
            // A failure reported off the main looper gets a suffix, so the exact-list assertions
            // fail unless failures are delivered on the main thread.
            events.add("failed " + reason + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
        }

        @Override
        public void showError(String scenario) {
            events.add("scenario " + scenario);
        }
    };

    @Before
    public void start() throws Exception {
        // no access token: the sequence starts with the meeting
        rest = env.start(false, "");
        // The translated "Vale" is checked after the locale step through Localisation.translate.
        rest.getApplication("tenant-1", "app-1").setTranslations("en-US",
                Map.of("application_universal_button_ok", "Vale"));
        Localisation.init(RuntimeEnvironment.getApplication().getResources(), "Default");
    }

    @After
    public void stop() throws Exception {
        env.stop();
    }

    /**
     * Endpoints of all recorded requests, in the order the server recorded them.
     */
    private List<Endpoint> endpoints() {
        List<Endpoint> out = new ArrayList<>();
        for (Recorded r : rest.getRequests()) {
            out.add(r.endpoint);
        }
        return out;
    }

    @Test
    public void bootstrapsFromTheMeetingToTheCallbackOptions() throws Exception {
        LiveFragment.liveConfig.setMeetingCode("MEET01");
        CallController controller = new CallController(callbacks);
        controller.start();

        assertTrue(await(() -> LiveFragment.uiOptions.callbacksConfigured));
        // The full sequence in order: token, meeting validation, availability, locale, scenario
        // and callback options, each answered with 200.
        assertEquals(List.of(Endpoint.TOKEN, Endpoint.VALIDATE_MEETING, Endpoint.AVAILABILITY, Endpoint.LOCALE,
                Endpoint.SCENARIO, Endpoint.CALLBACK_OPTIONS), endpoints());
        for (Recorded r : rest.getRequests()) {
            assertEquals(r.toString(), 200, r.getStatus());
        }
        // the diagnostics token validates the meeting; the meeting's jwt authorises what follows
        String diagnostics = rest.getRequests(Endpoint.VALIDATE_MEETING).get(0).bearer();
        String jwt = rest.getRequests(Endpoint.AVAILABILITY).get(0).bearer();
        assertTrue(rest.getTokens().stream().anyMatch(t -> t.value.equals(diagnostics) && t.kind == TokenKind.DIAGNOSTICS));
        assertTrue(rest.getTokens().stream().anyMatch(t -> t.value.equals(jwt) && t.kind == TokenKind.MEETING));
        assertEquals(jwt, rest.getRequests(Endpoint.SCENARIO).get(0).bearer());
        assertEquals("meeting " + jwt, events.get(0));
        assertEquals("Stub meeting", LiveFragment.deviceInfo.getProperty("title"));
        assertEquals("en-US", rest.getRequests(Endpoint.LOCALE).get(0).path.replaceAll(".*/", ""));
        assertEquals("Vale", Localisation.getInstance().translate("application_universal_button_ok"));
        // the configuration applied
        assertTrue(events.get(1).startsWith("scenario {"));
        assertEquals("MEET01", rest.getApplication("tenant-1", "app-1").getScenarioRequests().get(0).getString("meetingCode"));
        assertEquals("Welcome", AppSettings.messagePair.key);
        assertEquals("Connecting you", AppSettings.messagePair.value);
        assertEquals("app-1", LiveFragment.deviceInfo.getProperty("clientId"));
        assertTrue(LiveFragment.uiOptions.phoneFieldEnabled);
        assertEquals(CallMode.AUDIO_VIDEO, LiveFragment.uiOptions.requestedMode);
        // Exactly two callbacks means no dismissal and no failure came during a successful
        // sequence.
        assertEquals(2, events.size());
        assertTrue(controller.isServiceAvailable());
    }

    @Test
    public void afterTheSequenceAnAvailabilityChangeIsToldAndFourFailedChecksEndTheNextSequence() throws Exception {
        LiveFragment.liveConfig.setMeetingCode("MEET01");
        // The application's availability is scheduled to turn false. A check made after the
        // sequence finishes sees this and the controller calls onDismiss, after which it reports
        // the service as unavailable.
        rest.getApplication("tenant-1", "app-1").scheduleAvailability(false, 3000);
        CallController controller = new CallController(callbacks);
        controller.start();
        assertTrue(await(() -> events.contains("dismiss")));
        List<Endpoint> seen = endpoints();
        assertEquals(List.of(Endpoint.CALLBACK_OPTIONS, Endpoint.AVAILABILITY), seen.subList(seen.size() - 2, seen.size()));
        assertFalse(controller.isServiceAvailable());

        events.clear();
        // The next four availability checks are answered 503. The second start then ends with
        // setState(0), which arrives on the main thread because the recorded event has no suffix.
        rest.failNext(Endpoint.AVAILABILITY, 503, 4);
        controller.start();
        assertTrue(await(() -> events.contains("failed 0")));
    }

    @Test
    public void aMeetingTokenThatCannotBeFetchedIsReportedOnTheMainThread() throws Exception {
        // With the server stopped, the first request fails, and the failure arrives as the
        // invalid-URL message id with no further callbacks.
        rest.stop();
        new CallController(callbacks).start();

        assertTrue(await(() -> !events.isEmpty()));
        assertEquals(List.of("failed " + StringResourceIds.application_meeting_message_invalid_url), events);
    }

    @Test
    public void anUnknownMeetingCodeIsReported() throws Exception {
        LiveFragment.liveConfig.setMeetingCode("NOSUCH");
        CallController controller = new CallController(callbacks);
        controller.start();

        assertTrue(await(() -> !events.isEmpty()));
        assertEquals(List.of("failed " + StringResourceIds.application_meeting_message_invalid_url), events);
        // The sequence stops at the 404 from meeting validation, so only two requests are made.
        assertEquals(List.of(Endpoint.TOKEN, Endpoint.VALIDATE_MEETING), endpoints());
        assertEquals(404, rest.getRequests(Endpoint.VALIDATE_MEETING).get(0).getStatus());
        assertFalse(controller.isServiceAvailable());
    }
}
