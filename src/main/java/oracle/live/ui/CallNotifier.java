/*
 * Turns call status events into a system notification. onStatus handles only CallEvent instances:
 * connecting events are dropped, errors get an error icon and a tap action that opens the app,
 * cancellations get a done icon, and ended calls get the caller's bitmap with the duration added
 * to the text unless LiveFragment.hideEndedNotification is set. Every case goes through
 * postNotification, which builds the notification with the platform builder and a high-importance
 * channel on Android 8.0 and later, or NotificationCompat on older versions. Every notification is
 * posted under id 1, so each new one replaces the one before.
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
import app.live.view.LiveFragment;
import app.res.ids.DrawableResources;
import oracle.live.api.LiveStatusProvider;
import oracle.live.api.StatusCallback;

public class CallNotifier implements StatusCallback {
    private static final String logTag = CallNotifier.class.getName();

    /**
     * Reads the launcher activity's class name from the app's own launch intent, loads that class,
     * and builds a fresh explicit MAIN/LAUNCHER intent for it. NEW_TASK is added because the
     * activity is started from a notification rather than from an activity.
     */
    private PendingIntent createContentIntent(Context context) {
        String packageName = context.getPackageName();
        //use callee app launch intent to locate which activity to perform
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        String calleeName = intent.getComponent().getClassName();
        Class<?> baseClass;
        try {
            baseClass = Class.forName(calleeName);
        } catch (ClassNotFoundException e) {
            Log.d(logTag, "Failed to find call " + calleeName, e);
            baseClass = null;
        }
        intent = new Intent(context, baseClass);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 31 on a PendingIntent must say whether it is mutable; nothing fills this one
        // in, so it is immutable.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * No large icon and no tap action, only the event's message.
     */
    private void showCanceledNotification(CallEvent event) {
        postNotification(event, null, DrawableResources.ic_done, event.getMessage(), false);
    }

    private void postNotification(CallEvent event, Bitmap largeIcon, int smallIcon, String notificationText, boolean addIntent) {
        String notificationTitle = event.getTitle();
        Context context = event.getContext();
        // Without a context there is no NotificationManager to post through, so the event is only
        // logged and dropped.
        if (context == null) {
            Log.w(logTag, "No context is found in notification payload, ignore notification!");
            return;
        }
        Notification notification = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not fail, so running this on every post
            // is allowed.
            final NotificationChannel channel = new NotificationChannel("channelId", "channelName",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, "channelId")
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(smallIcon)
                    .setContentText(notificationText)
                    .setContentTitle(notificationTitle);
            if (addIntent) {
                builder.setContentIntent(createContentIntent(context));
            }
            notification = builder.build();
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setLargeIcon(largeIcon);
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setPriority(2);
            notificationBuilder.setVisibility(1);
            if (addIntent) {
                notificationBuilder.setContentIntent(createContentIntent(context));
            }
            notification = notificationBuilder.build();
        }
        if (notification != null) {
            // The fixed id 1 means an error, cancellation or end notification replaces any earlier
            // one from this class.
            notificationManager.notify(1, notification);
        }
    }


    private void showEndedNotification(CallEvent event) {
        Bitmap largeIcon = event.getBitmap();
        // The duration comes from the event extras under KEY_CALL_DURATION and is cast to String;
        // for a message "Call ended" and duration "02:15" the text reads "Call ended (02:15)".
        String notificationText = event.getMessage() + " (" + (String) event.getExtras().get(CallEvent.KEY_CALL_DURATION) + ")";
        postNotification(event, largeIcon, DrawableResources.ic_done, notificationText, false);
    }

    private void showErrorNotification(CallEvent event) {
        // Only the error notification gets a tap action, which opens the app through
        // createContentIntent.
        postNotification(event, null, DrawableResources.ic_error, event.getMessage(), true);
    }

    @Override
    public void onStatus(LiveStatusProvider event) {
        // Status providers that are not CallEvent are ignored.
        if (event instanceof CallEvent) {
            // we skip a call connecting event
            if (LiveStatusProvider.CallEndReason.LIVE_CONNECTING.equals(event.getStatus())) {
                return;
            }
            if (LiveStatusProvider.CallEndReason.LIVE_ERROR.equals(event.getStatus())) {
                showErrorNotification((CallEvent) event);
            } else if (LiveStatusProvider.CallEndReason.LIVE_CANCELED.equals(event.getStatus())) {
                showCanceledNotification((CallEvent) event);
            } else if (LiveStatusProvider.CallEndReason.LIVE_ENDED.equals(event.getStatus())) {
                // The static flag is read each time an ended event arrives, so it can be set or
                // cleared between calls.
                if (!LiveFragment.hideEndedNotification) {
                    showEndedNotification((CallEvent) event);
                }
            }
        }

    }

}
