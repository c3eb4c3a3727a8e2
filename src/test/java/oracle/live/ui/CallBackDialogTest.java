package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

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

import app.call.audio.Localisation;
import app.call.audio.PhoneUtils;
import app.live.view.LiveFragment;
import app.live.view.UserSession;
import app.res.ids.StringResourceIds;
import app.resource.ids.IdRes;
import oracle.live.api.DeviceInfo;
import oracle.live.api.LiveConfig;
import stubs.server.AgentQueue;
import stubs.server.RestModel;
import stubs.server.RestModel.Endpoint;
import stubs.server.Servers;
import stubs.server.Tls;

/**
 * The callback offer (AgentAssociator shows CallBackDialog) in a call's activity, against the
 * loopback replacement servers: the number, its check, the request, and the answer at the service.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBackDialogTest {

    private static final long WAIT = 20000;
    private static final String PHONE = "+447700900123";

    private Servers servers;
    private ServiceController<CommunicationService> controller;
    private CommunicationService service;
    private ActivityController<FragmentActivity> activityController;
    private static final List<String> events = new CopyOnWriteArrayList<>();

    /** The call's fragment, headless, noting what the service tells it of the callback answer. */
    public static class CallFragment extends CommunicationFragmentImpl {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return null;
        }

        // what the service does when told the callback was accepted / declined
        @Override
        public void onShowControls() {
            events.add("accepted");
        }

        @Override
        public void onVideoEnabled() {
            events.add("declined");
        }
    }

    @Before
    public void start() throws Exception {
        events.clear();
        Tls.trustInThisJvm();
        servers = Servers.start(0);
        servers.rest.seedDefaults("agent1");
        servers.rest.queue().advanceEveryMs = 0;
        // the application offers callbacks; the service offers PSTN callbacks (the default)
        servers.rest.getApplication("tenant-1", "app-1").behaviours.put("callback", "CALLBACK_AND_CALL");
        LiveFragment.liveConfig = new LiveConfig();
        LiveFragment.deviceInfo = new DeviceInfo();
        LiveFragment.uiOptions = new CallCapabilities();
        LiveFragment.sessionConfig = new UserSession();
        LiveFragment.liveConfig.setHost(servers.host());
        LiveFragment.liveConfig.setTenantId("tenant-1");
        LiveFragment.liveConfig.setApplicationId("app-1");
        LiveFragment.liveConfig.setToken("app-token-1");
        LiveFragment.liveConfig.setUserName("user1");
        LiveFragment.deviceInfo.setProperty("phone", PHONE);
        CommunicationFragmentImpl.standaloneMode = true;

        controller = Robolectric.buildService(CommunicationService.class).create();
        service = controller.get();
        // the call's fragment in the host's activity binds the service
        activityController = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = activityController.get();
        Intent bind = new Intent(activity, CommunicationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(activity, CommunicationService.class), service.onBind(bind));
        CommunicationFragmentImpl fragment = new CallFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "call").commitNow();
        // bound, on top of the service's stack, and the bootstrap has read the callback options
        assertTrue(await(() -> service.getActiveLayout() == fragment
                && LiveFragment.uiOptions.callbacksAllowed && LiveFragment.uiOptions.callbacksConfigured));
    }

    @After
    public void stop() {
        activityController.pause().stop().destroy();
        controller.destroy();
        servers.stop();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static CallBackDialog offered() throws InterruptedException {
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof CallBackDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (CallBackDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void noTeamFreeOffersACallbackThatReachesTheServer() throws Exception {
        servers.rest.queue().initialAhead = 0;
        servers.rest.queue().outcome = AgentQueue.Outcome.NONE_OUT_OF_HOURS;
        service.startCall(null, false);

        CallBackDialog dialog = offered();
        Localisation strings = Localisation.getInstance();
        assertEquals(strings.getString(StringResourceIds.application_universal_call_message_offer_callback_message_no_team),
                dialog.getDescriptionView().getText().toString());
        // the countries are PhoneUtils', and the device's number is filled in: its country chosen,
        // the rest of the number typed
        Spinner countries = dialog.getCountryCodeSpinner();
        List<String> names = PhoneUtils.getCountryNames();
        assertEquals(names.size(), countries.getAdapter().getCount());
        assertEquals(names.get(names.size() - 1), countries.getAdapter().getItem(names.size() - 1));
        assertEquals(PhoneUtils.getCountryName("+44"), countries.getSelectedItem());
        EditText number = dialog.findViewById(IdRes.phoneNumberInput);
        assertEquals("7700900123", number.getText().toString());
        assertEquals(PHONE, dialog.getPhoneNumber());

        // too short for +44: the dialog shows its error and stays
        number.setText("12345");
        dialog.getPositiveButton().performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(IdRes.errorPanel).getVisibility());
        assertEquals("  " + strings.getString(StringResourceIds.application_universal_call_message_incorrect_value),
                text(dialog, IdRes.errorView));
        assertEquals("Please enter a valid phone number between 8 and 13 digits", text(dialog, IdRes.errorDetailView));
        assertTrue(dialog.isShowing());

        // a valid number: the request goes to the server, and the service hears the callback was accepted
        number.setText("7700900123");
        dialog.getPositiveButton().performClick();
        assertEquals(View.GONE, dialog.findViewById(IdRes.errorPanel).getVisibility());
        assertFalse(dialog.isShowing());
        assertTrue(await(() -> events.contains("accepted")));
        assertEquals(1, servers.rest.getCallbacks().size());
        RestModel.CallbackRequest request = servers.rest.getCallbacks().get(0);
        assertEquals(PHONE, request.callbackNumber);
        assertEquals("tenant-1", request.tenantId);
        assertEquals("Bearer app-token-1", request.authorization);
        assertEquals(200, request.status);
        // and the user is told it is booked
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof LiveAlertDialog);
        assertNotNull(notice.findViewById(app.res.ids.IdResources.alert_dialog_message));
        assertEquals(strings.getString(StringResourceIds.application_universal_call_message_confirm_callback_success),
                text(notice, app.res.ids.IdResources.alert_dialog_message));
        assertFalse(events.contains("declined"));
    }

    @Test
    public void queueTimeoutOffersACallbackThatCanBeDeclined() throws Exception {
        servers.rest.queue().initialAhead = 3;
        service.startCall(null, false);
        // waiting in the queue, told its place
        assertTrue(await(() -> !servers.rest.queue().getEntries().isEmpty()
                && !servers.rest.queue().getEntries().get(0).getPositions().isEmpty()));

        // what the service's agent timer runs once the wait for an agent is long enough
        service.new AgentAssociatorTask().run();
        CallBackDialog dialog = offered();
        assertEquals(Localisation.getInstance().getString(StringResourceIds.application_universal_call_message_offer_callback_message),
                dialog.getDescriptionView().getText().toString());

        dialog.getNegativeButton().performClick();
        assertFalse(dialog.isShowing());
        assertTrue(await(() -> events.contains("declined")));
        assertTrue(servers.rest.getCallbacks().isEmpty());
        assertFalse(events.contains("accepted"));
    }
}
