package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.live.view.LiveFragment;
import app.res.ids.IdResources;
import oracle.live.api.CommunicationFragment;
import oracle.live.api.DeviceInfo;
import oracle.live.api.LiveConfig;
import stubs.server.RestModel.CallbackRequest;
import stubs.server.RestServer;
import stubs.server.Tls;

/**
 * AgentAssociator's callback offer and request against the loopback REST replacement. The offer and
 * its notices are shown in the activity of the service's communication fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackRequestTest {

    private static final long WAIT = 10000;

    private RestServer rest;
    private ServiceController<CommunicationService> service;
    private ActivityController<FragmentActivity> activity;
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Only the callback results are expected here. */
    private final SessionListener listener = new SessionListener() {
        @Override
        public String getJwt() {
            return "app-token-1";
        }

        @Override
        public String getClientKey() {
            return "ck-callback";
        }

        @Override
        public void setClientKey(String clientKey) {
            events.add("clientKey");
        }

        @Override
        public void setMaxWaitTime(int maxWaitTimeMs) {
            events.add("maxWait");
        }

        @Override
        public void onFailure(int resourceId) {
            events.add("failure " + resourceId);
        }

        @Override
        public void onAssociateAssigned(String associateAddress) {
            events.add("assigned");
        }

        @Override
        public void onUpgrade(String assignedAgent, String conversationKey) {
            events.add("upgrade");
        }

        @Override
        public void onQueuePosition(String queuePosition) {
            events.add("position");
        }

        @Override
        public void onAvatarReceived(String tenantId, String associateAddress, Bitmap avatar) {
            events.add("avatar");
        }

        @Override
        public void onAssociateName(String displayName) {
            events.add("name");
        }

        @Override
        public void onCallbackInitiated() {
            events.add("callbackInitiated");
        }

        @Override
        public void onCallbackDeclined() {
            events.add("callbackDeclined");
        }
    };

    @Before
    public void start() throws Exception {
        Tls.trustInThisJvm();
        rest = new RestServer().start();
        rest.seedDefaults("agent1");
        LiveFragment.liveConfig = new LiveConfig();
        LiveFragment.deviceInfo = new DeviceInfo();
        LiveFragment.uiOptions = new CallCapabilities();
        LiveFragment.liveConfig.setHost(rest.getHost());
        LiveFragment.liveConfig.setTenantId("tenant-1");
        LiveFragment.liveConfig.setApplicationId("app-1");
        LiveFragment.liveConfig.setToken("app-token-1");
        // callbacks allowed by the behaviours and configured by the callback options, to the
        // user's own number (not editable)
        LiveFragment.deviceInfo.setProperty("phone", "+15550123456");
        LiveFragment.uiOptions.callbacksAllowed = true;
        LiveFragment.uiOptions.callbacksConfigured = true;

        // the service, and the host's screen holding the communication fragment on top of the
        // service's stack; the fragment is not bound, so the service runs no bootstrap of its own
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CommunicationService.class).create();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CommunicationService.class));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        CommunicationFragmentImpl fragment = (CommunicationFragmentImpl) CommunicationFragment.createFragment();
        // created, not shown: the callback offer needs its activity, not its call widget
        activity.get().getSupportFragmentManager().beginTransaction().add(fragment, "live")
                .setMaxLifecycle(fragment, Lifecycle.State.CREATED).commitNow();
        service.get().pushCommunicationFragment(fragment);
        assertTrue(await(() -> service.get().getActiveLayout() == fragment));
    }

    @After
    public void stop() {
        activity.destroy();
        service.destroy();
        rest.stop();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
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
