/*
 * Drives a call status panel: it shows a connecting bar with a count while connecting, or a
 * connected bar with the peer name, duration and share icon once connected, and it fades, slides
 * and resizes the panel in and out. bindViews must run first, because every other path uses the
 * activity and the views it stores. attachService then stores the service and replays its current
 * sharing flag, duration and call state. Callbacks that do work read the service and post their
 * view changes to the UI thread through ChatUtils.runOnUiThread. The expanded flag is shared by
 * the show and hide animators, and close-button clicks go to every registered ShareListener.
 */
package oracle.live.ui;

import app.live.view.LiveFragment;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

import org.webrtc.VideoTrack;

import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.WindowManager2;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.resource.ids.DrawableIds;
import app.resource.ids.IdRes;
import sdk.ui.app.main.res.StringIds;

/**
 * The overlay view that shows the caller, the call time and the call status.
 */
class CallOverlay implements CallEventListener2, Refreshable {
    private static final String LOG_TAG = CallOverlay.class.getName();
    /**
     * Shared by all instances; onCallConnected uses it to fetch the connecting status string.
     */
    public static final Localisation textProvider = Localisation.getInstance();
    private View overlayView;
    private CommunicationService service;
    /**
     * Set true by bindViews, false while a show or hide height animation runs, and true again when
     * that animation ends. animateShow only starts an animated show while it is true.
     */
    private boolean expanded;
    /**
     * Set from DrawableIds in bindViews. The On icon is chosen whenever the service is in test
     * mode; otherwise Alt is used while video or screen sharing is active, and Off in the other
     * cases.
     */
    private int shareIconOff;
    private int shareIconOn;
    private int shareIconAlt;
    private LinearLayout connectingBar;
    private LinearLayout connectedBar;
    private TextView peerNameText;
    private TextView durationText;
    private TextView timerText;
    private TextView statusText;
    /**
     * Null until bindViews, so getContext and every runOnUiThread call depend on bindViews having
     * run.
     */
    private FragmentActivity activity = null;
    private View firstDivider;
    private View secondDivider;
    private ImageView recordingIcon;
    private ImageView shareIcon;
    private ImageButton closeButton;
    /**
     * Duplicates are ignored because this is a set, so a listener added twice is still called once
     * per click, in no fixed order.
     */
    private Set<ShareListener> shareListeners = new HashSet<>();

    public CallOverlay() {}

