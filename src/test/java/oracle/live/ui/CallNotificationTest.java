package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import app.live.view.LiveFragment;
import app.live.view.UserSession;
import oracle.live.api.DeviceInfo;
import oracle.live.api.LiveConfig;
import stubs.server.RestModel;
import stubs.server.Servers;
import stubs.server.Tls;

/**
 * A call through CommunicationService with its fragment in the host's activity: the ongoing-call
 * notification while connected, and the ended notice (LiveNotifier) in its place when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {

    private static final long WAIT = 20000;
    private static final List<String> events = new CopyOnWriteArrayList<>();

    private Servers servers;
    private ServiceController<CommunicationService> controller;
    private CommunicationService service;
    private ActivityController<FragmentActivity> activityController;

    /** The call's fragment, headless, noting the call states the service reports. */
    public static class CallFragment extends CommunicationFragmentImpl {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return null;
        }

        @Override
        public void onCallStateChanged(CommunicationService.CallState3 state) {
            events.add("state " + state);
        }
    }

    @Before
    public void start() throws Exception {
        events.clear();
        Tls.trustInThisJvm();
        servers = Servers.start(0);
        servers.rest.seedDefaults("agent1");
        servers.rest.queue().initialAhead = 0;
        servers.signaling.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "user", "secret", 600);
        LiveFragment.liveConfig = new LiveConfig();
        LiveFragment.deviceInfo = new DeviceInfo();
        LiveFragment.uiOptions = new CallCapabilities();
        LiveFragment.sessionConfig = new UserSession();
        LiveFragment.hideEndedNotification = false;
        LiveFragment.liveConfig.setHost(servers.host());
        LiveFragment.liveConfig.setTenantId("tenant-1");
        LiveFragment.liveConfig.setApplicationId("app-1");
        LiveFragment.liveConfig.setToken("");
        LiveFragment.liveConfig.setMeetingCode("MEET01");
        LiveFragment.liveConfig.setUserName("user1");
        CommunicationFragmentImpl.standaloneMode = true;
        // as CommunicationFragment.createFragment() sets it
        CommunicationFragmentImpl.callNotifier = new LiveNotifier();

        controller = Robolectric.buildService(CommunicationService.class).create();
        service = controller.get();
        activityController = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = activityController.get();
        Intent bind = new Intent(activity, CommunicationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(activity, CommunicationService.class), service.onBind(bind));
        CommunicationFragmentImpl fragment = new CallFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "call").commitNow();
        assertTrue(await(() -> service.getActiveLayout() == fragment
                && !servers.rest.getRequests(RestModel.Endpoint.CALLBACK_OPTIONS).isEmpty()));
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

    @Test
    public void ongoingWhileConnectedEndedNoticeWhenTheCallEnds() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowService foreground = shadowOf(service);
        service.startCall("agent1", false);
        assertTrue(await(() -> events.contains("state SHARE_VIDEO")));

        // connected: the service runs in the foreground with the ongoing-call notification
        assertEquals(1001, foreground.getLastForegroundNotificationId());
        Notification ongoing = notifications.getNotification(1001);
        assertNotNull(ongoing);
        assertEquals("communication_service", ongoing.getChannelId());
        assertEquals("Call in progress", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ongoing.contentIntent);
        assertTrue(shadowOf(ongoing.contentIntent).isImmutable());
        assertEquals(FragmentActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        service.endCall();
        // ended: the ongoing notification goes, the ended notice takes its place
        assertTrue(await(() -> events.contains("state DISCONNECTED") && foreground.isForegroundStopped()
                && notifications.getNotification(1) != null));
        assertNull(notifications.getNotification(1001));
        Notification ended = notifications.getNotification(1);
        assertEquals("channelId", ended.getChannelId());
        String text = ended.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.matches("The call has ended\\. How was it\\? \\(\\d\\d:\\d\\d\\)"));
    }
}
