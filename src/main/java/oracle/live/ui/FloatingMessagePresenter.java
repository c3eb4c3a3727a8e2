/*
 * Drives a floating call header from call-service events. bindViews() stores the activity and
 * looks up the child views inside the anchor. setService() then attaches the service, pushes its
 * current times and, unless a full-screen mode is active, applies its current call state. Later
 * callbacks such as setCallState(), setScreenShareState(), onQueueUpdate(), onDurationUpdated()
 * and onRecordingStateChanged() repaint those views, mostly by posting work through
 * CallUiHelper.runOnUiThread with the stored activity, so bindViews() has to run first. Showing
 * and hiding go through setLayoutVisible(), which animates the root view's height, alpha and
 * vertical offset, with the expanded flag reporting whether such an animation is running.
 */
package oracle.live.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.signaling.IncomingRequest;
import app.signaling.MediaState;
import app.signaling.StreamController;
import app.stream.AudioVideoStream;
import app.signaling.ConnectionState;
import app.call.audio.CallUiHelper;
import app.call.audio.LocaleManager;
import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;

import oracle.live.api.CommunicationFragment;

import org.webrtc.VideoTrack;

/**
 * Floating header view of a call: the queue position while connecting,
 * and the callee name, duration and call type icon once connected.
 */
class FloatingMessagePresenter implements CommunicationListener, Refreshable {

    private static final String TAG = FloatingMessagePresenter.class.getName();

    /**
     * The anchor view given to bindViews(); its layout params are cast to
     * RelativeLayout.LayoutParams wherever its height is changed, so the anchor has to sit inside
     * a RelativeLayout or those casts throw.
     */
    private View rootView;
    private ImageButton maximizeButton;

    private LinearLayout connectingLayout;
    private LinearLayout connectedLayout;;
    private TextView calleeNameView;
    private TextView durationView;
    private TextView positionView;
    private TextView queuePositionLabel;
    private ImageView recordImage;
    private ImageView callTypeImage;
    private View dividerLine1, dividerLine2;

    /**
     * Needed both as the target of every runOnUiThread post and for resource lookups; it stays
     * null until bindViews() runs.
     */
    private FragmentActivity activity = null;
    /**
     * Set by setService() and cleared by unbindService(); posted runnables read this field when
     * they run instead of capturing it, so they see an unbind that happened after posting.
     */
    private CommunicationService service;

    /**
     * Drawable ids assigned in bindViews(); wherever an icon is picked, the external audio icon
     * wins over the other two whenever service.isFeatureEnabled() is true.
     */
    private int audioExternalIcon;
    private int audioInternalIcon;
    private int screenShareIcon;
    /**
     * True while no show or hide animation is running: it starts true in bindViews(), turns false
     * when an animation starts and turns true again when it ends.
     */
    private boolean expanded;
    /**
     * Called on each maximize click in HashSet order, which is undefined; registering the same
     * listener twice keeps a single entry.
     */
    private Set<MaximizeListener> listeners = new HashSet<MaximizeListener>();

    /**
     * Shared locale lookup used by onQueueUpdate() to fetch the queue label text.
     */
    public static final LocaleManager resolver = LocaleManager.getInstance();

    public FloatingMessagePresenter() {
    }

    /**
     * Measures the root view using v's measured width and height as the measure arguments, then
     * pins its layout height to the result; onDurationUpdated() later puts the height back to
     * WRAP_CONTENT.
     */
    private void fitHeightToView(final View v) {
        LayoutParams params = (LayoutParams) rootView.getLayoutParams();
        rootView.measure(v.getMeasuredWidth(), v.getMeasuredHeight());
        int newHeight = rootView.getMeasuredHeight();
        params.height = newHeight;
        rootView.setLayoutParams(params);
    }

