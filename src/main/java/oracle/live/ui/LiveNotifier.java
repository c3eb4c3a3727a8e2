/*
 * Posts a system notification about how a call went, in response to status changes delivered
 * through setStatusListener. A CallNotice with an error, canceled or ended status goes to a notify
 * method that picks the icon, the text and whether a tap opens the app. postNotification then
 * builds the notification with the platform builder on Android 8.0 and later, or with
 * NotificationCompat below that. Only error notifications get a tap intent, which
 * createContentIntent points at the app's launcher activity.
 */
package oracle.live.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import app.live.view.StatusProvider;
import app.live.view.StatusSource;
import app.live.view.LiveFragment;
import app.resource.ids.DrawableIds;

public class LiveNotifier implements StatusSource {
    private static final String LOG_TAG = LiveNotifier.class.getName();

    /**
     * Builds the tap action in three steps: it asks the package manager for this app's launch
     * intent, loads that activity class by name, and wraps a fresh launcher intent for the class
     * in a PendingIntent.
     */
    private PendingIntent createContentIntent(Context context) {
        String callClassName;
        String packageName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        callClassName = intent.getComponent().getClassName();

        Class<?> callClass = null;
        try {
            callClass = Class.forName(callClassName);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, "Failed to find call " + callClass, e);
        }

        Intent callIntent = new Intent(context, callClass);
        callIntent.setAction(Intent.ACTION_MAIN);
        callIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. From API 31 on a PendingIntent must say whether it is mutable; nothing fills this
        // one in, so it is immutable.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, callIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return contentIntent;
    }

    private void notifyCanceled(CallNotice payload) {
        // A canceled call shows only the number, with the call icon and no tap action.
        postNotification(payload, null, DrawableIds.ICON_CALL, payload.getPhoneNumber(), false);
    }

    private void notifyEnded(CallNotice payload) {
        Bitmap bitmap = payload.getThumbnail();
        // The duration is read from the extras as a String, so number 12345 with duration 01:30
        // gives the text "12345 (01:30)".
        String callDuration = (String)payload.getExtras().get(CallNotice.CALL_DURATION_KEY);
        String text = payload.getPhoneNumber() + " ("+ callDuration +")";
        postNotification(payload, bitmap, DrawableIds.ICON_CALL, text, false);
    }

    private void notifyError(CallNotice payload) {
        // This is the only path that passes true, so only the error notification opens the app
        // when tapped.
        postNotification(payload, null, DrawableIds.ICON_ERROR, payload.getPhoneNumber(), true);
    }

    @SuppressWarnings("deprecation")
    private void postNotification(CallNotice payload, Bitmap bitmap, int iconId, String text, boolean withIntent) {
        Notification notification = null;
        NotificationManager notificationManager = null;
        String title = payload.getLabel();
        // Every post uses this fixed ID, so each notification replaces the one already shown
        // instead of stacking.
        final int NOTIFICATION_ID = 1;

        Context context = payload.getContext();
        // Without a context there is no notification manager or builder, so the notification is
        // dropped with a warning.
        if (context == null) {
            Log.w(LOG_TAG, "No context is found in notification payload, ignore notification!");
            return;
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "channelId";
            // Channels are required from Android 8.0 on. Creating a channel whose ID already
            // exists does not add a second one, so doing this on every post is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"channelName", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(iconId)
                    .setContentText(text)
                    .setContentTitle(title);

            if (withIntent)
                builder.setContentIntent(createContentIntent(context));

            notification = builder.build();
        } else {
            NotificationCompat.Builder b = new NotificationCompat.Builder(context);

            b.setLargeIcon(bitmap);
            b.setSmallIcon(iconId);
            b.setContentText(text);
            b.setContentTitle(title);
            // 2 is NotificationCompat.PRIORITY_MAX, the counterpart of IMPORTANCE_HIGH before
            // channels existed. Public visibility shows the full content on the lock screen.
            b.setPriority(2);
            b.setVisibility(Notification.VISIBILITY_PUBLIC);

            if (withIntent) {
                PendingIntent contentIntent = createContentIntent(context);
                b.setContentIntent(contentIntent);
            }

            notification = b.build();
        }

        // Send the notification using the alert ID.
        if (notification != null)
            notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void setStatusListener(StatusProvider statusListener) {
        // Only CallNotice providers are handled. Connecting, and any status not listed below,
        // posts nothing.
        if (statusListener instanceof CallNotice) {
            if (StatusProvider.LiveState.LIVE_CONNECTING.equals(statusListener.getStatus())) {
                return;
            } else if (StatusProvider.LiveState.LIVE_ERROR.equals(statusListener.getStatus())) {
                notifyError((CallNotice)statusListener);
            } else if (StatusProvider.LiveState.LIVE_CANCELED.equals(statusListener.getStatus())) {
                notifyCanceled((CallNotice) statusListener);
            } else if (StatusProvider.LiveState.LIVE_ENDED.equals(statusListener.getStatus())) {
                // A static flag on LiveFragment can suppress the ended notification while error
                // and canceled notifications still post.
                if (LiveFragment.hideEndedNotification) return;
                notifyEnded((CallNotice) statusListener);
            }
        }
    }
}