    /**
     * The speaker flag is what sets the recording icon's visibility here, and the change is
     * applied later on the UI thread.
     */
    @Override
    public void onSpeakerChanged(boolean speaker) {
        Log.d(LOG_TAG, "Changing the recording state to " + speaker);
        setShareVisible(speaker);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onCallEnded() {

    }

    /**
     * Shows the connecting status while the call is still connecting and no remote video is flowing.
     */
    @Override
    public void onCallConnected() {
        // Acts only when all four checks pass: the call is CONNECTING, the error code is positive,
        // the big window is not shown, and no enabled remote video track exists. The service is
        // dereferenced directly, so it must be attached.
        if (CommunicationService.CallState3.CONNECTING == service.getCallState()) {
            if (service.getErrorCode() > 0 && !service.isBigWindowShown()) {
                // A missing remote track counts as no video, the same as a track that exists but
                // is disabled.
                boolean videoFlowing = service.getRemoteVideoTrack2() != null && service.getRemoteVideoTrack2().enabled();
                if (!videoFlowing) {
                    ChatUtils.runOnUiThread(activity, new Runnable() {
                        @Override
                        public void run() {
                            // Three layouts: compact mode hides the bar and leaves the background
                            // as it was; simple mode makes the background transparent and hides
                            // the bar; otherwise the panel background is set and the bar is shown.
                            if (!LiveFragment.uiOptions.compactLayout) {
                                if (!LiveFragment.uiOptions.simpleMode) {
                                    overlayView.setBackground(activity.getResources().getDrawable(DrawableIds.panelBackground));
                                    connectingBar.setVisibility(View.VISIBLE);
                                }
                                else {
                                    overlayView.setBackgroundColor(Color.TRANSPARENT);
                                    connectingBar.setVisibility(View.GONE);
                                }
                            }
                            else {
                                connectingBar.setVisibility(View.GONE);
                            }
                            statusText.setText(textProvider.getString(StringIds.connectingStatus));
                            timerText.setText(ChatUtils.withOrdinalSuffix(service.getErrorCode()));
                            // Only a GONE panel is shown. setVisibleAnimated(true, false) reaches
                            // animateShow(false), which sets VISIBLE at once with no animation,
                            // and an INVISIBLE panel is left as it is.
                            if (overlayView.getVisibility() == View.GONE) {
                                setVisibleAnimated(true, false);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onParticipantNameChanged(String name) {
    }

    @Override
    public void onRinging() {
    }

    @Override
    public void onDurationChanged(final long duration) {
        // Besides the text, the height is reset to WRAP_CONTENT. This undoes any fixed pixel
        // height left by fitHeightTo or by the end of an animated show, so the panel fits its
        // content again.
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                ChatUtils.showDuration(durationText, duration, activity.getResources());
                // The cast assumes the overlay sits in a RelativeLayout; any other parent makes
                // this throw ClassCastException.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                overlayView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void onClose() {
    }

    /**
     * The null check only covers calls made before bindViews, or a layout without that view. The
     * visibility change is posted, so it takes effect after this method returns.
     */
    public void setShareVisible(final boolean visible) {
        if (recordingIcon != null) {
            ChatUtils.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    recordingIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onAbout() {

    }

    /**
     * @return the application context of the activity.
     */
    @Override
    public Context getContext() {
        // Throws NullPointerException if bindViews has not yet supplied the activity.
        return activity.getApplicationContext();
    }

    @Override
    public void onStop() {

    }

    protected void checkVisibility() {
        overlayView.getVisibility();
    }

    @Override
    public void onHideControls() {
    }

    @Override
    public void onShowControls() {
    }

    @Override
    public void onFlip() {

    }

    @Override
    public void setAnnotating(boolean incoming, final AnnotateType participant) {

    }

    @Override
    public void onVideoEnabled() {

    }

    @Override
    public void onAudioEnabledChanged(boolean muted) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void refresh() {

    }

    /**
     * Must be called before any other method. Each cast throws if the layout holds a different
     * view type under that id.
     */
    public void bindViews(FragmentActivity activity, View overlayView) {
        this.activity = activity;
        this.overlayView = overlayView;
        connectingBar = (LinearLayout) overlayView.findViewById(IdRes.connectingBarId);
        connectedBar = (LinearLayout) this.overlayView.findViewById(IdRes.connectedBarId);
        peerNameText = (TextView) this.overlayView.findViewById(IdRes.peerNameTextId);
        firstDivider = this.overlayView.findViewById(IdRes.firstDividerId);
        secondDivider = this.overlayView.findViewById(IdRes.secondDividerId);
        durationText = (TextView) this.overlayView.findViewById(IdRes.durationTextId);
        timerText = (TextView) this.overlayView.findViewById(IdRes.timerTextId);
        statusText = (TextView) this.overlayView.findViewById(IdRes.statusTextId);
        recordingIcon = (ImageView) this.overlayView.findViewById(IdRes.recordingIconId);
        shareIcon = (ImageView) this.overlayView.findViewById(IdRes.shareIconId);
        closeButton = (ImageButton) this.overlayView.findViewById(IdRes.closeButtonId);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The set is read at click time, so listeners added after binding still receive
                // clicks.
                for (ShareListener listener : shareListeners) {
                    listener.onClick2();
                }
            }
        });

        // Starting as true lets the first animated show run.
        expanded = true;
        shareIconOff = DrawableIds.shareIconOff;
        shareIconOn = DrawableIds.shareIconOn;
        shareIconAlt = DrawableIds.shareIconAlt;
    }

    protected boolean isExpanded() {
        return expanded;
    }

    protected void hideAnimated(boolean hidden) {
        // The argument is passed as the visible flag with disconnected set to true, so
        // hideAnimated(true) takes the animated show path and hideAnimated(false) takes the
        // animated hide path.
        setVisibleAnimated(hidden, true);
    }

    /**
     * Applies the palette colors and shows or hides the overlay, optionally animated.
     */
    protected void setVisibleAnimated(boolean visible, boolean disconnected) {
        // Colors come from layoutConfig.topMargin for the panel and bottomMargin for the texts and
        // dividers. They are applied on every call, even when the visibility checks below return
        // early.
        ChatUtils.setViewBackgroundColor(overlayView, CommunicationFragmentImpl.layoutConfig.topMargin);

        ChatUtils.tintText(peerNameText, CommunicationFragmentImpl.layoutConfig.bottomMargin);
        ChatUtils.tintText(durationText, CommunicationFragmentImpl.layoutConfig.bottomMargin);
        ChatUtils.tintText(timerText, CommunicationFragmentImpl.layoutConfig.bottomMargin);
        ChatUtils.tintText(statusText, CommunicationFragmentImpl.layoutConfig.bottomMargin);
        ChatUtils.setViewBackgroundColor(firstDivider, CommunicationFragmentImpl.layoutConfig.bottomMargin);
        ChatUtils.setViewBackgroundColor(secondDivider, CommunicationFragmentImpl.layoutConfig.bottomMargin);

        // Hiding an already GONE panel does nothing; a VISIBLE or INVISIBLE panel goes on to be
        // hidden.
        if (!visible) {
            switch (overlayView.getVisibility()) {
                case View.GONE:
                    return;
            }

            // With disconnected set, the panel fades to alpha 0 while it slides down 32dp and then
            // collapses to zero height. Without it, the panel becomes GONE at once.
            if (disconnected) {
                // Shrinks from the current pixel height to zero; for example, 120px steps down to
                // 0 as the animation progresses.
                final ValueAnimator resizer = ValueAnimator.ofInt(overlayView.getHeight(), 0);

                // Runs when the collapse finishes, so the panel stays laid out until its height
                // reaches 0.
                resizer.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        overlayView.setVisibility(View.GONE);
                        expanded = true;
                    }
                });

                resizer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                        // Each frame writes the animated integer into the layout height, so the
                        // parent lays the panel out again at the new size.
                        layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                        overlayView.setLayoutParams(layoutParams);
                    }
                });

                // Both end listeners run, in the order they were added, so the panel is GONE
                // before its height returns to WRAP_CONTENT. That restore lets the next animated
                // show measure the natural height.
                resizer.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        expanded = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        overlayView.setLayoutParams(layoutParams);
                        expanded = true;
                    }
                });

                // Each animator here has a single value, so it animates from the current value to
                // that target. After a hide, alpha stays at 0 and translationY at 32dp; only the
                // animated show restores them.
                ObjectAnimator alpha = ObjectAnimator.ofFloat(overlayView, "alpha", 0f);
                ObjectAnimator move = ObjectAnimator.ofFloat(overlayView, "translationY", ChatUtils.dpToPx(32));

                AnimatorSet moveAndResize = new AnimatorSet();
                // The slide runs first and the collapse starts only after it finishes.
                moveAndResize.play(move).before(resizer);

                AnimatorSet animatorSet = new AnimatorSet();
                // The fade runs alongside the whole slide-then-collapse sequence, starting at the
                // same time.
                animatorSet.play(alpha).with(moveAndResize);

                animatorSet.start();
            }
            else {
                overlayView.setVisibility(View.GONE);
            }
        }
        else {
            // Showing an already VISIBLE panel does nothing, so none of the show animators are
            // restarted.
            switch (overlayView.getVisibility()) {
                case View.VISIBLE:
                    return;
            }

            animateShow(disconnected);
        }
    }

    private void animateShow(boolean disconnected) {
        // Without the disconnected flag, the panel becomes visible immediately, and alpha and
        // translation are left as they were.
        if (!disconnected) {
            overlayView.setVisibility(View.VISIBLE);

        }
        else {
            // While a height animation is running, expanded is false, so an animated show
            // requested then does nothing and the visibility stays unchanged.
            if (expanded) {
                overlayView.setVisibility(View.VISIBLE);
                // Measuring with UNSPECIFIED specs gives the panel's natural height, unbounded by
                // the parent, which becomes the target of the grow animation.
                overlayView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Grows from 0 to the measured height; for example, 0 to 96px. The first frame
                // sets the height to 0 before the panel expands.
                final ValueAnimator resizer = ValueAnimator.ofInt(0, overlayView.getMeasuredHeight());

                resizer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                        layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                        overlayView.setLayoutParams(layoutParams);
                    }
                });

                resizer.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        expanded = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The height is left at the final pixel value rather than WRAP_CONTENT
                        // until onDurationChanged or fitHeightTo sets it again.
                        expanded = true;
                    }
                });

                ObjectAnimator alpha = ObjectAnimator.ofFloat(overlayView, "alpha", 1f);
                ObjectAnimator move = ObjectAnimator.ofFloat(overlayView, "translationY", 0);

                AnimatorSet moveAndResize = new AnimatorSet();
                // Unlike hiding, the slide back up and the growth run together, both alongside the
                // fade to alpha 1.
                moveAndResize.play(move).with(resizer);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(alpha).with(moveAndResize);

                animatorSet.start();
            }
        }
    }

    @Override
    public void onCallModeChanged(CommunicationService.DrawPath mode) {
    }

    @Override
    public void onEventReceived(CallNotice event) {
    }

    /**
     * Gives the panel a fixed pixel height. The other view's last measured width and height are
     * passed straight in as measure spec values, and the panel's resulting measured height becomes
     * its layout height.
     */
    private void fitHeightTo(View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
        overlayView.measure(view.getMeasuredWidth(), view.getMeasuredHeight());
        layoutParams.height = overlayView.getMeasuredHeight();
        overlayView.setLayoutParams(layoutParams);
    }

    /**
     * Posts only the duration text; unlike onDurationChanged, the height is not reset.
     */
    private void showDuration(final long duration) {
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                ChatUtils.showDuration(durationText, duration, activity.getResources());
            }
        });
    }

    /**
     * A null service is only stored. A non-null one has its sharing flag, duration and call state
     * replayed, and each of these posts to the UI thread, so bindViews must already have run.
     */
    public void attachService(CommunicationService service) {
        this.service = service;
        if (service != null) {
            setShareVisible(service.isScreenSharing());
            showDuration(service.getCallDuration());
            // The call state is replayed only when neither the layout mode nor the current state
            // is FULL_SCREEN.
            if (service.getLayoutMode() != BaseVideoView.ScreenMode.FULL_SCREEN && service.getCurrentState() != BaseVideoView.ScreenMode.FULL_SCREEN) {
                onCallStateChanged(service.getCallState());
            }
        }
    }

    public void detachService() {
        // After this, only onScreenShareStateChanged checks for a missing service before posting;
        // the posted state runnables skip their work when it is missing, while the other
        // callbacks dereference it directly.
        service = null;
    }

    @Override
    public void onLocalVideoTrack(VideoTrack localVideoTrack) {
    }

    /**
     * Runs on the UI thread. Every state, including unhandled ones, ends by calling
     * onServiceAttached on the service's event handler; nothing is done when no service is
     * attached by then.
     */
    @Override
    public void onCallStateChanged(final CommunicationService.CallState3 state) {
        // The log is written on the calling thread before the work is posted.
        Log.d(LOG_TAG, "Changing to state " + state);
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, not when it is posted. Copying it into
                // a local keeps one service for the whole switch, even if detachService runs
                // meanwhile.
                final CommunicationService service = CallOverlay.this.service;
                if (service == null) {
                    return;
                }
                switch (state) {
                    case DISCONNECTED:
                        overlayView.setBackground(activity.getResources().getDrawable(DrawableIds.panelBackground));

                        // A VISIBLE panel only gets the background change. Any other panel goes
                        // through hideAnimated(true), which runs the animated show.
                        if (overlayView.getVisibility() != View.VISIBLE) {
                            hideAnimated(true);
                        }
                        break;

                    case CONNECTING:
                        // A positive error code puts the count in timerText and fits the height to
                        // the connecting bar. The bar is shown only when neither compact nor
                        // simple mode is set. Zero or below gives a transparent panel with the bar
                        // hidden and no height fit.
                        if (service.getErrorCode() > 0) {
                            timerText.setText(ChatUtils.withOrdinalSuffix(service.getErrorCode()));
                            if (!LiveFragment.uiOptions.compactLayout && !LiveFragment.uiOptions.simpleMode) {
                                overlayView.setBackground(activity.getResources().getDrawable(DrawableIds.panelBackground));
                                connectingBar.setVisibility(View.VISIBLE);
                            }
                            else {
                                overlayView.setBackgroundColor(Color.TRANSPARENT);
                                connectingBar.setVisibility(View.GONE);
                            }
                            fitHeightTo(connectingBar);
                        }
                        else {
                            overlayView.setBackgroundColor(Color.TRANSPARENT);
                            connectingBar.setVisibility(View.GONE);
                        }
                        // The connected bar and the recording icon are hidden in every CONNECTING
                        // case.
                        connectedBar.setVisibility(View.GONE);
                        setShareVisible(false);
                        break;

                    case CONNECTED_AUDIO:
                        overlayView.setBackground(activity.getResources().getDrawable(DrawableIds.panelBackground));
                        connectingBar.setVisibility(View.GONE);
                        connectedBar.setVisibility(View.VISIBLE);
                        fitHeightTo(connectedBar);
                        peerNameText.setText(service.getFormattedCallerName());
                        setShareVisible(service.isScreenSharing());
                        durationText.setVisibility(View.VISIBLE);
                        // In audio calls the icon ignores video state: On in test mode, Off
                        // otherwise.
                        shareIcon.setImageResource(service.isTestMode() ? shareIconOn : shareIconOff);
                        shareIcon.setContentDescription(activity.getResources().getText(service.isTestMode() ? StringIds.shareOnDescription : StringIds.shareOffDescription));
                        ChatUtils.tintImage(shareIcon, CommunicationFragmentImpl.layoutConfig.bottomMargin);
                        break;

                    case CONNECTED_SCREEN_SHARE:
                        overlayView.setBackground(activity.getResources().getDrawable(DrawableIds.panelBackground));
                        connectingBar.setVisibility(View.GONE);
                        connectedBar.setVisibility(View.VISIBLE);
                        fitHeightTo(connectedBar);
                        peerNameText.setText(service.getFormattedCallerName());
                        setShareVisible(service.isScreenSharing());
                        durationText.setVisibility(View.VISIBLE);
                        // Enabled video switches the non-test icon from Off to Alt.
                        if (service.isVideoEnabled()) {
                            shareIcon.setImageResource(service.isTestMode() ? shareIconOn : shareIconAlt);
                            shareIcon.setContentDescription(activity.getResources().getText(service.isTestMode() ? StringIds.shareOnDescription : StringIds.shareAltDescription));
                        }
                        else {
                            shareIcon.setImageResource(service.isTestMode() ? shareIconOn : shareIconOff);
                            shareIcon.setContentDescription(activity.getResources().getText(service.isTestMode() ? StringIds.shareOnDescription : StringIds.shareOffDescription));
                        }
                        ChatUtils.tintImage(shareIcon, CommunicationFragmentImpl.layoutConfig.bottomMargin);
                        break;

                    case HELD:
                        overlayView.setBackground(activity.getResources().getDrawable(DrawableIds.panelBackground));
                        connectingBar.setVisibility(View.GONE);
                        connectedBar.setVisibility(View.VISIBLE);
                        fitHeightTo(connectedBar);
                        // The icon changes only when the previous state was screen sharing and the
                        // service is paused (Alt), or when the previous state was audio (Off). In
                        // any other case the existing icon is kept but still tinted. The peer name
                        // and duration are not refreshed here.
                        if (service.getPreviousCallState() == CommunicationService.CallState3.CONNECTED_SCREEN_SHARE && service.isPaused()) {
                            shareIcon.setImageResource(service.isTestMode() ? shareIconOn : shareIconAlt);
                            shareIcon.setContentDescription(activity.getResources().getText(service.isTestMode() ? StringIds.shareOnDescription : StringIds.shareAltDescription));
                        }
                        else if (service.getPreviousCallState() == CommunicationService.CallState3.CONNECTED_AUDIO) {
                            shareIcon.setImageResource(service.isTestMode() ? shareIconOn : shareIconOff);
                            shareIcon.setContentDescription(activity.getResources().getText(service.isTestMode() ? StringIds.shareOnDescription : StringIds.shareOffDescription));
                        }
                        ChatUtils.tintImage(shareIcon, CommunicationFragmentImpl.layoutConfig.bottomMargin);
                        break;

                    // These states change no views but still reach the onServiceAttached call
                    // below.
                    case PREVIEW_VIDEO:
                    case SHARE_VIDEO:
                        break;

                    default:
                        Log.d(LOG_TAG, "No special handling for state = " + state);
                }

                service.getEventHandler().onServiceAttached(service);
            }
        });

    }

    @Override
    public void onConnectionChanged(SessionClient.ConnectionState type, SessionClient.ConnectionState connection) {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onNetworkLost() {
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void onCameraSwitched() {

    }

    @Override
    public void onReconnecting() {

    }

    /**
     * Not synchronized; clicks read the set on the UI thread.
     */
    public void addShareListener(ShareListener listener) {
        shareListeners.add(listener);
    }

    @Override
    public void onRemoteScreenTrack(VideoTrack track) {}

    @Override
    public void onRemoteVideoTrack(VideoTrack videoTrack) {}

    @Override
    public void onMuteChanged() {

    }

    @Override
    public void onHoldReset() {

    }

    @Override
    public void onScreenShareStateChanged(final CommunicationService.ScreenShareState state) {
        Log.d(LOG_TAG, "Changing to screen share state " + state);

        // The service is checked before posting and again inside the runnable, because
        // detachService may run in between.
        if (service != null) {
            ChatUtils.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    final CommunicationService service = CallOverlay.this.service;
                    if (service == null) {
                        return;
                    }
                    switch (state) {
                        // The REQUEST, CONNECTING and PAUSED states leave the views unchanged.
                        case REQUEST:
                            break;

                        case CONNECTING:
                            break;

                        case DISABLED:
                            shareIcon.setImageResource(service.isTestMode() ? shareIconOn : shareIconOff);
                            shareIcon.setContentDescription(activity.getResources().getText(service.isTestMode() ? StringIds.shareOnDescription : StringIds.shareOffDescription));
                            // A disabled share shows the close button whose clicks reach the
                            // ShareListeners; ENABLED hides it again.
                            closeButton.setVisibility(View.VISIBLE);
                            ChatUtils.tintImage(shareIcon, CommunicationFragmentImpl.layoutConfig.bottomMargin);
                            break;

                        case PAUSED:
                            break;

                        case ENABLED:
                            shareIcon.setImageResource(service.isTestMode() ? shareIconOn : shareIconAlt);
                            shareIcon.setContentDescription(activity.getResources().getText(service.isTestMode() ? StringIds.shareOnDescription : StringIds.shareAltDescription));
                            closeButton.setVisibility(View.GONE);
                            ChatUtils.tintImage(shareIcon, CommunicationFragmentImpl.layoutConfig.bottomMargin);
                            break;

                        default:
                            Log.d(LOG_TAG, "No special handling for screen share state = " + state);
                    }
                }
            });
        }
    }

    @Override
    public void onDataReceived(String message, String tag, String fromUser) {

    }

    @Override
    public void setNetworkDisconnected(WindowManager2 view, boolean muted) {

    }

    @Override
    public void onStatsUpdated(AnnotateStreamType streamType, AnnotateType participants) {

    }

    @Override
    public void onRoomJoined() {

    }

    @Override
    public void onLowQuality() {

    }

    @Override
    public void onCallStarted() {

    }

    @Override
    public void onIceStateChanged(CallMessenger messenger) {

    }

    @Override
    public void onVideoAdded(MediaConfig config, CallMessenger messenger) {
    }

    @Override
    public void onVideoRemoved(MediaConfig config, CallMessenger messenger) {

    }
}
