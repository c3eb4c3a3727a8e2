/*
 * Turns call, connection and screen-share events into short on-screen messages, confirmation
 * dialogs and a notice dialog. Most event call-backs pick a string resource id and pass it to
 * showMessage, which on the UI thread shows the text, announces it to screen readers and hides it
 * after four seconds. showNotice keeps at most one notice dialog open, and showConfirmation asks
 * before stopping a screen share. bindView must run first, because every display path uses the
 * activity and views it stores, and setService must run before events that reach the service.
 * pendingMessage and pendingConfirmation hold the ids on screen so saveState and restoreState can
 * bring them back after recreation.
 */
package oracle.live.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.webrtc.VideoTrack;

import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.SessionClient.ConnectionState;
import app.live.call.WindowManager2;
import app.call.audio.AudioRouter;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.res.ids.StringResourceIds;
import app.resource.ids.IdRes;

class ShareNoticePresenter implements
        CallEventListener2,
        StatusListener,
        CallViewMarker {
    public static final Localisation strings
            = Localisation.getInstance();
    private static final String TAG = ShareNoticePresenter.class.getName();

    private FragmentActivity fragment = null;
    private View rootView;
    private View messageContainer;
    private TextView messageText;
    private View shareButton;
    /**
     * The one open notice dialog, or null; showNotice sets it and its dismiss handlers clear it.
     */
    private Dialog noticeDialog;
    /**
     * Id of the message currently shown, or 0 when none; cleared when the message hides.
     */
    private int pendingMessage = 0;
    /**
     * Made lazily in showMessage and reused so each new message can cancel the previous hide.
     */
    private Handler hideHandler;
    /**
     * Id of the open stop-sharing confirmation, or 0 when none.
     */
    private int pendingConfirmation = 0;
    private CommunicationService service;

    @Override
    public void setNetworkDisconnected(WindowManager2 track, boolean disconnected) {
        // The flag alone picks the disconnected or reconnected message; the track is not read.
        showMessage(disconnected
                ? StringResourceIds.application_universal_message_associate_disconnected
                : StringResourceIds.application_universal_message_associate_reconnected);
    }

    @Override
    public void onEventReceived(CallNotice event) {
        // The invalid-URL notice shows only while sharing is allowed and the event's phone number
        // is exactly the localized invalid-URL message text. The zero duration is passed on to
        // LiveAlertDialog.
        if (service.isSharingAllowed()) {
            if (strings.getString(StringResourceIds.application_meeting_message_invalid_url)
                    .equals(event.getPhoneNumber())) {
                showNotice(StringResourceIds.application_meeting_title_invalid_url,
                        StringResourceIds.application_meeting_message_invalid_url, 0);
            }
        }
    }

    @Override
    public void onScreenShareStateChanged(CommunicationService.ScreenShareState state) {
        // The status views are updated with the notice allowed, then the call controls are enabled
        // for the same state.
        applyScreenShareState(state, /* showNotice= */true);
        setControlsEnabledForState(state);
    }

    private void setControlsEnabledForState(CommunicationService.ScreenShareState state) {
        if (service == null) {
            // No service bound.
            return;
        }
        final CommunicationFragmentImpl callViewController = service.getCallController();
        // Controls stay active while sharing is enabled or paused; every other state turns them
        // off.
        final boolean active = state == CommunicationService.ScreenShareState.ENABLED
                || state == CommunicationService.ScreenShareState.PAUSED;
        // The service reports from its own thread; the views change on the UI thread.
        ChatUtils.runOnUiThread(fragment, new Runnable() {
            @Override
            public void run() {
        callViewController.videoView
                .setEnabled(active);
        callViewController.callPanel
                .setActive(active);
            }
        });
    }

    @Override
    public void onStateChanged(int textId) {
        showMessage(textId);
    }

    private void showConfirmation(final int textId) {
        // Stored before the dialog opens so saveState can reopen it after recreation; either
        // button resets it to 0.
        pendingConfirmation = textId;
        LiveAlertDialog confirmationDialog = new LiveAlertDialog(
                fragment, null, strings.getString(pendingConfirmation),
                strings.getString(StringResourceIds.application_universal_button_yes),
                strings.getString(StringResourceIds.application_universal_button_no));
        confirmationDialog.getPositiveButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingConfirmation = 0;
                        Log.d(TAG, "User allowed."
                                + "Stop to share screen.");
                        // While a transfer runs the share is only hidden; otherwise the stream is
                        // ended.
                        if (service.isTransferring()) {
                            service.hideScreenShare();
                        } else {
                            service.endScreenShareStream();
                        }
                        confirmationDialog.dismiss();
                    }
                });
        confirmationDialog.getNegativeButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingConfirmation = 0;
                        Log.d(TAG, "User disallowed."
                                + " Stay on current state.");
                        confirmationDialog.dismiss();
                    }
                });
        confirmationDialog.show();
    }

    @Override
    public void onParticipantNameChanged(String displayName) {
    }

    @Override
    public void onCallConnected() {}

    @Override
    public void setAnnotating(final boolean annotating, AnnotateType type) {
        // Picks one of four notices by whether the agent starts or stops drawing and by whether
        // video is enabled.
        showMessage(annotating
                ? service.isVideoEnabled()
                    ? StringResourceIds.application_video_call_message_remote_annotation_video_started
                    : StringResourceIds.application_video_call_message_remote_annotation_started
                : service.isVideoEnabled()
                    ? StringResourceIds.application_video_call_message_remote_annotation_video_stopped
                    : StringResourceIds.application_video_call_message_remote_annotation_stopped);
    }

    @Override
    public void onHoldReset() {
    }

    @Override
    public void onBackPressed() {}

    public void bindView(FragmentActivity activity, View parentView) {
        fragment = activity;
        this.rootView = parentView;
        messageContainer = rootView
            .findViewById(IdRes.messageContainer);
        // The banner starts hidden and non-clickable so it does not take touches meant for the
        // views below it.
        messageContainer.setVisibility(View.INVISIBLE);
        messageContainer.setClickable(false);
        messageText = (TextView) rootView
            .findViewById(IdRes.messageText);
        shareButton = rootView.findViewById(IdRes.shareButton);
        // Stays hidden until applyScreenShareState shows it for a paused or enabled share.
        shareButton.setVisibility(View.INVISIBLE);
        shareButton.setClickable(true);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an enabled share asks for confirmation; taps while paused do nothing.
                if (service.getVideoShareState()
                        == CommunicationService.ScreenShareState.ENABLED) {
                    showConfirmation(StringResourceIds.application_universal_message_stop_screen_share);
                }
            }
        });
        // getContext reads fragment, so this registration must come after the assignment above.
        AudioRouter.getInstance(getContext()).setCallback(this);
    }


    /**
     * Zero means nothing is pending, so only non-zero ids are written; restoreState reads them
     * back with 0 as the default.
     */
    public void saveState(Bundle outState) {
        if (outState != null) {
            if (pendingMessage != 0) {
                outState.putInt("noticeViewPendingMessage", pendingMessage);
            }
            if (pendingConfirmation != 0) {
                outState.putInt("noticeViewPendingConfirmation", pendingConfirmation);
            }
        }
    }

    @Override
    public void onRinging() {
    }

    @Override
    public void onFlip() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onRemoteVideoTrack(VideoTrack track) {}

    @Override
    public void onClose() {}

    @Override
    public void onRemoteScreenTrack(VideoTrack track) {}

    @Override
    public void onIceStateChanged(CallMessenger callMessenger) {}

    @Override
    public void onVideoRemoved(MediaConfig oldMedia, CallMessenger callMessenger) {
        // Shown when the remote side stops camera video; the media and messenger arguments are not
        // read.
        showMessage(StringResourceIds.application_video_call_message_finished_using_camera);
    }

    @Override
    public void onVideoAdded(MediaConfig oldMedia, CallMessenger callMessenger) {
    }

    @Override
    public void onCallStateChanged(final CommunicationService.CallState3 newState) {
        switch (newState) {
            case HELD:
                // A repeated HELD report is skipped because the stored shared state is already
                // HELD. The local-hold text is chosen when the current call's title equals the
                // conversation id; otherwise the remote-hold text is used.
                if (service.getSharedCallState() != CommunicationService.CallState3.HELD ) {
                    showMessage(service.getCurrentCall() != null && service.getCurrentCall()
                            .getTitle().equals(service.getConversationId())
                            ? StringResourceIds.application_universal_message_local_hold
                            : StringResourceIds.application_universal_message_remote_hold);
                }
                break;
            default:
                // Any state other than HELD removes the banner early, but only while it still
                // shows the remote-hold text, so other messages keep their own timer.
                if (strings.getString(StringResourceIds.application_universal_message_remote_hold)
                        .equals(messageText.getText())) {
                    // The hide is posted to the UI thread like every other view change here.
                    ChatUtils.runOnUiThread(fragment,
                        new Runnable() {
                            @Override
                            public void run() {
                                messageContainer.setVisibility(View.GONE);
                                pendingMessage = 0;
                            }
                        });
                }
                break;
        }
        // Recorded last so the HELD check above compares against the previous state.
        service.setSharedCallState(newState);
    }

    protected void onViewDestroyed() {
    }

    @Override
    public void onCallBackDetails(String title, String description, String vmnNumber) {
    }


    @Override
    public void onLocalVideoTrack(VideoTrack track) {
    }

    @Override
    public void onNetworkLost() {
    }

    /**
     * Reshows the saved message with a fresh four-second timer and reopens the saved confirmation.
     * A null bundle or missing keys do nothing.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int msg = savedInstanceState.getInt("noticeViewPendingMessage", 0);
            if (msg != 0) {
                showMessage(msg);
            }
            int confirmation = savedInstanceState
                    .getInt("noticeViewPendingConfirmation", 0);
            if (confirmation != 0) {
                showConfirmation(confirmation);
            }
        }
    }

    /**
     * Set at once, before the posted work runs, so a state save in between still keeps the id.
     */
    private void showMessage(final int messageId) {
        pendingMessage = messageId;
        ChatUtils.runOnUiThread(fragment, new Runnable() {
            @Override
            public void run() {
                messageText.setText(strings.getString(messageId));
                messageContainer.setVisibility(View.VISIBLE);
                AccessibilityManager accessibilityManager
                        = (AccessibilityManager) fragment.getSystemService(
                                Context.ACCESSIBILITY_SERVICE);

                // With any accessibility service on, the same text is sent as an announcement so a
                // screen reader speaks it without the banner taking focus.
                if (accessibilityManager.isEnabled()) {
                    AccessibilityEvent event
                            = AccessibilityEvent
                                .obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    event.setClassName(getClass().getName());
                    event.setPackageName(fragment.getPackageName());
                    event.getText().add(strings.getString(messageId));
                    accessibilityManager.sendAccessibilityEvent(event);
                }
                // Each call starts its own 4000 ms hide and cancels any earlier timer.
                if (hideHandler == null) {
                    // Created inside the posted work, so the handler binds to the looper of the
                    // thread that runs it.
                    hideHandler = new Handler();
                }
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageContainer.setVisibility(View.GONE);
                        pendingMessage = 0;
                    }
                }, 4000L);
            }
        });
    }

    @Override
    public void onVideoEnabled() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onCallModeChanged(CommunicationService.DrawPath mode) {}

    @Override
    public void onCallEnded() {
    }

    @Override
    public void onMuteChanged() {
    }

    @Override
    public void onCameraSwitched() {
    }

    public void setService(CommunicationService service) {
        this.service = service;
        // A null share state counts as DISABLED, and the notice is suppressed so that binding a
        // service never shows the stopped message.
        if (this.service != null) {
            applyScreenShareState(service.getVideoShareState() == null
                            ? CommunicationService.ScreenShareState.DISABLED
                            : service.getVideoShareState(),
                    /* showNotice= */false);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public Context getContext() {
        // Returns the application context, so it needs bindView to have run.
        return fragment.getApplicationContext();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDurationChanged(long duration) {
    }

    @Override
    public void onScreenShareStopped() {
        // Uses the same stopped text that applyScreenShareState shows when a visible button goes
        // DISABLED.
        showMessage(StringResourceIds.application_universal_message_screenshare_stopped);
    }

    @Override
    public void onCallStarted() {
        // The remote-share-stopped message shows only when the service reports a remote display;
        // otherwise the event is only logged.
        if (service.hasRemoteDisplay()) {
            showMessage(StringResourceIds.application_universal_message_remote_screen_share_stopped);
        } else {
            Log.d(TAG, "Suppressing remote screen share ending"
                    + " notice and remote screen share is currently hidden..");
        }
    }

    @Override
    public void onRoomJoined() {
    }

    @Override
    public void onSpeakerChanged(boolean turnedOn) {
    }

    @Override
    public void onHideControls() {
        // A title id of -1 opens the notice with no title.
        showNotice(-1,
                StringResourceIds.application_universal_message_no_agent_available, 0);
    }

    @Override
    public void onProgressChanged(int progress) {
        showNotice(-1, progress, 0);
    }

    @Override
    public void onAudioEnabledChanged(boolean active) {
    }

    public void clearService() {
        service = null;
    }

    @Override
    public void onConnectionChanged(final ConnectionState state,
                                    ConnectionState previousState) {
        int message = 0;
        // RECONNECTING always gives the attempting message. CONNECTED and FAILED give a message
        // only right after RECONNECTING, and FAILED then also ends the call. Any other transition
        // leaves message at 0, so nothing shows.
        switch (state) {
            case RECONNECTING:
                message = StringResourceIds.application_universal_message_local_attempting_to_reconnect;
                break;
            case CONNECTED:
                if (previousState == ConnectionState.RECONNECTING) {
                    message = StringResourceIds.application_universal_message_local_reconnected;
                }
                break;
            case FAILED:
                if (previousState == ConnectionState.RECONNECTING) {
                    service.endCall();
                    message = StringResourceIds.application_universal_message_try_later;
                }
                break;
        }
        if (message != 0) {
            showMessage(message);
        }
    }

    public void applyScreenShareState(final CommunicationService.ScreenShareState state,
            final boolean showNotice) {
        Log.d(TAG, "Changing to screen share state " + state);
        ChatUtils.runOnUiThread(fragment, new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    // PAUSED shows the button without touching its status text.
                    case PAUSED:
                        shareButton.setVisibility(View.VISIBLE);
                        break;
                    case ENABLED:
                        // The button's height is recorded in VideoCallFragment.sessionCounter
                        // before the button is shown with the tap-to-stop text.
                        VideoCallFragment.sessionCounter
                                = shareButton.getHeight();
                        shareButton.setVisibility(View.VISIBLE);
                        ((TextView) rootView
                                .findViewById(IdRes.shareStatusText))
                                .setText(strings
                                        .getString(StringResourceIds.application_universal_message_screen_share_tap_to_stop));
                        break;
                    case DISABLED:
                        // The stopped message appears only when a visible button is being hidden
                        // and the caller allowed a notice; setService passes false.
                        if (shareButton.getVisibility() == View.VISIBLE
                                && showNotice) {
                            showMessage(StringResourceIds.application_universal_message_screenshare_stopped);
                        }
                        // falls through to hide the share button
                    case CONNECTING:
                        // CONNECTING, and DISABLED after its check, hide the button but keep its
                        // layout space.
                        shareButton.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        Log.d(TAG, "No special handling for screen share"
                                + " state = " + state);
                        break;
                }
            }
        });
    }

    /**
     * Opens at most one notice dialog. The outer check skips the work when a dialog is already
     * stored, and the inner check covers a second call queued before the first dialog was stored.
     * A -1 title or message id leaves that text out. Both the close button and any other dismissal
     * clear noticeDialog, so the next call can open a new one.
     */
    protected void showNotice(final int titleId, final int messageId, final int duration) {
        if (noticeDialog == null) {
            ChatUtils.runOnUiThread(fragment, new Runnable() {
                @Override
                public void run() {
                    if (noticeDialog != null) {
                        return;
                    }
                    LiveAlertDialog dialog = new LiveAlertDialog(
                            fragment,
                            titleId == -1
                                ? null
                                : strings.getString(titleId),
                            messageId == -1
                                ? null
                                : strings.getString(messageId),
                            strings.getString(StringResourceIds.application_universal_button_close),
                            null, duration);
                    dialog.getPositiveButton().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    noticeDialog = null;
                                }
                            });
                    dialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(
                                        DialogInterface dialogInterface) {
                                    noticeDialog = null;
                                }
                            });
                    dialog.show();
                    noticeDialog = dialog;
                }
            });
        }
    }

    @Override
    public void onHideControlsReset() {
    }

    @Override
    public void onStatsUpdated(AnnotateStreamType streamType,
            AnnotateType statistics) {
    }

    @Override
    public void onLowQuality() {
        // Network quality warnings reuse the same banner and four-second timer.
        showMessage(StringResourceIds.application_universal_message_network_connectivity_issue);
    }

    @Override
    public void onShowControls() {
    }
}
