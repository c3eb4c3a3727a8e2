package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.call.audio.Localisation;
import app.call.audio.PhoneUtils;
import app.live.view.LiveFragment;
import app.res.ids.StringResourceIds;
import app.resource.ids.IdRes;
import stubs.server.AgentQueue;
import stubs.server.RestModel;
import stubs.server.RestServer;

/**
 * The callback offer (AgentAssociator shows CallBackDialog) in a call's activity, against the
 * loopback replacement servers: the number, its check, the request, and the answer at the service.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBackDialogTest {

    private static final String PHONE = "+447700900123";

    private final LoopbackHost env = new LoopbackHost();
    private RestServer rest;
    private CommunicationService service;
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
        rest = env.start(true, "app-token-1");
        rest.queue().advanceEveryMs = 0;
        // the application offers callbacks; the service offers PSTN callbacks (the default)
        rest.getApplication("tenant-1", "app-1").behaviours.put("callback", "CALLBACK_AND_CALL");
        LiveFragment.liveConfig.setUserName("user1");
        LiveFragment.deviceInfo.setProperty("phone", PHONE);
        CommunicationFragmentImpl.standaloneMode = true;

        // the call's fragment in the host's activity binds the service: on top of its stack, and the
        // bootstrap has read the callback options
        service = env.start(new CallFragment());
        assertTrue(await(() -> LiveFragment.uiOptions.callbacksAllowed && LiveFragment.uiOptions.callbacksConfigured));
    }

    @After
    public void stop() throws Exception {
        env.stop();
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
        rest.queue().initialAhead = 0;
        rest.queue().outcome = AgentQueue.Outcome.NONE_OUT_OF_HOURS;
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
        assertEquals(1, rest.getCallbacks().size());
        RestModel.CallbackRequest request = rest.getCallbacks().get(0);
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
        rest.queue().initialAhead = 3;
        service.startCall(null, false);
        // waiting in the queue, told its place
        assertTrue(await(() -> !rest.queue().getEntries().isEmpty()
                && !rest.queue().getEntries().get(0).getPositions().isEmpty()));

        // what the service's agent timer runs once the wait for an agent is long enough
        service.new AgentAssociatorTask().run();
        CallBackDialog dialog = offered();
        assertEquals(Localisation.getInstance().getString(StringResourceIds.application_universal_call_message_offer_callback_message),
                dialog.getDescriptionView().getText().toString());

        dialog.getNegativeButton().performClick();
        assertFalse(dialog.isShowing());
        assertTrue(await(() -> events.contains("declined")));
        assertTrue(rest.getCallbacks().isEmpty());
        assertFalse(events.contains("accepted"));
    }
}
