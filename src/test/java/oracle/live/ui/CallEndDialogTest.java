/*
 * Builds a CallEndDialog over a Robolectric-created CommunicationService and a set-up
 * FragmentActivity. It checks that each face tapped overwrites the rating held by the service and
 * makes OK clickable. The two button listeners append "ok" or "cancel" to a shared list, so the
 * order of presses can be asserted. A second dialog built over the same service shows that the
 * rating lives in the service and survives the first dialog's dismissal.
 */
package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

import app.res.ids.IdResources;
import oracle.live.ui.CommunicationService.CallQualityRating;

/** The rating asked for when a call ends: the face tapped is stored at the service. */
@RunWith(RobolectricTestRunner.class)
public class CallEndDialogTest {

    private ServiceController<CommunicationService> controller;
    private CommunicationService service;
    private FragmentActivity activity;
    /**
     * Button callbacks in the order they fired.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void start() {
        controller = Robolectric.buildService(CommunicationService.class).create();
        service = controller.get();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Ends the service so each test gets a fresh one from start().
        controller.destroy();
    }

    private CallEndDialog show() {
        CallEndDialog dialog = new CallEndDialog(activity, service, v -> clicks.add("cancel"), v -> clicks.add("ok"));
        dialog.show();
        // Runs the work that show() posted to the main looper, so the dialog's views and listeners
        // exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void tappingAFaceStoresTheRating() {
        CallEndDialog dialog = show();
        // no rating yet: NONE at the service, OK cannot be pressed
        assertEquals(CallQualityRating.NONE, service.getCallQualityRating());
        Button ok = dialog.findViewById(IdResources.end_submit_btn);
        assertFalse(ok.isClickable());
        assertEquals("The call has ended. How was it?",
                ((TextView) dialog.findViewById(IdResources.dialog_message_service_ended)).getText().toString());

        // performClick returns true only when a click listener is set, so this also proves the
        // face is wired.
        assertTrue(dialog.findViewById(IdResources.good_icon).performClick());
        assertEquals(CallQualityRating.GOOD, service.getCallQualityRating());
        assertTrue(ok.isClickable());
        // Each tap replaces the stored rating: GOOD, then BAD, then EXCELLENT; the last face
        // tapped wins.
        assertTrue(dialog.findViewById(IdResources.bad_icon).performClick());
        assertEquals(CallQualityRating.BAD, service.getCallQualityRating());
        assertTrue(dialog.findViewById(IdResources.excellent_icon).performClick());
        assertEquals(CallQualityRating.EXCELLENT, service.getCallQualityRating());

        ok.performClick();
        ((Button) dialog.findViewById(IdResources.end_cancel_btn)).performClick();
        // The constructor's listeners run on the button presses, in press order.
        assertEquals(List.of("ok", "cancel"), clicks);
        dialog.dismiss();

        // a dialog made again shows the rating the service holds, with OK ready
        CallEndDialog again = show();
        // The new dialog starts from the service's stored rating rather than NONE, which is why
        // its OK is already clickable.
        assertEquals(CallQualityRating.EXCELLENT, service.getCallQualityRating());
        assertTrue(again.findViewById(IdResources.end_submit_btn).isClickable());
    }
}