    /**
     * Makes the root view visible. With animation it acts only when expanded is true, so a show
     * requested during a running animation is dropped; it then grows the height from 0 to the
     * natural height while fading alpha to 1 and sliding translationY to 0, all three at the same
     * time.
     */
    private void animateExpand(boolean animate) {
        if (animate) {
            if (!expanded) {
                // do nothing
            } else {
                rootView.setVisibility(View.VISIBLE);
                // Measuring with UNSPECIFIED in both directions yields the full natural height of
                // the content, which becomes the end value of the height animation.
                rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // For example, if the content measures 120 px, each frame sets a height between 0
                // and 120 px.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, rootView.getMeasuredHeight()); // create ValueAnimator which will hold view's height
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        LayoutParams layoutParams = (LayoutParams) rootView.getLayoutParams();
                        layoutParams.height = (Integer) animation.getAnimatedValue();
                        rootView.setLayoutParams(layoutParams);
                    }
                });
                // expanded is false while the view grows and true again at the end, so a second
                // animated show during this animation is ignored by the check above.
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        expanded = true;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        expanded = false;
                    }
                });
                // Only end values are given, so alpha and translationY start from whatever the
                // view has now, such as the 0 alpha and 32 dp offset left by an animated hide.
                ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, "alpha", 1.0f);
                ObjectAnimator translation = ObjectAnimator.ofFloat(rootView, "translationY", 0.0f);

                AnimatorSet slide = new AnimatorSet();
                slide.play(translation).with(valueAnimator);

                AnimatorSet all = new AnimatorSet();
                all.play(alpha).with(slide);
                all.start();
            }
        } else {
            // Without animation only visibility changes; height, alpha and translation keep their
            // current values.
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAudioStateChanged(boolean muted) {
        // not used
    }

    @Override
    public void onCallFinished() {
        // not used
    }

    @Override
    public void onPreviewChanged() {
        // not used
    }

    @Override
    public void onLocalVideoTrackChanged(VideoTrack oldTrack) {
        // not used
    }

    @Override
    public void onAgentWaiting() {
        // not used
    }

    @Override
    public void onIncomingRequest(IncomingRequest request) {

    }

    @Override
    public void onPollTick() {
        // not used
    }

    @Override
    public void onCallTimerTick() {
        // not used
    }

    @Override
    public void onReconnectTick() {
        // not used
    }

    @Override
    public void onCallError(int errorType) {
        // not used
    }

    @Override
    public void endCallService() {

    }

    @Override
    public void onCallStateTick() {
        //ignored
    }

    @Override
    public void setScreenShareState(final CommunicationService.ScreenShareState state) {
        Log.d(TAG, "Changing to screen share state " + state);
        // Nothing is posted when no service is attached, and the posted code checks again because
        // the service may be unbound before it runs.
        if (service != null) {
            // Show the icon now
            CallUiHelper.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    final CommunicationService service = FloatingMessagePresenter.this.service;
                    if (service == null) {
                        return;
                    }
                    // Only the icon, its content description, its color and the maximize button
                    // are touched; the layout panels are left as they are.
                    switch (state) {
                        // While sharing, the maximize button is hidden, and the icon shows screen
                        // sharing unless isFeatureEnabled() selects the external audio icon.
                        case ENABLED:
                            callTypeImage.setImageResource(service.isFeatureEnabled() ? audioExternalIcon : screenShareIcon);
                            callTypeImage.setContentDescription(activity.getResources().getText(service.isFeatureEnabled() ?
                                    StringResourceIds.application_universal_tooltip_audio_external : StringResourceIds.application_universal_tooltip_screenshare_call));
                            maximizeButton.setVisibility(View.GONE);
                            CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                            break;
                        // When sharing stops, the audio icon and the maximize button come back.
                        case DISABLED:
                            callTypeImage.setImageResource(service.isFeatureEnabled() ? audioExternalIcon : audioInternalIcon);
                            callTypeImage.setContentDescription(activity.getResources().getText(service.isFeatureEnabled() ?
                                    StringResourceIds.application_universal_tooltip_audio_external : StringResourceIds.application_universal_tooltip_audio_call));
                            maximizeButton.setVisibility(View.VISIBLE);
                            CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                            break;
                        // These states keep whatever the header currently shows.
                        case CONNECTING:
                        case PAUSED:
                        case REQUEST:
                            break;
                        default:
                            Log.d(TAG, "No special handling for screen share state = " + state);
                    }
                }
            });
        }
    }

    /**
     * The posted runnable does nothing when the service has been unbound by the time it runs.
     */
    @Override
    public void setCallState(final CommunicationService.CallState state) {

        Log.d(TAG, "Changing to state " + state);
        CallUiHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                final CommunicationService service = FloatingMessagePresenter.this.service;
                if (service == null) {
                    return;
                }
                // Every handled state sets the panels itself, because a header can move straight
                // from connecting to connected or held and back.
                switch (state) {
                    case CONNECTING:
                        // Queue display appears only with a positive wait time; with zero or less
                        // the header turns transparent and the connecting panel is hidden.
                        if (service.getQueueWaitTime() > 0)
                        {
                            positionView.setText(CallUiHelper.formatDuration(service.getQueueWaitTime()));
                            // Either config flag is enough to hide the connecting panel and clear
                            // the background; only when both are false does the panel show on the
                            // floating background.
                            if (!(CommunicationFragment.CallConfig.hideConnectingMessage || CommunicationFragment.DisplayConfig.transparentFloatingMessage)) {
                                rootView.setBackground(activity.getResources().getDrawable(DrawableResources.floating_message_bg));
                                connectingLayout.setVisibility(View.VISIBLE);
                            } else {
                                rootView.setBackgroundColor(Color.TRANSPARENT);
                                connectingLayout.setVisibility(View.GONE);
                            }
                            // This runs in both branches, so the height is refitted to the
                            // connecting panel even when that panel is hidden.
                            fitHeightToView(connectingLayout);
                        } else {
                            rootView.setBackgroundColor(Color.TRANSPARENT);
                            connectingLayout.setVisibility(View.GONE);
                        }
                        // The connected panel and the recording indicator are always cleared while
                        // connecting.
                        connectedLayout.setVisibility(View.GONE);

                        setRecordingIndicator(false);
                        break;
                    // A held call shows the connected panel but does not refill the name or
                    // duration, so the values from the connected state remain.
                    case HELD:
                        rootView.setBackground(activity.getResources().getDrawable(DrawableResources.floating_message_bg));
                        connectingLayout.setVisibility(View.GONE);
                        connectedLayout.setVisibility(View.VISIBLE);
                        fitHeightToView(connectedLayout);

                        // The icon follows the state the call will return to: screen sharing only
                        // for a transferred call whose pending state is screen share, audio for a
                        // pending audio call, and otherwise the current icon is kept and only
                        // recolored.
                        if (service.getPendingCallState() == CommunicationService.CallState.CONNECTED_SCREEN_SHARE && service.isCallTransferred()) {
                            callTypeImage.setImageResource(service.isFeatureEnabled() ? audioExternalIcon : screenShareIcon);
                            callTypeImage.setContentDescription(activity.getResources().getText(service.isFeatureEnabled() ?
                                    StringResourceIds.application_universal_tooltip_audio_external :StringResourceIds.application_universal_tooltip_screenshare_call));
                            CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                        } else if (service.getPendingCallState() == CommunicationService.CallState.CONNECTED_AUDIO) {
                            callTypeImage.setImageResource(service.isFeatureEnabled() ? audioExternalIcon : audioInternalIcon);
                            callTypeImage.setContentDescription(activity.getResources().getText(service.isFeatureEnabled() ?
                                    StringResourceIds.application_universal_tooltip_audio_external : StringResourceIds.application_universal_tooltip_audio_call));
                            CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                        } else {
                            CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                        }
                        break;
                    // The connected panel is filled with the masked caller name and the elapsed
                    // time, and the duration view is made visible in case an earlier state hid it.
                    case CONNECTED_AUDIO:
                        rootView.setBackground(activity.getResources().getDrawable(DrawableResources.floating_message_bg));
                        connectingLayout.setVisibility(View.GONE);
                        connectedLayout.setVisibility(View.VISIBLE);
                        fitHeightToView(connectedLayout);
                        calleeNameView.setText(service.getMaskedCallerName());
                        showDuration(service.getElapsedTime());
                        durationView.setVisibility(View.VISIBLE);

                        callTypeImage.setImageResource(service.isFeatureEnabled() ? audioExternalIcon : audioInternalIcon);
                        callTypeImage.setContentDescription(activity.getResources().getText(service.isFeatureEnabled() ?
                                StringResourceIds.application_universal_tooltip_audio_external : StringResourceIds.application_universal_tooltip_audio_call));

                        CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                        break;
                    case CONNECTED_SCREEN_SHARE:
                        rootView.setBackground(activity.getResources().getDrawable(DrawableResources.floating_message_bg));
                        connectingLayout.setVisibility(View.GONE);
                        connectedLayout.setVisibility(View.VISIBLE);
                        fitHeightToView(connectedLayout);
                        calleeNameView.setText(service.getMaskedCallerName());
                        showDuration(service.getElapsedTime());
                        durationView.setVisibility(View.VISIBLE);
                        // In the screen share state the screen share icon is used only while
                        // preview is enabled; otherwise the audio icon is shown.
                        if (service.isPreviewEnabled()) {
                            callTypeImage.setImageResource(service.isFeatureEnabled() ? audioExternalIcon : screenShareIcon);
                            callTypeImage.setContentDescription(activity.getResources().getText(service.isFeatureEnabled() ?
                                    StringResourceIds.application_universal_tooltip_audio_external : StringResourceIds.application_universal_tooltip_screenshare_call));
                            CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                        } else {
                            callTypeImage.setImageResource(service.isFeatureEnabled() ? audioExternalIcon : audioInternalIcon);
                            callTypeImage.setContentDescription(activity.getResources().getText(service.isFeatureEnabled() ?
                                    StringResourceIds.application_universal_tooltip_audio_external : StringResourceIds.application_universal_tooltip_audio_call));
                            CallUiHelper.setIconColor(callTypeImage, CommunicationFragmentImpl.ThemeColors.foregroundColor);
                        }
                        break;
                    // On disconnect the header stays on screen with its last contents, sliding in
                    // with animation if it was not visible.
                    case DISCONNECTED:
                        rootView.setBackground(activity.getResources().getDrawable(DrawableResources.floating_message_bg));
                        if (rootView.getVisibility() != View.VISIBLE) {
                            animateVisibility(true);
                        }
                        break;
                    // Video states need no header change.
                    case SHARE_VIDEO:
                    case PREVIEW_VIDEO:
                        break;
                    default:
                        Log.d(TAG, "No special handling for state = " + state);
                }
                // Runs after every state, including the unhandled ones, so the notification is
                // refreshed from the service on each state change.
                service.getNotifier().updateNotification(service);
            }
        });

    }

    @Override
    public void onStartOutgoing() {
        // not used
    }

    @Override
    public void onStopOutgoing() {
        // not used
    }

    @Override
    public void onInitiateCall(String prefix, String number, String extra) {

    }

    @Override
    public void onCallbackAccepted() {

    }

    @Override
    public void onCallbackRejected() {
        // not used
    }

    @Override
    public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
    }


    @Override
    public void onDurationUpdated(final long secs) {
        // Besides writing the text, the height is reset to WRAP_CONTENT, releasing a fixed height
        // left by fitHeightToView() or an animation so the header can resize to the new text.
        CallUiHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                CallUiHelper.setDurationText(durationView, secs, activity.getResources());
                LayoutParams params = (LayoutParams) rootView.getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                rootView.setLayoutParams(params);
            }
        });
    }

    /**
     * Posts only the text change and leaves the layout height alone, unlike onDurationUpdated().
     */
    private void showDuration(final long secs) {
        CallUiHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                CallUiHelper.setDurationText(durationView, secs, activity.getResources());
            }
        });
    }

    @Override
    public void onLocalMediaChanged(MediaState state, IncomingRequest request) {
    }

    @Override
    public void onRemoteStreamChanged(MediaState state, IncomingRequest request) {
    }

    @Override
    public void onAppForeground() {
    }

    @Override
    public void onAppBackground() {
    }

    @Override
    public void onRecordingStateChanged(boolean recording) {
        Log.d(TAG, "Changing the recording state to " + recording);
        // setRecordingIndicator() does the switch to the UI thread, so this callback can be
        // invoked from any thread.
        setRecordingIndicator(recording);
    }

    @Override
    public void onVerifyResult() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onStreamUpdated(StreamController controller, boolean updated) {

    }

    @Override
    public void onRemoteVideoTrackChanged(VideoTrack track) {
    }

    @Override
    public void onPreviewVideoTrackChanged(VideoTrack track) {
    }

    /**
     * Stores the activity and anchor, looks up each child view by id inside the anchor, wires the
     * maximize button to the listeners and picks the icon ids. A missing maximize button fails
     * here with a NullPointerException; the only other view checked for null later is recordImage,
     * in setRecordingIndicator().
     */
    public void bindViews(final FragmentActivity activity, View anchorView) {
        this.activity = activity;
        this.rootView = anchorView;
        connectingLayout = (LinearLayout) anchorView.findViewById(IdResources.floating_message_connecting);
        connectedLayout = (LinearLayout) anchorView.findViewById(IdResources.floating_message_connected);
        calleeNameView = (TextView) anchorView.findViewById(IdResources.callee_name);
        dividerLine1 = (View) anchorView.findViewById(IdResources.floating_message_connected_divider_line1);
        dividerLine2 = (View) anchorView.findViewById(IdResources.floating_message_connected_divider_line2);
        durationView = (TextView) anchorView.findViewById(IdResources.floating_duration);
        positionView = (TextView) anchorView.findViewById(IdResources.floating_position);
        queuePositionLabel= (TextView) anchorView.findViewById(IdResources.label_position_in_queue);
        recordImage = (ImageView) anchorView.findViewById(IdResources.record_image);
        callTypeImage = (ImageView) anchorView.findViewById(IdResources.floating_message_call_type_image);
        maximizeButton = (ImageButton) anchorView.findViewById(IdResources.floating_message_maximize);
        maximizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each registered listener is called once per click.
                Iterator<MaximizeListener> list = listeners.iterator();
                while (list.hasNext()) {
                    MaximizeListener listener = list.next();
                    listener.onMaximize();
                }
            }
        });
        // Starting as true lets the first animated show run.
        expanded = true;
        audioInternalIcon = DrawableResources.callinfo_audio_internal;
        audioExternalIcon = DrawableResources.callinfo_audio_external;
        screenShareIcon = DrawableResources.callinfo_screenshare;
    }

    /**
     * A non-null service syncs the header at once: the duration text is written from the elapsed
     * time and then from the call duration. The current call state is applied only when neither
     * the render mode nor the display mode is full screen; otherwise the header waits for a later
     * state callback.
     */
    public void setService(CommunicationService service) {
        this.service = service;
        if (service != null) {
            showDuration(service.getElapsedTime());
            showDuration(service.getCallDuration());
            if (!(service.getRenderMode() == VideoPanelView.ScreenMode.FULL_SCREEN || service.getDisplayMode() == VideoPanelView.ScreenMode.FULL_SCREEN))
                setCallState(service.getCallState2());
        }
    }

    /**
     * After this, setScreenShareState() and setCallState() do nothing, while onQueueUpdate() must
     * not be called.
     */
    public void unbindService() {
        service = null;
    }

    public void addMaximizeListener(MaximizeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onViewModeChanged(final boolean fullScreen, final CallViewListener callViewListener) {
    }

    @Override
    public void onMuteChanged() {

    }

    @Override
    public void drainEvents() {
    }

    @Override
    public void clearMeetingCode() {
    }

    @Override
    public void finishPendingSwitch() {

    }

    @Override
    public void resetFlow() {

    }

    /**
     * Depends on bindViews() having stored the activity; before that, the null activity makes this
     * call throw.
     */
    @Override
    public Context getContext() {
        return activity.getApplicationContext();
    }

    @Override
    public void onRetryChanged(boolean isRetry) {
        // None-Op
    }

    @Override
    public void notifyAnnotationChange(CallEventListener currentListener, CallViewListener callViewListener) {
        // nothing to do
    }

    @Override
    public void onCallEvent(CallEvent evt) {
        // None-Op
    }

    @Override
    public void onRemoteSettingsChanged(IncomingRequest request) {

    }

    @Override
    public void onRemoteKindChanged(CommunicationService.RemoteKind kind) {

    }

    @Override
    public void onMediaStreamChanged(AudioVideoStream stream) {

    }

    public void setRecordingIndicator(final boolean recording) {
        // Skips all work when the record image was not found or views are not bound yet; otherwise
        // the image switches between VISIBLE and GONE on the UI thread.
        if (recordImage != null) {
            CallUiHelper.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    recordImage.setVisibility(recording ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Launch a slide in/out animation to show/hide this view
     */
    protected void animateVisibility(boolean visible) {
        this.setLayoutVisible(visible, true);
    }

    /**
     * Returns false while a show or hide animation is running, and true otherwise.
     */
    protected boolean isExpanded() {
        return expanded;
    }

    /**
     * Reapplies the theme colors to the background, texts and divider lines first, so the colors
     * are refreshed even when the visibility is already as requested.
     */
    protected void setLayoutVisible(boolean visible, boolean animate) {
        CallUiHelper.setViewBackgroundColor(rootView, CommunicationFragmentImpl.ThemeColors.backgroundColor);
        CallUiHelper.setTextColor(calleeNameView, CommunicationFragmentImpl.ThemeColors.foregroundColor);
        CallUiHelper.setTextColor(durationView, CommunicationFragmentImpl.ThemeColors.foregroundColor);
        CallUiHelper.setTextColor(positionView, CommunicationFragmentImpl.ThemeColors.foregroundColor);
        CallUiHelper.setTextColor(queuePositionLabel, CommunicationFragmentImpl.ThemeColors.foregroundColor);
        CallUiHelper.setViewBackgroundColor(dividerLine1, CommunicationFragmentImpl.ThemeColors.foregroundColor);
        CallUiHelper.setViewBackgroundColor(dividerLine2, CommunicationFragmentImpl.ThemeColors.foregroundColor);

        // Each direction returns early when the view is already in the requested state; showing is
        // handed to animateExpand().
        if (visible) {
            if (rootView.getVisibility() == View.VISIBLE) {
                return;
            } else {
                animateExpand(animate);
            }
        } else {
            if (rootView.getVisibility() == View.GONE) {
                return;
            } else if (!animate) {
                rootView.setVisibility(View.GONE);
            } else {
                // Shrinks from the current laid-out height, for example 96 px down to 0, after the
                // slide below finishes.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(rootView.getHeight(), 0); // create ValueAnimator which will hold view's height
                // Hides the view once the height reaches 0, so the header takes no space
                // afterwards.
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        rootView.setVisibility(View.GONE);
                        expanded = true;
                    }
                });
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        LayoutParams layoutParams = (LayoutParams) rootView.getLayoutParams();
                        layoutParams.height = (Integer) animation.getAnimatedValue();
                        rootView.setLayoutParams(layoutParams);
                    }
                });
                // At the end the height goes back to WRAP_CONTENT on the hidden view, so it is not
                // left at 0, and expanded is true again.
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        LayoutParams params = (LayoutParams) rootView.getLayoutParams();
                        params.height = LayoutParams.WRAP_CONTENT;
                        rootView.setLayoutParams(params);
                        expanded = true;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        expanded = false;
                    }
                });
                // Alpha fades to 0 while the slide runs, since it plays alongside the whole slide
                // sequence.
                ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, "alpha", 0.0f);
                // The 32 dp offset comes from CallUiHelper.toDp; an animated show slides it back
                // to 0.
                ObjectAnimator translation = ObjectAnimator.ofFloat(rootView, "translationY", CallUiHelper.toDp(32));

                AnimatorSet slide = new AnimatorSet();
                // Order matters here: the view first slides down and only then collapses its
                // height.
                slide.play(translation).before(valueAnimator);

                AnimatorSet all = new AnimatorSet();
                all.play(alpha).with(slide);
                all.start();
            }
        }
    }

    @Override
    public void onMaximizeChatWindow() {
        // None-Op
    }

    @Override
    public void onSseEvent(String data) {
        // None-Op
    }

    @Override
    public void onScreenModeChanged() {
    }


    protected void refreshVisibility() {
        rootView.getVisibility();
    }

    @Override
    public void onQueueUpdate() {
        // The queue display is refreshed only when the call is connecting, the wait time is
        // positive, the call is not a big-window call and there is no enabled video track; in any
        // other case the header is left untouched.
        if (CommunicationService.CallState.CONNECTING == service.getCallState2()
                && service.getQueueWaitTime() > 0
                && !service.isBigWindowCall() && !(service.getVideoTrack() != null && service.getVideoTrack().enabled())) {
            CallUiHelper.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    // The two flags act differently here: hideConnectingMessage hides only the
                    // panel and leaves the background as it was, while transparentFloatingMessage
                    // on its own also clears the background.
                    if (!(CommunicationFragment.CallConfig.hideConnectingMessage)) {
                        if (!(CommunicationFragment.DisplayConfig.transparentFloatingMessage)) {
                            rootView.setBackground(activity.getResources().getDrawable(DrawableResources.floating_message_bg));
                            connectingLayout.setVisibility(View.VISIBLE);
                        } else {
                            rootView.setBackgroundColor(Color.TRANSPARENT);
                            connectingLayout.setVisibility(View.GONE);
                        }
                    } else {
                        connectingLayout.setVisibility(View.GONE);
                    }
                    // The label and wait time are written even when the panel is hidden, so they
                    // are current if it is shown later.
                    queuePositionLabel.setText(resolver.getResourceString(StringResourceIds.application_universal_label_position_in_queue));
                    positionView.setText(CallUiHelper.formatDuration(service.getQueueWaitTime()));
                    // A gone header is shown without animation, which makes the view visible
                    // regardless of the expanded flag.
                    if (rootView.getVisibility() == View.GONE) {
                        setLayoutVisible(true, false);
                    }
                }
            });

        }
    }
}
