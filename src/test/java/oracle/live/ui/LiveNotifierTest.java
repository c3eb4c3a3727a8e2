/*
 * Feeds CallNotice.show and showWithoutThumbnail into a listener whose onEventReceived passes each
 * notice to a LiveNotifier, then inspects what Robolectric's NotificationManager shadow holds.
 * Setup registers VerifyStatusActivity as a launcher activity, giving the error notice something
 * to open, and clears hideEndedNotification. The single test walks the connecting, ended,
 * cancelled and error states in order and then a hidden ended notice. Each notice that posts
 * leaves the count at one under id 1, so later notices replace earlier ones.
 */
package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.live.view.LiveFragment;
import app.live.view.StatusProvider.LiveState;
import app.resource.ids.DrawableIds;

/** The ended, cancelled and error notices a call reports (CallNotice.show) posted by LiveNotifier. */
@RunWith(RobolectricTestRunner.class)
public class LiveNotifierTest {

    private Application app;
    /**
     * Shadow of the system NotificationManager; posted() and the size checks read what the
     * notifier posted through it.
     */
    private ShadowNotificationManager notifications;
    private final LiveNotifier notifier = new LiveNotifier();
    // What the service reports to: the active call listener hands the notice to the notifier.
    private final CallEventListener2 listener = new CallEventListener2() {
        @Override
        public Context getContext() {
            // The Robolectric Application set in start() is the only context this listener offers.
            return app;
        }

        @Override
        public void onEventReceived(CallNotice event) {
            // The notice goes straight to the notifier, which decides from its state whether
            // anything is posted.
            notifier.setStatusListener(event);
        }
    };

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // the host's launcher activity, which the error notice opens
        ComponentName launcher = new ComponentName(app, VerifyStatusActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // This static flag is set to true near the end of the test, so it is reset here before
        // each test.
        LiveFragment.hideEndedNotification = false;
    }

    /**
     * Asserts that exactly one notification is showing, under id 1 on channel "channelId", and
     * that the first channel has high importance, then returns it for the text and icon checks.
     */
    private Notification posted() {
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(1);
        assertNotNull(n);
        assertEquals("channelId", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannels().get(0).getImportance());
        return n;
    }

    @Test
    public void postsEachNoticeWithItsText() {
        // connecting posts nothing
        CallNotice.show(listener, "Alex Agent", null, "", LiveState.LIVE_CONNECTING, "Connecting you");
        // LIVE_CONNECTING posts nothing, so the count is still zero before the ended notice.
        assertEquals(0, notifications.size());

        // A 4x4 bitmap is enough to check that the avatar becomes the large icon.
        Bitmap avatar = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        CallNotice.show(listener, "Alex Agent", avatar, "02:15", LiveState.LIVE_ENDED, "The call has ended.");
        Notification ended = posted();
        assertEquals("Alex Agent", ended.extras.getString(Notification.EXTRA_TITLE));
        // The ended text is the message followed by the duration in parentheses: "The call has
        // ended." with "02:15" gives "The call has ended. (02:15)". The cancelled notice has an
        // empty duration, and its text at 420 is the message alone.
        assertEquals("The call has ended. (02:15)", ended.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DrawableIds.ICON_CALL, ended.getSmallIcon().getResId());
        assertNotNull(ended.getLargeIcon());
        // The ended and cancelled notices carry no contentIntent; only the error notice opens an
        // activity.
        assertNull(ended.contentIntent);

        CallNotice.showWithoutThumbnail(listener, "Alex Agent", "", LiveState.LIVE_CANCELED, "The call was cancelled.");
        Notification cancelled = posted();
        assertEquals("The call was cancelled.", cancelled.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DrawableIds.ICON_CALL, cancelled.getSmallIcon().getResId());
        assertNull(cancelled.contentIntent);

        CallNotice.showWithoutThumbnail(listener, "Alex Agent", "", LiveState.LIVE_ERROR, "The call could not be connected.");
        Notification error = posted();
        assertEquals("The call could not be connected.", error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the error state uses ICON_ERROR; the others use ICON_CALL.
        assertEquals(DrawableIds.ICON_ERROR, error.getSmallIcon().getResId());
        // the error notice opens the host's launcher activity, through an immutable PendingIntent
        assertTrue(shadowOf(error.contentIntent).isImmutable());
        assertEquals(VerifyStatusActivity.class.getName(),
                shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());

        // the host can keep the ended notice out
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll emptied the shadow, so a zero count after the next show proves that the ended
        // notice was skipped while this flag is true.
        LiveFragment.hideEndedNotification = true;
        CallNotice.show(listener, "Alex Agent", null, "00:05", LiveState.LIVE_ENDED, "The call has ended.");
        assertEquals(0, notifications.size());
        // Restored so that later tests see ended notices posted.
        LiveFragment.hideEndedNotification = false;
    }
}
