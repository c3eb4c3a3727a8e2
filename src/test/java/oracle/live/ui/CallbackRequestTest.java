package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.live.view.LiveFragment;
import app.res.ids.IdResources;
import oracle.live.api.CommunicationFragment;
import stubs.server.RestModel.CallbackRequest;
import stubs.server.RestServer;

/**
 * AgentAssociator's callback offer and request against the loopback REST replacement. The offer and
 * its notices are shown in the activity of the service's communication fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackRequestTest {

    private final LoopbackHost env = new LoopbackHost();
    private RestServer rest;
    private final LoopbackHost.Listener listener = new LoopbackHost.Listener();
    private final List<String> events = listener.events;

    @Before
    public void start() throws Exception {
        rest = env.start(false, "app-token-1");
        listener.clientKey = "ck-callback";
        // callbacks allowed by the behaviours and configured by the callback options, to the
        // user's own number (not editable)
        LiveFragment.deviceInfo.setProperty("phone", "+15550123456");
        LiveFragment.uiOptions.callbacksAllowed = true;
        LiveFragment.uiOptions.callbacksConfigured = true;

        // the service, and the host's screen holding the communication fragment on top of the
        // service's stack; the fragment is not bound, so the service runs no bootstrap of its own
        CommunicationService service = env.service(false);
        CommunicationFragmentImpl fragment = (CommunicationFragmentImpl) CommunicationFragment.createFragment();
        // created, not shown: the callback offer needs its activity, not its call widget
        env.host(fragment, Lifecycle.State.CREATED);
        service.pushCommunicationFragment(fragment);
        assertTrue(await(() -> service.getActiveLayout() == fragment));
    }

    @After
    public void stop() throws Exception {
        env.stop();
    }

    // Offers the callback, accepts it in the dialog, and returns the notice shown after the request.
    private String requestCallback() throws InterruptedException {
        AgentAssociator associator = new AgentAssociator(listener);
        assertTrue(associator.offerCallbackOnTimeout());
        assertTrue(await(associator::isDialogShowing));
        CallBackDialog offer = (CallBackDialog) ShadowDialog.getLatestDialog();
        assertEquals("+15550123456", offer.getPhoneNumber());
        offer.getPositiveButton().performClick();
        assertTrue(await(() -> events.contains("callbackInitiated")));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof LiveAlertDialog && notice.isShowing());
        return ((TextView) notice.findViewById(IdResources.alert_dialog_message)).getText().toString();
    }

    @Test
    public void aCallbackRequestIsAccepted() throws Exception {
        assertEquals("Thank you. We will call you back.", requestCallback());
        List<CallbackRequest> requests = rest.getCallbacks();
        assertEquals(1, requests.size());
        assertEquals(200, requests.get(0).status);
        assertEquals("+15550123456", requests.get(0).callbackNumber);
        assertEquals("ck-callback", requests.get(0).clientKey);
        assertEquals("Bearer app-token-1", requests.get(0).authorization);
        assertEquals(List.of("callbackInitiated"), events);
    }

    @Test
    public void aRefusedCallbackRequestIsReported() throws Exception {
        rest.getApplication("tenant-1", "app-1").callbacksAccepted = false;
        assertEquals("We could not arrange the callback. Please try again.", requestCallback());
        assertEquals(403, rest.getCallbacks().get(0).status);
        assertEquals(List.of("callbackInitiated"), events);
    }
}
