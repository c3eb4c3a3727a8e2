/*
 * Runs a call through CommunicationService on the loopback host with a headless fragment whose
 * state callbacks append to a shared event list. It then inspects the notifications held by
 * Robolectric's notification manager. While the call is connected, the service must be in the
 * foreground under notification id 1001, whose immutable content intent opens FragmentActivity.
 * After endCall that notification is gone, the foreground stops, and LiveNotifier posts an ended
 * notice under id 1 whose text ends in an mm:ss duration. The static fragment settings and the
 * notifier are set before env.start(fragment) starts the service, so the service sees them.
 */
package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import app.live.view.LiveFragment;

/**
 * A call through CommunicationService with its fragment in the host's activity: the ongoing-call
 * notification while connected, and the ended notice (LiveNotifier) in its place when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {

    /**
     * Static so the nested fragment class can append to it; copy-on-write so await's polling can
     * read it while callbacks append. It is cleared before each test so an earlier test's states
     * cannot satisfy a wait.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();

    private final LoopbackHost env = new LoopbackHost();
    private CommunicationService service;

    /** The call's fragment, headless, noting the call states the service reports. */
    public static class CallFragment extends CommunicationFragmentImpl {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // No view: only the fragment's call-state callbacks are exercised.
            return null;
        }

        @Override
        public void onCallStateChanged(CommunicationService.CallState3 state) {
            // Entries look like "state SHARE_VIDEO", the exact strings the test waits for.
            events.add("state " + state);
        }
    }

    @Before
    public void start() throws Exception {
        events.clear();
        // No one is queued ahead, so startCall reaches the agent without a queue wait.
        env.start(true, "").queue().initialAhead = 0;
        env.servers.signaling.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "user", "secret", 600);
        // Left false so the ended notice is actually posted when the call ends.
        LiveFragment.hideEndedNotification = false;
        LiveFragment.liveConfig.setMeetingCode("MEET01");
        LiveFragment.liveConfig.setUserName("user1");
        CommunicationFragmentImpl.standaloneMode = true;
        // as CommunicationFragment.createFragment() sets it
        CommunicationFragmentImpl.callNotifier = new LiveNotifier();

        service = env.start(new CallFragment());
    }

    @After
    public void stop() throws Exception {
        env.stop();
    }

    @Test
    public void ongoingWhileConnectedEndedNoticeWhenTheCallEnds() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowService foreground = shadowOf(service);
        service.startCall("agent1", false);
        // Notifications are checked only after SHARE_VIDEO is reported, by which point the ongoing
        // notification is expected to be posted.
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
        // For example "The call has ended. How was it? (00:07)" matches; the text is passed as the
        // message so a failure shows what was posted.
        assertTrue(text, text.matches("The call has ended\\. How was it\\? \\(\\d\\d:\\d\\d\\)"));
    }
}
