/*
 * Runs an in-call control bar whose buttons are driven by call-service, signaling, screen-share,
 * headset and audio callbacks. attachViews has to run first to find the views, and resetPanel then
 * lays them out and installs the click handlers; several paths also need the service from
 * onServiceBound. Each service state restyles and enables buttons. updateControlVisibility then
 * applies the global hide options and slides the whole panel in or out by animating its width. The
 * more bar's entries decide whether the camera button sits there or in the main bar, and end call,
 * camera, screen share and some annotate taps fan out to every registered callback.
 */
package oracle.live.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.live.api.CommunicationFragment;

import org.webrtc.VideoTrack;

import app.signaling.IncomingRequest;
import app.signaling.MediaState;
import app.signaling.SignalingConnection;
import app.signaling.StreamController;
import app.call.audio.CallUiHelper;
import app.call.audio.HeadsetAudioRouter;
import app.call.audio.LocaleManager;
import app.relay.Instruction;
import app.stream.AudioVideoStream;
import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;

/**
 * Call control bar with end call, mic mute, speaker, hold and camera buttons, plus a more button
 * whose bar holds screen share, a second camera button and annotate. It follows call-state,
 * screen-share, headset and audio changes and forwards user taps to the registered callbacks.
 * Visibility values in this class are View constants.
 */
class CallControlsPanel implements CommunicationListener, Refreshable, HeadsetAudioRouter.HeadsetListener, HeadsetAudioRouter.AudioStateListener {
    private static final String TAG = CallControlsPanel.class.getName();
    /**
     * Shared string lookup, filled once by the static block; the share-screen dialog reads its
     * title, message, button labels and connectivity notice from it.
     */
    private static final LocaleManager localizer;
    private FrameLayout speakerFrame;
    private ImageButton microphoneMuteButton;
    private FrameLayout microphoneMuteFrame;
    private ImageButton moreButton;
    private FrameLayout moreFrame;
    /**
     * Drawing overlay handed in by attachViews. startAnnotation shows it, binds it to the service
     * and enables drawing; resetAnnotation reverses each step, and the HELD state locks it until
     * an active state unlocks it again.
     */
    private AnnotationSpotlightView spotlightView;
    /**
     * False while a panel width animation is running. It is set true at the end of setPanelEnabled
     * and when each animation ends. animatePanelOpen builds a new open animation only while it is
     * true, so an open request during a running animation only updates visibility.
     */
    private boolean transitionIdle;
    /**
     * Share-screen confirmation currently on screen, or null. An accepted add_stream request, the
     * cancel button, DISCONNECTED and resetState clear it.
     */
    private ConfirmDialog shareDialog;
    /**
     * Null until onServiceBound and again after onServiceDisconnected. Click handlers and several
     * setters check it, but refreshButtonStates, updateHoldVisibility, the STOPPED case of
     * applyVideoMode and onScreenShareStateChanged use it directly, so they must only run with a
     * bound service.
     */
    private CommunicationService service;
    /**
     * Host fragment set through setFragment. Its videoPanel.localView supplies the local camera
     * and screen-share buttons, and it starts screen sharing or asks for overlay permission after
     * the share dialog is accepted.
     */
    private CommunicationFragmentImpl fragment;
    /**
     * Outer view of the whole bar. Its visibility, and its width animated between 0 and its
     * measured size, are what slide the controls in and out.
     */
    private View rootPanel;
    private View panelBackground;
    /**
     * Secondary bar opened by the more button; showMoreBar keeps it GONE whenever the more frame
     * itself is not visible.
     */
    private View moreBar;
    private View moreBarBackground;
    /**
     * The spacer views take no part in the behavior beyond layout: setPanelEnabled(false) pins the
     * start spacer to the parent edge and uses the end spacers to close the main bar and the more
     * bar.
     */
    private ImageView spacer;
    private FrameLayout spacerFrame;
    private ImageView spacerEnd;
    private ImageView spacerMore;
    private ImageView spacerEndMore;
    private AccessibleImageButton stopButton;
    private FrameLayout stopFrame;
    private ImageButton cameraButton;
    private FrameLayout cameraFrame;
    private ImageButton cameraMoreButton;
    private ImageButton holdButton;
    private FrameLayout holdFrame;
    private ImageButton screenShareMoreButton;
    private ImageButton annotateButton;
    private ImageButton speakerButton;
    /**
     * Activity passed to attachViews; used to post work to the UI thread, to build the share
     * dialog, to check overlay permission and to read content descriptions.
     */
    private FragmentActivity hostActivity = null;
    /**
     * Camera button inside the local video view. applyVideoMode looks it up again whenever that
     * view exists, so it stays null until then, and each use checks for null.
     */
    private ImageButton localCameraButton = null;
    /**
     * Screen-share button inside the local video view, looked up again by SHARE_VIDEO, HELD and
     * each screen-share UI change. It mirrors the more-bar share entry's visibility, enabled state
     * and look.
     */
    private ImageButton localScreenShareButton = null;
    /**
     * Set by updateMicMuteForMediaType when the call started as a screen share. While true,
     * setMicMuteVisibility ignores every request, including the VISIBLE ones from onMuteChanged.
     */
    private boolean noMicMuteButton = false;
    /**
     * String resource id of the share dialog's message; 0 means no dialog is pending. The REQUEST
     * screen-share state opens a dialog only while this is 0, so repeated REQUEST updates show a
     * single dialog.
     */
    private int pendingMessage = 0;
    /**
     * True after setPanelEnabled(true), false after resetPanel. While true, updatePanelVisibility
     * hides the root whatever its argument, and animatePanelOpen does not force the root visible.
     */
    private boolean panelAttached = false;
    /**
     * Flag handed to CallUiHelper when painting the speaker and mic buttons; setOverlayActive and
     * setOverlayLocked both write it and repaint.
     */
    private boolean overlayActive = false;
    /**
     * Last mute and speaker states reported through onMuteChanged and onLoudspeakerChanged, kept
     * so updateOverlay can repaint both buttons when only the overlay flag changes.
     */
    private boolean micMuted = false;
    private boolean speakerOn = false;
    /**
     * Receivers of end-call, camera, screen-share and annotate taps. Being a HashSet, a callback
     * added twice is notified once, and the notification order is not defined.
     */
    private Set<FloatingStateCallbacks> listeners = new HashSet<>();
    /**
     * Whether the panel counted as shown: captureVisibility snapshots the root's visibility and
     * animatePanelOpen sets it true. updatePanelVisibility(true) shows the root only while this is
     * true.
     */
    private boolean rootWasVisible = false;

    /**
     * Enforces the global hide options, then decides whether the panel must animate. A visible
     * root with no visible control collapses; a hidden root with a visible control opens, unless
     * no service is bound or either video is full screen. Example: root GONE, hold frame VISIBLE
     * and normal render modes, so show becomes true and animatePanelIn(true) runs.
     */
    private void updateControlVisibility() {
        // hideAllControls clears every main-bar frame; speaker and mic go through their setters,
        // and the mic setter drops the call while noMicMuteButton is set.
        if (CommunicationFragment.uiOptions.hideAllControls) {
            this.spacerFrame.setVisibility(View.GONE);
            this.stopFrame.setVisibility(View.GONE);
            this.setSpeakerVisibility(View.GONE);
            this.setMicMuteVisibility(View.GONE);
            this.cameraFrame.setVisibility(View.GONE);
            this.holdFrame.setVisibility(View.GONE);
            this.moreFrame.setVisibility(View.GONE);
        }
        // These two options are checked on their own, so each hides its frame even when
        // hideAllControls is off.
        if (CommunicationFragment.uiOptions.hideEndCallButton) {
            this.stopFrame.setVisibility(View.GONE);
        }
        if (CommunicationFragment.uiOptions.hideHoldButton) {
            this.holdFrame.setVisibility(View.GONE);
        }
        // show stays false in the collapse case, so animatePanelIn(false) slides the panel out
        // after the spacer is hidden.
        boolean show = false;
        if (this.rootPanel.getVisibility() == View.VISIBLE && !this.isAnyControlVisible()) {
            this.spacerFrame.setVisibility(View.GONE);
        }
        else if (this.rootPanel.getVisibility() == View.GONE && this.isAnyControlVisible()) {
            // While either the local or the remote video is full screen, or no service is bound, a
            // hidden panel stays hidden.
            if (this.service == null || this.service.getRenderMode() == VideoLayout.ScreenMode.FULL_SCREEN || this.service.getRemoteRenderMode() == VideoLayout.ScreenMode.FULL_SCREEN) {
                return;
            }
            show = true;
        }
        else {
            // Root visible with controls, or hidden with none: the panel already matches, so
            // nothing animates.
            return;
        }
        this.animatePanelIn(show);
    }
    
    /**
     * Opens the panel with animation only when it is not already VISIBLE; animatePanel may still
     * refuse when controls are restricted and the service disallows them.
     */
    private void showPanelIfHidden() {
        if (this.rootPanel.getVisibility() != View.VISIBLE) {
            this.animatePanelIn(true);
        }
    }
    
    /**
     * Ends annotation on screen: unlocks and stops the overlay, turns the service's audio mode
     * off, clears and hides the drawing, and returns the annotate button to its idle, clickable
     * look. It leaves the service's annotating flag alone; the annotate click handler sets that
     * afterwards. Does nothing without a service.
     */
    private void resetAnnotation() {
        if (this.service == null) {
            return;
        }
        this.spotlightView.setLocked(false);
        this.service.setAudioMode(false);
        this.spotlightView.setDrawingEnabled(false);
        this.spotlightView.clear();
        this.spotlightView.setVisibility(View.GONE);
        if (CommunicationFragmentImpl.theme.useDefaultIcons) {
            this.annotateButton.setImageResource(DrawableResources.ic_draw);
            this.annotateButton.clearColorFilter();
            this.annotateButton.setBackgroundResource(DrawableResources.round_blue);
        }
        else {
            this.styleButton(this.annotateButton, DrawableResources.round_blue, DrawableResources.mce_custom_annotate);
        }
        this.annotateButton.setClickable(true);
    }
    
    /**
     * Treats the camera as shown when either copy is visible. Example: main-bar frame GONE and
     * more-bar copy VISIBLE gives VISIBLE, so setCameraVisibility can re-place it after the more
     * bar's other entries change.
     */
    private int computeCameraVisibility() {
        return (this.cameraFrame.getVisibility() == View.VISIBLE || this.cameraMoreButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE;
    }
    
    /**
     * Only GONE counts as hidden, so an INVISIBLE frame still keeps the panel open. The spacer
     * frame is not counted.
     */
    private boolean isAnyControlVisible() {
        return this.stopFrame.getVisibility() != View.GONE || this.cameraFrame.getVisibility() != View.GONE || this.holdFrame.getVisibility() != View.GONE || this.speakerFrame.getVisibility() != View.GONE || this.microphoneMuteFrame.getVisibility() != View.GONE || this.moreFrame.getVisibility() != View.GONE;
    }
    
    /**
     * False when the fragment, its video panel or the local view is missing, so the camera look
     * then falls back to NORMAL in SHARE_VIDEO and CONNECTED_SCREEN_SHARE.
     */
    private boolean isLocalVideoVisible() {
        return this.fragment != null && this.fragment.videoPanel != null && this.fragment.videoPanel.localView != null && this.fragment.videoPanel.localView.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Camera taps reach the listeners only during an active call that is not reconnecting.
     * Does nothing without a bound service.
     */
    private void notifyListenersAction() {
        if (this.service != null && this.service.isCallActive() && this.service.getRehydrationState() != CommunicationService.RehydrationState.RECONNECTING) {
            for (final FloatingStateCallbacks floatingStateCallbacks : this.listeners) {
                floatingStateCallbacks.onCameraClicked();
            }
        }
    }
    
    /**
     * Repaints the speaker and mic buttons from the stored states with the current overlay flag.
     */
    private void updateOverlay() {
        CallUiHelper.updateSpeakerButton(this.speakerButton, this.speakerOn, this.overlayActive);
        CallUiHelper.updateMicButton(this.microphoneMuteButton, this.micMuted, this.overlayActive);
    }
    
    /**
     * Re-syncs button looks with the service before a state's own styling: replays the remote
     * screen-share state when the service has one, paints annotate active or idle, and re-reads
     * the router's speaker state. That last step also asks for the speaker frame to be VISIBLE
     * through onLoudspeakerChanged.
     */
    private void refreshButtonStates() {
        final CommunicationService.ScreenShareState remoteVideoState = this.service.getRemoteVideoState();
        if (remoteVideoState != null) {
            this.onScreenShareStateChanged(remoteVideoState);
        }
        if (this.service.isAnnotating()) {
            this.applyButtonStyle(this.annotateButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_annotate, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon, true, false);
        }
        else if (CommunicationFragmentImpl.theme.useDefaultIcons) {
            this.annotateButton.setBackgroundResource(DrawableResources.round_blue);
            this.annotateButton.clearColorFilter();
        }
        else {
            this.styleButton(this.annotateButton, DrawableResources.round_blue, DrawableResources.mce_custom_annotate);
        }
        this.onLoudspeakerChanged(HeadsetAudioRouter.getInstance(this.getContext()).isSpeakerOn());
    }
    
    /**
     * The annotate tap has two paths. When the service can annotate locally, the tap toggles
     * drawing here, ending it with the toolbar hidden or starting it as user-started, and stores
     * the new flag in the service. Otherwise it only tells every callback.
     */
    private void setupAnnotateClick() {
        this.annotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                boolean annotating = false;
                // The more bar closes first, so even a tap that is then ignored (no active call,
                // or annotation disabled) collapses it.
                CallControlsPanel.this.showMoreBar(false);
                if (CallControlsPanel.this.service == null || !CallControlsPanel.this.service.isCallActive()) {
                    return;
                }
                if (CallControlsPanel.this.service.isAnnotationDisabled()) {
                    return;
                }
                if (CallControlsPanel.this.service.canAnnotate()) {
                    if (CallControlsPanel.this.service.isAnnotating()) {
                        CallControlsPanel.this.resetAnnotation();
                        CallControlsPanel.this.fragment.annotationToolbar.hide();
                    }
                    else {
                        annotating = true;
                        CallControlsPanel.this.startAnnotation(true);
                    }
                    // Written after the UI change: false after stopping, true after starting.
                    CallControlsPanel.this.service.setAnnotating(annotating);
                }
                else {
                    final Iterator<FloatingStateCallbacks> iterator = CallControlsPanel.this.listeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onAnnotateClicked();
                    }
                }
            }
        });
    }
    
    /**
     * Both camera copies send the same tap; the more-bar copy also collapses the more bar once the
     * callbacks have run.
     */
    private void setupCameraClicks() {
        this.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CallControlsPanel.this.notifyListenersAction();
            }
        });
        this.cameraMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CallControlsPanel.this.notifyListenersAction();
                CallControlsPanel.this.showMoreBar(false);
            }
        });
    }
    
    private void updateCameraVisibility() {
        this.setCameraVisibility(this.computeCameraVisibility());
    }
    
    /**
     * Hold taps count only during an active call. The button is greyed and disabled at once and
     * the service is asked to toggle hold; the state change that follows restyles the button.
     */
    private void setupHoldClick() {
        this.holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (CallControlsPanel.this.service != null && CallControlsPanel.this.service.isCallActive()) {
                    if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                        CallControlsPanel.this.holdButton.setImageResource(DrawableResources.ic_pause_grey);
                        CallControlsPanel.this.holdButton.setBackgroundResource(DrawableResources.round_blue_inactive);
                    }
                    else {
                        CallControlsPanel.this.styleButtonWithModes(CallControlsPanel.this.holdButton, DrawableResources.round_disabled, DrawableResources.mce_custom_pause, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                    }
                    // Disabling blocks repeat taps until a later service state calls
                    // setEnabled(true) again.
                    CallControlsPanel.this.holdButton.setEnabled(false);
                    CallControlsPanel.this.service.toggleHold();
                }
            }
        });
    }
    
    /**
     * The router toggles mute; the button itself is repainted only in onMuteChanged.
     */
    private void setupMicMuteClick() {
        this.microphoneMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext()).toggleMute();
            }
        });
    }
    
    /**
     * Shows the more button while any of its three entries is VISIBLE. Otherwise
     * showMoreBar(false) closes the bar and resets the more button's look before the frame goes
     * GONE. Example: screen share and annotate GONE with the camera in the main bar, so the frame
     * hides.
     */
    private void updateMoreFrameVisibility() {
        if (this.screenShareMoreButton.getVisibility() == View.VISIBLE || this.annotateButton.getVisibility() == View.VISIBLE || this.cameraMoreButton.getVisibility() == View.VISIBLE) {
            this.moreFrame.setVisibility(View.VISIBLE);
        }
        else {
            this.showMoreBar(false);
            this.moreFrame.setVisibility(View.GONE);
        }
    }
    
    private void setupMoreClick() {
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CallControlsPanel.this.toggleMorePanel();
            }
        });
    }
    
    /**
     * Screen-share taps reach the callbacks only during an active call and while the entry is
     * enabled; PAUSED, CONNECTING and the screen-share lock disable it. The more bar closes in
     * every case.
     */
    private void setupScreenShareClick() {
        this.screenShareMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (CallControlsPanel.this.service != null && CallControlsPanel.this.service.isCallActive() && CallControlsPanel.this.screenShareMoreButton.isEnabled()) {
                    final Iterator<FloatingStateCallbacks> iterator = CallControlsPanel.this.listeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onScreenShareClicked();
                    }
                }
                CallControlsPanel.this.showMoreBar(false);
            }
        });
    }
    
    /**
     * Normal-colour styling for custom icon themes; with default icons applyButtonStyle does
     * nothing, because the force flag b is false.
     */
    private void styleButton(final ImageButton imageButton, final int n, final int n2) {
        this.styleButtonWithTheme(imageButton, n, n2, false, true);
    }
    
    /**
     * Same as styleButton but with explicit background and icon colours, as used for the disabled
     * and active looks; also does nothing in default-icon themes.
     */
    private void styleButtonWithModes(final ImageButton imageButton, final int n, final int n2, final int n3, final int n4) {
        this.applyButtonStyle(imageButton, n, n2, n3, n4, false, true);
    }
    
    /**
     * Applies a round background and tints. n is the background drawable, n2 the custom icon, n3
     * and n4 the background and icon colours, b forces styling in default-icon themes and b2
     * forces the background tint there. Example: default icons with b true and b2 false keep the
     * drawable icon, swap the background, skip the background tint and tint only the icon. With
     * custom icons every step runs.
     */
    private void applyButtonStyle(final ImageButton imageButton, final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
        if (b || !CommunicationFragmentImpl.theme.useDefaultIcons) {
            if (!CommunicationFragmentImpl.theme.useDefaultIcons) {
                imageButton.setImageResource(n2);
            }
            // Zero keeps the current background; the end-call button passes 0 so its background is
            // only tinted.
            if (n != 0) {
                imageButton.setBackgroundResource(n);
            }
            if (b2 || !CommunicationFragmentImpl.theme.useDefaultIcons) {
                CallUiHelper.setBackgroundTint((View)imageButton, n3, b);
            }
            CallUiHelper.setIconTint(imageButton, n4, b);
        }
    }
    
    /**
     * Uses the theme's normal colours; the two flags pass through to applyButtonStyle.
     */
    private void styleButtonWithTheme(final ImageButton imageButton, final int n, final int n2, final boolean b, final boolean b2) {
        this.applyButtonStyle(imageButton, n, n2, CommunicationFragmentImpl.theme.normalBackground, CommunicationFragmentImpl.theme.normalIcon, b, b2);
    }
    
    /**
     * Paints the camera buttons in the main bar, the more bar and the local video view for a mode,
     * then places them. NORMAL shows the camera, DISABLED keeps its current placement, and STOPPED
     * shows it, with the active look only while the local track exists and is enabled. With video
     * turned off in the call options, each mode hides it.
     */
    private void applyVideoMode(final VideoMode videoMode) {
        Log.d(TAG, "setCameraButton : " + String.valueOf(videoMode));
        // The local button is found afresh whenever the local view exists; otherwise the last
        // reference, possibly null, is used.
        if (this.fragment.videoPanel.localView != null) {
            Log.d(TAG, "Finding local_camera_btn");
            this.localCameraButton = (ImageButton)this.fragment.videoPanel.localView.findViewById(IdResources.local_camera_btn);
        }
        else {
            Log.d(TAG, "Cannot find local_camera_btn because local video view is not available");
        }
        switch (videoMode) {
            case NORMAL:
                if (CommunicationFragment.callOptions.videoEnabled) {
                    if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                        this.cameraButton.setImageResource(DrawableResources.video_sdp);
                        this.cameraMoreButton.setImageResource(DrawableResources.video_sdp);
                        if (this.localCameraButton != null) {
                            this.localCameraButton.setImageResource(DrawableResources.video_sdp);
                        }
                    }
                    else {
                        this.styleButton(this.cameraButton, DrawableResources.round_blue, DrawableResources.mce_custom_video);
                        this.styleButton(this.cameraMoreButton, DrawableResources.round_blue, DrawableResources.mce_custom_video);
                        if (this.localCameraButton != null) {
                            this.styleButton(this.localCameraButton, DrawableResources.round_blue, DrawableResources.mce_custom_video);
                        }
                    }
                    this.setCameraVisibility(View.VISIBLE);
                    return;
                }
                break;
            case DISABLED:
                if (CommunicationFragment.callOptions.videoEnabled) {
                    if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                        this.cameraButton.setImageResource(DrawableResources.video_disabled_sdp);
                        this.cameraMoreButton.setImageResource(DrawableResources.video_disabled_sdp);
                        if (this.localCameraButton != null) {
                            this.localCameraButton.setImageResource(DrawableResources.video_disabled_sdp);
                        }
                    }
                    else {
                        this.styleButtonWithModes(this.cameraButton, DrawableResources.round_disabled, DrawableResources.mce_custom_video, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                        this.styleButtonWithModes(this.cameraMoreButton, DrawableResources.round_disabled, DrawableResources.mce_custom_video, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                        if (this.localCameraButton != null) {
                            this.styleButtonWithModes(this.localCameraButton, DrawableResources.round_disabled, DrawableResources.mce_custom_video, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                        }
                    }
                    // DISABLED keeps whatever placement the camera already has, so a hidden camera
                    // stays hidden while greyed.
                    this.updateCameraVisibility();
                    return;
                }
                break;
            case STOPPED:
                if (CommunicationFragment.callOptions.videoEnabled) {
                    // Without an enabled local track the looks stay as they were, but the camera
                    // is still shown. The service is read here without a null check.
                    if (this.service.getLocalVideoTrack() != null && this.service.getLocalVideoTrack().enabled()) {
                        if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                            this.cameraButton.setImageResource(DrawableResources.stop_video_sdp);
                            this.cameraMoreButton.setImageResource(DrawableResources.stop_video_sdp);
                            if (this.localCameraButton != null) {
                                this.localCameraButton.setImageResource(DrawableResources.stop_video_sdp);
                            }
                        }
                        else {
                            this.styleButtonWithModes(this.cameraButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_video, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon);
                            this.styleButtonWithModes(this.cameraMoreButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_video, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon);
                            if (this.localCameraButton != null) {
                                this.styleButtonWithModes(this.localCameraButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_video, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon);
                            }
                        }
                    }
                    this.setCameraVisibility(View.VISIBLE);
                    return;
                }
                break;
            default:
                Log.d(TAG, "No special handling for state = " + String.valueOf(videoMode));
                return;
        }
        // Reached when video is off in the call options: every camera copy goes GONE.
        this.setCameraVisibility(View.GONE);
    }
    
    /**
     * The router switches the speaker; onLoudspeakerChanged repaints the button.
     */
    private void setupSpeakerClick() {
        this.speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext()).toggleSpeaker();
            }
        });
    }
    
    /**
     * Asks the user to allow screen sharing; n is the string resource id of the message. Nothing
     * happens without a fragment or while it is closing. Yes reports the approval over the event
     * channel, then starts sharing or first asks for overlay permission; Cancel clears the pending
     * state and resumes the service.
     */
    private void showShareScreenDialog(final int n) {
        if (this.fragment != null && !this.fragment.isClosing()) {
            // When shouldCheckQuality returns false, the limited-connectivity notice is appended
            // after a space to the message.
            final String string = ConnectionQualityMonitor.getInstance().shouldCheckQuality() ? "" : (" " + localizer.getResourceString(StringResourceIds.application_universal_message_limited_connectivity));
            // Set before the dialog shows, so REQUEST updates arriving meanwhile open no second
            // dialog.
            this.pendingMessage = n;
            final ConfirmDialog shareDialog = new ConfirmDialog(this.hostActivity, localizer.getResourceString(StringResourceIds.application_universal_title_share_screen), localizer.getResourceString(this.pendingMessage) + string, localizer.getResourceString(StringResourceIds.application_universal_button_yes), localizer.getResourceString(StringResourceIds.application_universal_button_cancel));
            shareDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.d(TAG, "User allowed.Start to share screen.");
                    // The approval event is sent only when a session and its event channel exist;
                    // sharing proceeds either way.
                    if (CallControlsPanel.this.service.session != null && CallControlsPanel.this.service.session.eventChannel != null) {
                        CallControlsPanel.this.service.session.eventChannel.send("ssAddStreamRequestAllowed");
                    }
                    // Below API 25 sharing starts at once; from 25 on it needs the
                    // draw-over-other-apps permission, and without it the fragment requests that
                    // permission instead.
                    if (Build.VERSION.SDK_INT < 25 || Settings.canDrawOverlays(CallControlsPanel.this.hostActivity.getApplicationContext())) {
                        CallControlsPanel.this.fragment.startScreenShare();
                    }
                    else {
                        CallControlsPanel.this.fragment.requestOverlayPermission();
                    }
                    shareDialog.dismiss();
                }
            });
            shareDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Cancel clears the pending message and the stored dialog so a later REQUEST
                    // can ask again, and calls service.onResume, which needs a bound service.
                    CallControlsPanel.this.pendingMessage = 0;
                    Log.d(TAG, "User disallowed. Stay on current state.");
                    CallControlsPanel.this.service.onResume();
                    CallControlsPanel.this.shareDialog = null;
                    shareDialog.dismiss();
                }
            });
            shareDialog.show();
            // Kept so onRequestAccepted and DISCONNECTED can dismiss it.
            this.shareDialog = shareDialog;
        }
    }
    
    /**
     * The end-call button uses a touch listener for the pressed look and a click listener for the
     * action.
     */
    private void setupStopButton() {
        this.stopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // ACTION_DOWN (0) shows the pressed end-call look and ACTION_UP (1) restores the
                // normal one. ACTION_UP is consumed here after the click; other events are left
                // to the view's own handling too.
                switch (motionEvent.getAction()) {
                    case 1: {
                        if (view != null) {
                            view.setPressed(false);
                            // performClick runs the click listener at once, which paints the
                            // pressed look and notifies the callbacks; the next line then restores
                            // the normal look. Returning true keeps the view from handling this
                            // ACTION_UP itself, so the click fires once.
                            view.performClick();
                        }
                        CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.stopButton, 0, DrawableResources.mce_custom_end, CommunicationFragmentImpl.theme.endBackground, CommunicationFragmentImpl.theme.endIcon, true, true);
                        return true;
                    }
                    case 0: {
                        CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.stopButton, 0, DrawableResources.mce_custom_end, CommunicationFragmentImpl.theme.endPressedBackground, CommunicationFragmentImpl.theme.endPressedIcon, true, true);
                        break;
                    }
                }
                return false;
            }
        });
        // Paints the pressed look and notifies every callback. Reached through a touch, the touch
        // listener then repaints the normal look; reached another way, such as an accessibility
        // click, the pressed look stays until resetStopButton or DISCONNECTED.
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.stopButton, 0, DrawableResources.mce_custom_end, CommunicationFragmentImpl.theme.endPressedBackground, CommunicationFragmentImpl.theme.endPressedIcon, true, true);
                final Iterator<FloatingStateCallbacks> iterator = CallControlsPanel.this.listeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onEndCallClicked();
                }
            }
        });
    }
    
    /**
     * Places the camera button in either the main bar or the more bar, never both. Example: with
     * the screen share entry VISIBLE and visibility VISIBLE, the main-bar frame goes GONE and the
     * more-bar copy becomes VISIBLE. With both other more-bar entries GONE it is the other way
     * round. The method ends by recomputing the more button, which may collapse the bar.
     */
    private void setCameraVisibility(final int visibility) {
        if (visibility == View.VISIBLE) {
            // The camera button stays in the main bar only while the more bar has no other entries.
            this.cameraFrame.setVisibility((this.screenShareMoreButton.getVisibility() != View.VISIBLE && this.annotateButton.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
        }
        else {
            this.cameraFrame.setVisibility(View.GONE);
        }
        this.cameraMoreButton.setVisibility((this.cameraFrame.getVisibility() == View.VISIBLE) ? View.GONE : visibility);
        // The local camera button follows the requested visibility and the local share button
        // follows the share entry.
        if (this.localCameraButton != null) {
            this.localCameraButton.setVisibility(visibility);
        }
        if (this.localScreenShareButton != null) {
            this.localScreenShareButton.setVisibility(this.screenShareMoreButton.getVisibility());
        }
        this.updateMoreFrameVisibility();
    }
    
    /**
     * Hold shows unless the service is view-only or the hide option is set; the service is read
     * without a null check.
     */
    private void updateHoldVisibility() {
        int visibility;
        if (!this.service.isViewOnly() && !CommunicationFragment.uiOptions.hideHoldButton) {
            visibility = View.VISIBLE;
        }
        else {
            visibility = View.GONE;
        }
        this.holdFrame.setVisibility(visibility);
    }
    
    /**
     * Applies a requested mic visibility unless something forbids it: the latched noMicMuteButton
     * drops the request entirely, while no service, a view-only service or a screen-share lock
     * force GONE. Example: VISIBLE on a view-only call gives GONE.
     */
    private void setMicMuteVisibility(final int n) {
        Log.d(TAG, "setMicMuteBtnVisibility: " + n);
        if (this.noMicMuteButton) {
            Log.d(TAG, "No mic mute button, so ignoring any further mic mute button visibility");
        }
        else if (this.service != null && !this.service.isViewOnly() && !this.service.isScreenShareLocked()) {
            Log.d(TAG, "Setting visibility to: " + n);
            this.microphoneMuteFrame.setVisibility(n);
        }
        else {
            Log.d(TAG, "Setting visibility to: View.GONE");
            this.microphoneMuteFrame.setVisibility(View.GONE);
        }
    }
    
    /**
     * Hides the mic for calls that started as a screen share and shows it otherwise. The field is
     * written after the visibility call, so that call is judged by the previous value of the
     * latch.
     */
    private void updateMicMuteForMediaType() {
        boolean noMicMuteButton;
        if (MediaType.SCREEN_SHARE.equals(CommunicationFragment.callOptions.initialMediaType)) {
            Log.d(TAG, "End user's initial media is screen share, so don't display mic mute button");
            this.setMicMuteVisibility(View.GONE);
            noMicMuteButton = true;
        }
        else {
            noMicMuteButton = false;
            this.setMicMuteVisibility(View.VISIBLE);
        }
        this.noMicMuteButton = noMicMuteButton;
    }
    
    /**
     * The requested value applies only when a service is bound, it supports the speaker and the
     * router reports one available; otherwise the speaker frame is GONE.
     */
    private void setSpeakerVisibility(final int visibility) {
        if (this.service != null && this.service.isSpeakerSupported() && HeadsetAudioRouter.getInstance(this.getContext()).isSpeakerAvailable()) {
            this.speakerFrame.setVisibility(visibility);
        }
        else {
            this.speakerFrame.setVisibility(View.GONE);
        }
    }
    
    /**
     * Opens the more bar unless it is VISIBLE, in which case it closes it.
     */
    private void toggleMorePanel() {
        this.showMoreBar(this.moreBar.getVisibility() != View.VISIBLE);
    }
    
    /**
     * Offers the speaker only for calls that started as audio-only or audio-and-video, still
     * subject to the checks in setSpeakerVisibility.
     */
    private void updateSpeakerVisibility() {
        int visibility;
        if (MediaType.AUDIO_ONLY.equals(CommunicationFragment.callOptions.initialMediaType) || MediaType.AUDIO_VIDEO.equals(CommunicationFragment.callOptions.initialMediaType)) {
            visibility = View.VISIBLE;
        }
        else {
            visibility = View.GONE;
        }
        this.setSpeakerVisibility(visibility);
    }
    
    /**
     * Two-phase setup. true, from attachViews, finds every view, closes the more bar, registers
     * for headset and audio events and applies the hide options. false, from resetPanel, uses
     * those views to chain the layout rules, paint icons, set the share and annotate entries and
     * install every click handler, so resetPanel must follow attachViews before taps work; it also
     * needs a bound service.
     */
    private void setPanelEnabled(final boolean panelAttached) {
        this.panelAttached = panelAttached;
        if (panelAttached) {
            this.panelBackground = this.rootPanel.findViewById(IdResources.top_panel_bg);
            this.spacerEnd = (ImageView)this.rootPanel.findViewById(IdResources.spacer_end);
            this.spacerFrame = (FrameLayout)this.rootPanel.findViewById(IdResources.spacer_fl);
            this.spacer = (ImageView)this.spacerFrame.findViewById(IdResources.spacer);
            this.stopFrame = (FrameLayout)this.rootPanel.findViewById(IdResources.stop_fl);
            this.stopButton = (AccessibleImageButton)this.stopFrame.findViewById(IdResources.stop);
            this.speakerFrame = (FrameLayout)this.rootPanel.findViewById(IdResources.speaker_fl);
            this.speakerButton = (ImageButton)this.speakerFrame.findViewById(IdResources.speaker);
            this.microphoneMuteFrame = (FrameLayout)this.rootPanel.findViewById(IdResources.microphone_mute_fl);
            this.microphoneMuteButton = (ImageButton)this.microphoneMuteFrame.findViewById(IdResources.microphone_mute);
            this.cameraFrame = (FrameLayout)this.rootPanel.findViewById(IdResources.camera_fl);
            this.cameraButton = (ImageButton)this.cameraFrame.findViewById(IdResources.camera);
            this.holdFrame = (FrameLayout)this.rootPanel.findViewById(IdResources.hold_fl);
            this.holdButton = (ImageButton)this.holdFrame.findViewById(IdResources.hold);
            this.moreFrame = (FrameLayout)this.rootPanel.findViewById(IdResources.more_fl);
            this.moreButton = (ImageButton)this.moreFrame.findViewById(IdResources.more);
            this.moreBar = this.rootPanel.findViewById(IdResources.top_panel_more);
            this.moreBarBackground = this.moreBar.findViewById(IdResources.top_panel_more_bg);
            this.spacerEndMore = (ImageView)this.moreBar.findViewById(IdResources.spacer_end_more);
            this.screenShareMoreButton = (ImageButton)this.moreBar.findViewById(IdResources.screen_share_more);
            this.cameraMoreButton = (ImageButton)this.moreBar.findViewById(IdResources.camera_more);
            this.annotateButton = (ImageButton)this.moreBar.findViewById(IdResources.annotate_more);
            this.spacerMore = (ImageView)this.moreBar.findViewById(IdResources.spacer_more);
            // Puts the more button in its unselected look and the bar GONE before anything is
            // shown.
            this.showMoreBar(false);
            HeadsetAudioRouter.getInstance(this.getContext()).addHeadsetListener((HeadsetAudioRouter.HeadsetListener)this);
            HeadsetAudioRouter.getInstance(this.getContext()).addAudioStateListener((HeadsetAudioRouter.AudioStateListener)this);
            this.updateControlVisibility();
        }
        else {
            // Recolours the panel and picks the more-bar background for the current alignment
            // before the layout rules change.
            this.applyPanelBackground();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.panelBackground.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)this.spacerEnd.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams)this.spacerFrame.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams)this.stopFrame.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams)this.speakerFrame.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams6 = (RelativeLayout.LayoutParams)this.microphoneMuteFrame.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams7 = (RelativeLayout.LayoutParams)this.cameraFrame.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams8 = (RelativeLayout.LayoutParams)this.holdFrame.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams9 = (RelativeLayout.LayoutParams)this.moreFrame.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams10 = (RelativeLayout.LayoutParams)this.moreBar.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams11 = (RelativeLayout.LayoutParams)this.moreBarBackground.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams12 = (RelativeLayout.LayoutParams)this.screenShareMoreButton.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams13 = (RelativeLayout.LayoutParams)this.cameraMoreButton.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams14 = (RelativeLayout.LayoutParams)this.annotateButton.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams15 = (RelativeLayout.LayoutParams)this.spacerMore.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams16 = (RelativeLayout.LayoutParams)this.spacerEndMore.getLayoutParams();
            // RelativeLayout rule ids: 0 is left-of, 1 right-of, 9 align-parent-left, 11
            // align-parent-right. Right-to-left pins the start spacer to the right edge and chains
            // stop, mic, speaker, hold, camera, more and the end spacer leftwards, each left of
            // the one before; the more bar sits left of the camera frame and the background runs
            // from the end spacer to the right edge. Each opposite rule is removed first.
            if (CommunicationFragmentImpl.theme.isRightToLeft()) {
                layoutParams3.removeRule(9);
                layoutParams3.addRule(11);
                layoutParams4.removeRule(1);
                layoutParams4.addRule(0, IdResources.spacer_fl);
                layoutParams6.removeRule(1);
                layoutParams6.addRule(0, IdResources.stop_fl);
                layoutParams5.removeRule(1);
                layoutParams5.addRule(0, IdResources.microphone_mute_fl);
                layoutParams8.removeRule(1);
                layoutParams8.addRule(0, IdResources.speaker_fl);
                layoutParams7.removeRule(1);
                layoutParams7.addRule(0, IdResources.hold_fl);
                layoutParams9.removeRule(1);
                layoutParams9.addRule(0, IdResources.camera_fl);
                layoutParams10.removeRule(1);
                layoutParams10.addRule(0, IdResources.camera_fl);
                layoutParams2.removeRule(1);
                layoutParams2.addRule(0, IdResources.more_fl);
                layoutParams.removeRule(0);
                layoutParams.addRule(1, IdResources.spacer_end);
                layoutParams.removeRule(9);
                layoutParams.addRule(11);
            }
            else {
                // Left-to-right mirrors the same chain: the start spacer at the left edge, each
                // frame right of the one before, and the background from the left edge to the end
                // spacer.
                layoutParams3.removeRule(11);
                layoutParams3.addRule(9);
                layoutParams4.removeRule(0);
                layoutParams4.addRule(1, IdResources.spacer_fl);
                layoutParams6.removeRule(0);
                layoutParams6.addRule(1, IdResources.stop_fl);
                layoutParams5.removeRule(0);
                layoutParams5.addRule(1, IdResources.microphone_mute_fl);
                layoutParams8.removeRule(0);
                layoutParams8.addRule(1, IdResources.speaker_fl);
                layoutParams7.removeRule(0);
                layoutParams7.addRule(1, IdResources.hold_fl);
                layoutParams9.removeRule(0);
                layoutParams9.addRule(1, IdResources.camera_fl);
                layoutParams10.removeRule(0);
                layoutParams10.addRule(1, IdResources.camera_fl);
                layoutParams2.removeRule(0);
                layoutParams2.addRule(1, IdResources.more_fl);
                layoutParams.removeRule(1);
                layoutParams.addRule(0, IdResources.spacer_end);
                layoutParams.removeRule(11);
                layoutParams.addRule(9);
            }
            // Rule ids: 2 is above, 3 below, 10 align-parent-top, 12 align-parent-bottom. Bottom
            // alignment pins the frames and backgrounds to the bottom, puts the more bar above the
            // more frame and stacks its entries upward from the spacer: annotate, camera, screen
            // share, then the end spacer. With either alignment, screen share ends on top and
            // annotate at the bottom.
            if (CommunicationFragmentImpl.theme.isBottomAligned()) {
                layoutParams.removeRule(10);
                layoutParams.addRule(12);
                layoutParams4.removeRule(10);
                layoutParams4.addRule(12);
                layoutParams6.removeRule(10);
                layoutParams6.addRule(12);
                layoutParams5.removeRule(10);
                layoutParams5.addRule(12);
                layoutParams8.removeRule(10);
                layoutParams8.addRule(12);
                layoutParams7.removeRule(10);
                layoutParams7.addRule(12);
                layoutParams9.removeRule(10);
                layoutParams9.addRule(12);
                layoutParams2.removeRule(10);
                layoutParams2.addRule(12);
                layoutParams11.removeRule(10);
                layoutParams11.addRule(12);
                layoutParams11.removeRule(2);
                layoutParams11.addRule(3, IdResources.spacer_end_more);
                layoutParams10.removeRule(3);
                layoutParams10.addRule(2, IdResources.more_fl);
                layoutParams16.removeRule(3);
                layoutParams16.addRule(2, IdResources.screen_share_more);
                layoutParams12.removeRule(3);
                layoutParams12.addRule(2, IdResources.camera_more);
                layoutParams13.removeRule(3);
                layoutParams13.addRule(2, IdResources.annotate_more);
                layoutParams14.removeRule(3);
                layoutParams14.addRule(2, IdResources.spacer_more);
                layoutParams15.removeRule(10);
                layoutParams15.addRule(12);
            }
            else {
                // Top alignment pins everything to the top, hangs the more bar below the more
                // frame and stacks its entries downward from the spacer: screen share, camera,
                // annotate, then the end spacer.
                layoutParams.removeRule(12);
                layoutParams.addRule(10);
                layoutParams4.removeRule(12);
                layoutParams4.addRule(10);
                layoutParams6.removeRule(12);
                layoutParams6.addRule(10);
                layoutParams5.removeRule(12);
                layoutParams5.addRule(10);
                layoutParams8.removeRule(12);
                layoutParams8.addRule(10);
                layoutParams7.removeRule(12);
                layoutParams7.addRule(10);
                layoutParams9.removeRule(12);
                layoutParams9.addRule(10);
                layoutParams2.removeRule(12);
                layoutParams2.addRule(10);
                layoutParams11.removeRule(12);
                layoutParams11.addRule(10);
                layoutParams11.removeRule(3);
                layoutParams11.addRule(2, IdResources.spacer_end_more);
                layoutParams10.removeRule(2);
                layoutParams10.addRule(3, IdResources.more_fl);
                layoutParams15.removeRule(12);
                layoutParams15.addRule(10);
                layoutParams12.removeRule(2);
                layoutParams12.addRule(3, IdResources.spacer_more);
                layoutParams13.removeRule(2);
                layoutParams13.addRule(3, IdResources.screen_share_more);
                layoutParams14.removeRule(2);
                layoutParams14.addRule(3, IdResources.camera_more);
                layoutParams16.removeRule(2);
                layoutParams16.addRule(3, IdResources.annotate_more);
            }
            // Re-assigning the params and requesting layout makes RelativeLayout apply the changed
            // rules on the next pass.
            this.spacerFrame.setLayoutParams(layoutParams3);
            this.stopFrame.setLayoutParams(layoutParams4);
            this.microphoneMuteFrame.setLayoutParams(layoutParams6);
            this.speakerFrame.setLayoutParams(layoutParams5);
            this.holdFrame.setLayoutParams(layoutParams8);
            this.cameraFrame.setLayoutParams(layoutParams7);
            this.moreFrame.setLayoutParams(layoutParams9);
            this.spacerEnd.setLayoutParams(layoutParams2);
            this.spacerMore.setLayoutParams(layoutParams15);
            this.screenShareMoreButton.setLayoutParams(layoutParams12);
            this.cameraMoreButton.setLayoutParams(layoutParams13);
            this.annotateButton.setLayoutParams(layoutParams14);
            this.spacerEndMore.setLayoutParams(layoutParams16);
            this.moreBarBackground.setLayoutParams(layoutParams11);
            this.moreBar.setLayoutParams(layoutParams10);
            this.panelBackground.setLayoutParams(layoutParams);
            this.spacerFrame.requestLayout();
            this.stopFrame.requestLayout();
            this.microphoneMuteFrame.requestLayout();
            this.speakerFrame.requestLayout();
            this.holdFrame.requestLayout();
            this.cameraFrame.requestLayout();
            this.moreFrame.requestLayout();
            this.spacerEnd.requestLayout();
            this.spacerMore.requestLayout();
            this.screenShareMoreButton.requestLayout();
            this.cameraMoreButton.requestLayout();
            this.annotateButton.requestLayout();
            this.spacerEndMore.requestLayout();
            this.moreBarBackground.requestLayout();
            this.moreBar.requestLayout();
            this.panelBackground.requestLayout();
            this.rootPanel.requestLayout();
            this.spacer.setClickable(false);
            this.stopButton.setClickable(false);
            this.cameraButton.setClickable(false);
            this.cameraMoreButton.setClickable(false);
            this.screenShareMoreButton.setClickable(false);
            this.holdButton.setClickable(false);
            // Custom icon themes get their colours and icons here; default-icon themes keep the
            // drawables from the layout.
            if (!CommunicationFragmentImpl.theme.useDefaultIcons) {
                this.styleButtonWithModes(this.stopButton, DrawableResources.round_pure_red, DrawableResources.mce_custom_end, CommunicationFragmentImpl.theme.endBackground, CommunicationFragmentImpl.theme.endIcon);
                this.styleButton(this.cameraButton, DrawableResources.round_blue, DrawableResources.mce_custom_video);
                this.styleButton(this.cameraMoreButton, DrawableResources.round_blue, DrawableResources.mce_custom_video);
                this.styleButton(this.holdButton, DrawableResources.round_blue, DrawableResources.mce_custom_pause);
                this.styleButton(this.screenShareMoreButton, DrawableResources.round_blue, DrawableResources.mce_custom_screen_share);
                this.styleButton(this.speakerButton, DrawableResources.round_blue, DrawableResources.mce_custom_loudspeaker);
                this.styleButton(this.microphoneMuteButton, DrawableResources.round_blue, DrawableResources.mce_custom_microphone_mute);
                this.styleButton(this.annotateButton, DrawableResources.round_blue, DrawableResources.mce_custom_annotate);
            }
            // The screen-share entry is dropped when the call options or the service disable it;
            // onScreenShareAvailable and refreshScreenShareButton can bring it back.
            if (!CommunicationFragment.callOptions.screenShareEnabled || this.service.isScreenShareDisabled()) {
                this.screenShareMoreButton.setVisibility(View.GONE);
            }
            // Annotate starts hidden; CONNECTED_SCREEN_SHARE, screen share ENABLED and HELD with a
            // live share show it.
            this.annotateButton.setVisibility(View.GONE);
            // Recomputed after those entries change, which may hide the more button.
            this.updateMoreFrameVisibility();
            this.setupStopButton();
            this.setupCameraClicks();
            this.setupHoldClick();
            this.setupScreenShareClick();
            this.setupSpeakerClick();
            this.setupMicMuteClick();
            this.setupAnnotateClick();
            this.setupMoreClick();
        }
        // Both phases end with no animation running.
        this.transitionIdle = true;
    }
    
    /**
     * Paints the more button selected or unselected and opens or closes the bar to match. Example:
     * selected true while the more frame is GONE still paints the selected look, but the bar stays
     * GONE.
     */
    private void showMoreBar(final boolean selected) {
        if (CommunicationFragmentImpl.theme.useDefaultIcons) {
            if (selected) {
                this.moreButton.setImageResource(DrawableResources.ic_more);
                this.moreButton.clearColorFilter();
                this.moreButton.setBackgroundResource(DrawableResources.round_blue_dark);
            }
            else {
                this.moreButton.setImageResource(DrawableResources.ic_more_hidden);
                this.moreButton.clearColorFilter();
                this.moreButton.setBackgroundResource(DrawableResources.round_blue_light);
            }
        }
        else if (selected) {
            this.applyButtonStyle(this.moreButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_more, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon, true, false);
        }
        else {
            this.applyButtonStyle(this.moreButton, DrawableResources.round_blue, DrawableResources.mce_custom_more, CommunicationFragmentImpl.theme.normalBackground, CommunicationFragmentImpl.theme.normalIcon, true, false);
        }
        if (this.moreFrame.getVisibility() == View.VISIBLE) {
            int visibility;
            if (selected) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.GONE;
            }
            this.moreBar.setVisibility(visibility);
            this.rootPanel.requestLayout();
        }
        else {
            this.moreBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Opens the panel. When some control is visible it recolours the panel and shows the root
     * where allowed; then, only while no animation runs, it measures the natural width at the
     * current height and grows the width from 0 to that while fading alpha to 1. b false gives the
     * set zero duration, so it jumps. On end the width returns to wrap-content.
     */
    private void animatePanelOpen(final boolean b) {
        if (this.isAnyControlVisible()) {
            this.applyPanelBackground();
            this.updatePanelVisibility(true);
            // Only a detached panel is forced VISIBLE here; while attached, updatePanelVisibility
            // above has just set it GONE.
            if (!this.panelAttached && this.rootPanel.getVisibility() != View.VISIBLE) {
                this.rootPanel.setVisibility(View.VISIBLE);
            }
            this.rootWasVisible = true;
        }
        if (this.transitionIdle) {
            // Width unspecified with the height fixed at its current value yields the width the
            // visible controls need.
            this.rootPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(this.rootPanel.getHeight(), View.MeasureSpec.EXACTLY));
            final ValueAnimator ofInt = ValueAnimator.ofInt(0, this.rootPanel.getMeasuredWidth());
            ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)CallControlsPanel.this.rootPanel.getLayoutParams();
                    layoutParams.width = (Integer)valueAnimator.getAnimatedValue();
                    CallControlsPanel.this.rootPanel.setLayoutParams(layoutParams);
                }
            });
            ofInt.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animator) {
                    super.onAnimationEnd(animator);
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)CallControlsPanel.this.rootPanel.getLayoutParams();
                    // -2 is LayoutParams.WRAP_CONTENT, so later content changes resize the panel
                    // again.
                    layoutParams.width = -2;
                    CallControlsPanel.this.rootPanel.setLayoutParams(layoutParams);
                    CallControlsPanel.this.transitionIdle = true;
                }
                
                @Override
                public void onAnimationStart(final Animator animator) {
                    super.onAnimationStart(animator);
                    CallControlsPanel.this.transitionIdle = false;
                }
            });
            // Fades from the current alpha to fully opaque alongside the width change.
            final ObjectAnimator duration = ObjectAnimator.ofFloat(this.rootPanel, "alpha", new float[] { 1.0f });
            final AnimatorSet set = new AnimatorSet();
            if (!b) {
                set.setDuration(0L);
            }
            set.play(ofInt).with(duration);
            set.start();
        }
    }
    
    @Override
    public void onAudioStarted() {
    }
    
    @Override
    public void onVideoStarted() {
    }
    
    /**
     * On headset removal the service's audio is turned back on, the speaker is offered again for
     * audio calls, and visibility is re-evaluated, which can slide the panel in.
     */
    @Override
    public void onHeadsetDisconnected() {
        if (this.service != null) {
            this.service.setAudioEnabled(true);
        }
        if (MediaType.AUDIO_ONLY.equals(CommunicationFragment.callOptions.initialMediaType) || MediaType.AUDIO_VIDEO.equals(CommunicationFragment.callOptions.initialMediaType)) {
            this.setSpeakerVisibility(View.VISIBLE);
        }
        CallUiHelper.updateSpeakerButton(this.speakerButton, this.speakerOn, this.overlayActive);
        this.updateControlVisibility();
    }
    
    @Override
    public void onStreamRemoved() {
    }
    
    @Override
    public void onSpeakerChanged() {
    }
    
    @Override
    public void onMuteToggled() {
    }
    
    @Override
    public void onScreenShareStopped() {
    }
    
    @Override
    public void onRefresh() {
    }
    
    @Override
    public void onReady() {
    }
    
    @Override
    public void onCodeReceived(final int code) {
    }
    
    @Override
    public void onTimeUpdated(final long time) {
    }
    
    /**
     * Has to run before the other methods, which use the views it finds. Stores the activity, the
     * root and the drawing overlay, hides the root (the more bar is still null, so it is not
     * touched), then finds the views. The third argument is cast to AnnotationSpotlightView.
     */
    public void attachViews(final FragmentActivity hostActivity, final View rootPanel, final View view) {
        this.hostActivity = hostActivity;
        this.rootPanel = rootPanel;
        this.spotlightView = (AnnotationSpotlightView)view;
        this.updatePanelVisibility(false);
        this.setPanelEnabled(true);
    }
    
    @Override
    public void onMessageReceived(final String s) {
    }
    
    @Override
    public void onDetailsReceived(final String s, final String s2, final String s3) {
    }
    
    /**
     * Only RECONNECTING changes anything: hold, both screen-share buttons and annotate get the
     * disabled look through forced styling, without changing whether they are enabled or
     * clickable. The null checks let this run before the views exist; later service states repaint
     * the buttons.
     */
    @Override
    public void onStateChanged(final SignalingConnection.ConnectionState state, final SignalingConnection.ConnectionState previousState) {
        CallUiHelper.runOnUiThread(this.hostActivity, new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case RECONNECTING: {
                        if (CallControlsPanel.this.holdButton != null) {
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.holdButton, DrawableResources.round_disabled, DrawableResources.mce_custom_pause, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                        }
                        if (CallControlsPanel.this.screenShareMoreButton != null) {
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.screenShareMoreButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                        }
                        if (CallControlsPanel.this.localScreenShareButton != null) {
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.localScreenShareButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                        }
                        if (CallControlsPanel.this.annotateButton != null) {
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.annotateButton, DrawableResources.round_disabled, DrawableResources.mce_custom_annotate, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }
    
    @Override
    public void onStatusChanged(final StreamController streamController, final boolean b) {
    }
    
    @Override
    public void onPeerUpdated(final MediaState mediaState, final IncomingRequest incomingRequest) {
    }
    
    /**
     * Only an accepted add_stream request closes a pending share dialog and clears the pending
     * message; other requests leave it open.
     */
    @Override
    public void onRequestAccepted(final IncomingRequest incomingRequest) {
        if (this.shareDialog != null && incomingRequest.getContext().equals(Instruction.InstructionType.add_stream.name())) {
            this.shareDialog.dismiss();
            this.shareDialog = null;
            this.pendingMessage = 0;
        }
    }
    
    @Override
    public void onEventReceived(final AudioVideoStream.RemoteKind remoteKind) {
    }
    
    public void setFragment(final CommunicationFragmentImpl fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Routes to onScreenShareUiChanged with the service's current call state, so a bound service
     * is required.
     */
    @Override
    public void onScreenShareStateChanged(final CommunicationService.ScreenShareState screenShareState) {
        Log.d(TAG, "Changing to screen share state " + String.valueOf(screenShareState));
        this.onScreenShareUiChanged(this.service.getCallState(), screenShareState);
    }
    
    /**
     * Central state handler, run on the UI thread. It re-syncs button looks, makes hold clickable,
     * applies the per-state styling and audio routing, restores clickability for the active
     * states, then re-evaluates panel visibility and hands the service to its notifier. The
     * annotation-disabled and screen-share-lock overrides run last, so they win over any per-state
     * look.
     */
    @Override
    public void onServiceStateChanged(final CommunicationService.CallState callState) {
        Log.d(TAG, "Changing to state " + String.valueOf(callState));
        CallUiHelper.runOnUiThread(this.hostActivity, new Runnable() {
            @Override
            public void run() {
                // Runs first so each case below can override the generic looks.
                CallControlsPanel.this.refreshButtonStates();
                CallControlsPanel.this.holdButton.setClickable(true);
                // Only the active media states make the call buttons clickable again.
                boolean restoreClickable = false;
                switch (callState) {
                    // Audio is routed only when the service asks for it: earpiece unless the
                    // call's media type is video-only or audio-and-video. Example: audio-only
                    // gives the earpiece, audio-and-video the speaker.
                    case CONNECTING: {
                        final HeadsetAudioRouter instance = HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext());
                        instance.setVoiceCallActive(true);
                        if (CallControlsPanel.this.service.shouldRouteAudio()) {
                            if (!MediaType.VIDEO_ONLY.equals(CommunicationFragment.callOptions.mediaType) && !MediaType.AUDIO_VIDEO.equals(CommunicationFragment.callOptions.mediaType)) {
                                instance.useEarpiece();
                            }
                            else {
                                instance.useSpeaker();
                            }
                        }
                        break;
                    }
                    case CONNECTED_AUDIO: {
                        HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext()).setVoiceCallActive(true);
                        // An audio call offers the camera in its start look, still subject to the
                        // video option.
                        CallControlsPanel.this.applyVideoMode(VideoMode.NORMAL);
                        // Default-icon themes need this background set directly; in custom themes
                        // styleButton below sets the same drawable and adds the tints.
                        CallControlsPanel.this.holdButton.setBackgroundResource(DrawableResources.round_blue);
                        if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                            CallControlsPanel.this.holdButton.setImageResource(DrawableResources.ic_pause);
                            CallControlsPanel.this.holdButton.clearColorFilter();
                        }
                        else {
                            CallControlsPanel.this.styleButton(CallControlsPanel.this.holdButton, DrawableResources.round_blue, DrawableResources.mce_custom_pause);
                        }
                        CallControlsPanel.this.holdButton.setContentDescription(CallControlsPanel.this.hostActivity.getResources().getText(StringResourceIds.application_universal_button_pause));
                        CallControlsPanel.this.holdButton.setEnabled(true);
                        CallControlsPanel.this.updateSpeakerVisibility();
                        CallControlsPanel.this.updateMicMuteForMediaType();
                        CallControlsPanel.this.updateHoldVisibility();
                        CallControlsPanel.this.screenShareMoreButton.setClickable(true);
                        restoreClickable = true;
                        break;
                    }
                    case SHARE_VIDEO: {
                        HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext()).setVoiceCallActive(true);
                        if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                            CallControlsPanel.this.holdButton.setBackgroundResource(DrawableResources.round_blue);
                            CallControlsPanel.this.holdButton.setImageResource(DrawableResources.ic_pause);
                            CallControlsPanel.this.holdButton.clearColorFilter();
                        }
                        else {
                            CallControlsPanel.this.styleButton(CallControlsPanel.this.holdButton, DrawableResources.round_blue, DrawableResources.mce_custom_pause);
                        }
                        CallControlsPanel.this.holdButton.setContentDescription(CallControlsPanel.this.hostActivity.getResources().getText(StringResourceIds.application_universal_button_pause));
                        CallControlsPanel.this.holdButton.setEnabled(true);
                        // The camera shows the stop look while the local preview is on screen,
                        // otherwise the start look.
                        CallControlsPanel.this.applyVideoMode(CallControlsPanel.this.isLocalVideoVisible() ? VideoMode.STOPPED : VideoMode.NORMAL);
                        CallControlsPanel.this.updateSpeakerVisibility();
                        CallControlsPanel.this.updateMicMuteForMediaType();
                        CallControlsPanel.this.updateHoldVisibility();
                        CallControlsPanel.this.screenShareMoreButton.setClickable(true);
                        // The local share button is looked up only when the local view exists, and
                        // then made clickable.
                        if (CallControlsPanel.this.fragment.videoPanel.localView != null) {
                            CallControlsPanel.this.localScreenShareButton = (ImageButton)CallControlsPanel.this.fragment.videoPanel.localView.findViewById(IdResources.local_screen_share_btn);
                            CallControlsPanel.this.localScreenShareButton.setClickable(true);
                        }
                        restoreClickable = true;
                        break;
                    }
                    case HELD: {
                        HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext()).setVoiceCallActive(true);
                        CallControlsPanel.this.applyVideoMode(VideoMode.DISABLED);
                        // Hold can be released only by the side that placed it: when this
                        // conference id matches the hold owner the button gets the resume look and
                        // stays enabled, otherwise it is greyed and not clickable.
                        final boolean equals = CallControlsPanel.this.service.getConferenceId().equals(CallControlsPanel.this.service.getActiveCall().getHoldOwnerId());
                        if (equals) {
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.holdButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_pause, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon, true, false);
                            CallControlsPanel.this.holdButton.setContentDescription(CallControlsPanel.this.hostActivity.getResources().getText(StringResourceIds.application_universal_button_resume));
                            CallControlsPanel.this.holdButton.setEnabled(true);
                        }
                        else {
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.holdButton, DrawableResources.round_disabled, DrawableResources.mce_custom_pause, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                            CallControlsPanel.this.holdButton.setClickable(false);
                        }
                        // Camera, annotate and the local share button are frozen while held; an
                        // active state later restores most of them through restoreClickable.
                        CallControlsPanel.this.cameraButton.setClickable(false);
                        CallControlsPanel.this.cameraMoreButton.setClickable(false);
                        CallControlsPanel.this.annotateButton.setClickable(false);
                        if (CallControlsPanel.this.fragment.videoPanel.localView != null) {
                            CallControlsPanel.this.localScreenShareButton = (ImageButton)CallControlsPanel.this.fragment.videoPanel.localView.findViewById(IdResources.local_screen_share_btn);
                            CallControlsPanel.this.localScreenShareButton.setClickable(false);
                        }
                        // Re-runs the screen-share UI for HELD so share and annotate are greyed
                        // and the overlay is locked.
                        CallControlsPanel.this.onScreenShareUiChanged(callState, CallControlsPanel.this.service.getRemoteVideoState());
                        CallControlsPanel.this.updateHoldVisibility();
                        break;
                    }
                    case PREVIEW_VIDEO: {
                        // Preview and disconnect reopen a hidden panel first.
                        CallControlsPanel.this.showPanelIfHidden();
                        HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext()).setVoiceCallActive(true);
                        // Hold gets its pause look only when the service can hold; otherwise it
                        // keeps the look it had.
                        if (CallControlsPanel.this.service != null && CallControlsPanel.this.service.canHold()) {
                            if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                                CallControlsPanel.this.holdButton.setBackgroundResource(DrawableResources.round_blue);
                                CallControlsPanel.this.holdButton.setImageResource(DrawableResources.ic_pause);
                                CallControlsPanel.this.holdButton.clearColorFilter();
                            }
                            else {
                                CallControlsPanel.this.styleButton(CallControlsPanel.this.holdButton, DrawableResources.round_blue, DrawableResources.mce_custom_pause);
                            }
                            CallControlsPanel.this.holdButton.setEnabled(true);
                            CallControlsPanel.this.holdButton.setContentDescription(CallControlsPanel.this.hostActivity.getResources().getText(StringResourceIds.application_universal_button_pause));
                        }
                        CallControlsPanel.this.applyVideoMode(VideoMode.NORMAL);
                        CallControlsPanel.this.screenShareMoreButton.setClickable(true);
                        restoreClickable = true;
                        break;
                    }
                    // Tear-down: annotation ends, voice call mode is released, the speaker returns
                    // to its active look, any share dialog is dismissed, the pending message is
                    // cleared and the end-call button gets its normal look.
                    case DISCONNECTED: {
                        CallControlsPanel.this.showPanelIfHidden();
                        CallControlsPanel.this.resetAnnotation();
                        HeadsetAudioRouter.getInstance(CallControlsPanel.this.getContext()).setVoiceCallActive(false);
                        if (CallControlsPanel.this.speakerButton != null) {
                            if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                                CallControlsPanel.this.speakerButton.setImageResource(DrawableResources.ic_loudspeaker);
                            }
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.speakerButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_loudspeaker, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon, true, false);
                        }
                        if (CallControlsPanel.this.shareDialog != null) {
                            CallControlsPanel.this.shareDialog.dismiss();
                            CallControlsPanel.this.shareDialog = null;
                        }
                        CallControlsPanel.this.pendingMessage = 0;
                        CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.stopButton, 0, DrawableResources.mce_custom_end, CommunicationFragmentImpl.theme.endBackground, CommunicationFragmentImpl.theme.endIcon, true, true);
                        break;
                    }
                    // While the user shares the screen the service's audio is turned off and the
                    // mic and speaker are re-evaluated; the camera follows the local preview as in
                    // SHARE_VIDEO. This state does not set restoreClickable.
                    case CONNECTED_SCREEN_SHARE: {
                        if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                            CallControlsPanel.this.holdButton.setBackgroundResource(DrawableResources.round_blue);
                            CallControlsPanel.this.holdButton.setImageResource(DrawableResources.ic_pause);
                            CallControlsPanel.this.holdButton.clearColorFilter();
                        }
                        else {
                            CallControlsPanel.this.styleButton(CallControlsPanel.this.holdButton, DrawableResources.round_blue, DrawableResources.mce_custom_pause);
                        }
                        CallControlsPanel.this.holdButton.setContentDescription(CallControlsPanel.this.hostActivity.getResources().getText(StringResourceIds.application_universal_button_pause));
                        CallControlsPanel.this.holdButton.setEnabled(true);
                        CallControlsPanel.this.applyVideoMode(CallControlsPanel.this.isLocalVideoVisible() ? VideoMode.STOPPED : VideoMode.NORMAL);
                        CallControlsPanel.this.service.setAudioEnabled(false);
                        CallControlsPanel.this.updateSpeakerVisibility();
                        CallControlsPanel.this.updateMicMuteForMediaType();
                        CallControlsPanel.this.updateHoldVisibility();
                        break;
                    }
                    default: {
                        Log.d(TAG, "No special handling for state = " + String.valueOf(callState));
                        break;
                    }
                }
                // Also unlocks the drawing overlay for the active states.
                if (restoreClickable) {
                    CallControlsPanel.this.cameraButton.setClickable(true);
                    CallControlsPanel.this.cameraMoreButton.setClickable(true);
                    CallControlsPanel.this.annotateButton.setClickable(true);
                    CallControlsPanel.this.speakerButton.setClickable(true);
                    CallControlsPanel.this.spotlightView.setLocked(false);
                }
                // Visibility is re-evaluated after the per-state changes, so a state that hid
                // every control collapses the panel.
                CallControlsPanel.this.updateControlVisibility();
                CallControlsPanel.this.service.getNotifier().notifyStateChanged(CallControlsPanel.this.service);
                // Annotation disabled by the service: greyed and unclickable whatever the state
                // set above.
                if (CallControlsPanel.this.service.isAnnotationDisabled()) {
                    if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                        CallControlsPanel.this.annotateButton.setImageResource(DrawableResources.ic_draw_inactive);
                        CallControlsPanel.this.annotateButton.setBackgroundResource(DrawableResources.round_blue_inactive);
                        CallControlsPanel.this.annotateButton.clearColorFilter();
                    }
                    else {
                        CallControlsPanel.this.styleButtonWithModes(CallControlsPanel.this.annotateButton, DrawableResources.round_disabled, DrawableResources.mce_custom_annotate, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                    }
                    CallControlsPanel.this.annotateButton.setClickable(false);
                }
                // Screen-share lock: the entry and its local copy are disabled and greyed after
                // the state handling.
                if (CallControlsPanel.this.service.isScreenShareLocked()) {
                    CallControlsPanel.this.screenShareMoreButton.setEnabled(false);
                    if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                        CallControlsPanel.this.screenShareMoreButton.setImageResource(DrawableResources.ic_screenshare_inactive);
                        CallControlsPanel.this.screenShareMoreButton.setBackgroundResource(DrawableResources.round_blue_inactive);
                        if (CallControlsPanel.this.localScreenShareButton != null) {
                            CallControlsPanel.this.localScreenShareButton.setImageResource(DrawableResources.ic_screenshare_inactive);
                            CallControlsPanel.this.localScreenShareButton.setBackgroundResource(DrawableResources.round_blue_inactive);
                        }
                    }
                    else {
                        CallControlsPanel.this.styleButtonWithModes(CallControlsPanel.this.screenShareMoreButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                        if (CallControlsPanel.this.localScreenShareButton != null) {
                            CallControlsPanel.this.styleButtonWithModes(CallControlsPanel.this.localScreenShareButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Updates the screen-share and annotate UI from a call state and a remote screen-share state,
     * on the UI thread. The overlay is sized to the local renderer while annotating and cleared
     * otherwise. The call state takes priority: CONNECTED_SCREEN_SHARE and HELD have fixed
     * handling, and only other states branch on the share state. It ends by re-placing the camera.
     */
    public void onScreenShareUiChanged(final CommunicationService.CallState callState, final CommunicationService.ScreenShareState screenShareState) {
        CallUiHelper.runOnUiThread(this.hostActivity, new Runnable() {
            @Override
            public void run() {
                if (CallControlsPanel.this.service != null) {
                    if (CallControlsPanel.this.service.isAnnotating()) {
                        final PointF localRendererSizeF = CallControlsPanel.this.service.getLocalRendererSizeF();
                        if (localRendererSizeF != null) {
                            CallControlsPanel.this.spotlightView.setContentSize(localRendererSizeF.x, localRendererSizeF.y);
                        }
                    }
                    else {
                        CallControlsPanel.this.spotlightView.clear();
                    }
                }
                if (CallControlsPanel.this.fragment.videoPanel.localView != null) {
                    CallControlsPanel.this.localScreenShareButton = (ImageButton)CallControlsPanel.this.fragment.videoPanel.localView.findViewById(IdResources.local_screen_share_btn);
                }
                // The user is sharing: the speaker hides and annotate is offered and usable,
                // whatever the remote share state.
                if (CommunicationService.CallState.CONNECTED_SCREEN_SHARE.equals(callState)) {
                    CallControlsPanel.this.setSpeakerVisibility(View.GONE);
                    CallControlsPanel.this.annotateButton.setVisibility(View.VISIBLE);
                    CallControlsPanel.this.annotateButton.setClickable(true);
                    CallControlsPanel.this.spotlightView.setLocked(false);
                }
                else if (CommunicationService.CallState.HELD.equals(callState)) {
                    CallControlsPanel.this.screenShareMoreButton.setClickable(false);
                    CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.screenShareMoreButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                    CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.annotateButton, DrawableResources.round_disabled, DrawableResources.mce_custom_annotate, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                    CallControlsPanel.this.spotlightView.setLocked(true);
                    if (CallControlsPanel.this.localScreenShareButton != null) {
                        CallControlsPanel.this.localScreenShareButton.setClickable(false);
                        CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.localScreenShareButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                    }
                    if (CommunicationService.ScreenShareState.ENABLED.equals(screenShareState) || CommunicationService.ScreenShareState.PAUSED.equals(screenShareState)) {
                        CallControlsPanel.this.annotateButton.setVisibility(View.VISIBLE);
                    }
                    else if (CommunicationService.ScreenShareState.DISABLED.equals(screenShareState)) {
                        CallControlsPanel.this.annotateButton.setVisibility(View.GONE);
                    }
                    CallControlsPanel.this.annotateButton.setClickable(false);
                }
                else {
                    // Any other call state follows the remote share state; this switch needs a
                    // non-null state.
                    switch (screenShareState) {
                        // PAUSED disables the share entry and the local share button and greys
                        // both.
                        case PAUSED: {
                            CallControlsPanel.this.screenShareMoreButton.setEnabled(false);
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.screenShareMoreButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                            if (CallControlsPanel.this.fragment.videoPanel.localView != null) {
                                CallControlsPanel.this.localScreenShareButton = (ImageButton)CallControlsPanel.this.fragment.videoPanel.localView.findViewById(IdResources.local_screen_share_btn);
                                CallControlsPanel.this.localScreenShareButton.setEnabled(false);
                                CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.localScreenShareButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon, true, false);
                            }
                            break;
                        }
                        // A remote request opens the consent dialog unless one is already pending
                        // or the call started as a screen share.
                        case REQUEST: {
                            if (CallControlsPanel.this.pendingMessage == 0 && !MediaType.SCREEN_SHARE.equals(CommunicationFragment.callOptions.initialMediaType)) {
                                CallControlsPanel.this.showShareScreenDialog(StringResourceIds.application_universal_message_start_screen_share);
                            }
                            break;
                        }
                        // While connecting, both share buttons are disabled and greyed, so taps on
                        // them are ignored.
                        case CONNECTING: {
                            CallControlsPanel.this.screenShareMoreButton.setEnabled(false);
                            if (CallControlsPanel.this.localScreenShareButton != null) {
                                CallControlsPanel.this.localScreenShareButton.setEnabled(false);
                            }
                            if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                                CallControlsPanel.this.screenShareMoreButton.setImageResource(DrawableResources.ic_screenshare_inactive);
                                CallControlsPanel.this.screenShareMoreButton.setBackgroundResource(DrawableResources.round_blue_inactive);
                                if (CallControlsPanel.this.localScreenShareButton != null) {
                                    CallControlsPanel.this.localScreenShareButton.setImageResource(DrawableResources.ic_screenshare_inactive);
                                    CallControlsPanel.this.localScreenShareButton.setBackgroundResource(DrawableResources.round_blue_inactive);
                                }
                                break;
                            }
                            CallControlsPanel.this.styleButtonWithModes(CallControlsPanel.this.screenShareMoreButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                            if (CallControlsPanel.this.localScreenShareButton != null) {
                                CallControlsPanel.this.styleButtonWithModes(CallControlsPanel.this.localScreenShareButton, DrawableResources.round_disabled, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                            }
                            break;
                        }
                        // No share: both buttons return to their enabled idle look, local
                        // annotation ends unless the service disabled annotation, and annotate
                        // leaves the more bar.
                        case DISABLED: {
                            if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                                CallControlsPanel.this.screenShareMoreButton.setBackgroundResource(DrawableResources.round_blue);
                                CallControlsPanel.this.screenShareMoreButton.setImageResource(DrawableResources.ic_screenshare);
                                CallControlsPanel.this.screenShareMoreButton.clearColorFilter();
                                if (CallControlsPanel.this.localScreenShareButton != null) {
                                    CallControlsPanel.this.localScreenShareButton.setBackgroundResource(DrawableResources.round_blue);
                                    CallControlsPanel.this.localScreenShareButton.setImageResource(DrawableResources.ic_screenshare);
                                    CallControlsPanel.this.localScreenShareButton.clearColorFilter();
                                }
                            }
                            else {
                                CallControlsPanel.this.styleButton(CallControlsPanel.this.screenShareMoreButton, DrawableResources.round_blue, DrawableResources.mce_custom_screen_share);
                                if (CallControlsPanel.this.localScreenShareButton != null) {
                                    CallControlsPanel.this.styleButton(CallControlsPanel.this.localScreenShareButton, DrawableResources.round_blue, DrawableResources.mce_custom_screen_share);
                                }
                            }
                            CallControlsPanel.this.screenShareMoreButton.setEnabled(true);
                            if (CallControlsPanel.this.localScreenShareButton != null) {
                                CallControlsPanel.this.localScreenShareButton.setEnabled(true);
                            }
                            if (CallControlsPanel.this.service != null && !CallControlsPanel.this.service.isAnnotationDisabled()) {
                                CallControlsPanel.this.resetAnnotation();
                            }
                            CallControlsPanel.this.annotateButton.setVisibility(View.GONE);
                            break;
                        }
                        // Share running: the entry shows the active look, annotate is offered, and
                        // the local share button is shown, enabled and clickable.
                        case ENABLED: {
                            CallControlsPanel.this.applyButtonStyle(CallControlsPanel.this.screenShareMoreButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_screen_share, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon, true, false);
                            CallControlsPanel.this.screenShareMoreButton.setEnabled(true);
                            CallControlsPanel.this.annotateButton.setVisibility(View.VISIBLE);
                            CallControlsPanel.this.annotateButton.setClickable(true);
                            if (CallControlsPanel.this.fragment.videoPanel.localView != null) {
                                CallControlsPanel.this.localScreenShareButton = (ImageButton)CallControlsPanel.this.fragment.videoPanel.localView.findViewById(IdResources.local_screen_share_btn);
                                CallControlsPanel.this.localScreenShareButton.setEnabled(true);
                                CallControlsPanel.this.localScreenShareButton.setVisibility(View.VISIBLE);
                                CallControlsPanel.this.localScreenShareButton.setClickable(true);
                            }
                            break;
                        }
                        default: {
                            Log.d(TAG, "No special handling for screen share state = " + String.valueOf(screenShareState));
                            break;
                        }
                    }
                }
                // Annotate or share visibility may have changed, which changes whether the camera
                // belongs in the main bar or the more bar.
                CallControlsPanel.this.updateCameraVisibility();
            }
        });
    }
    
    @Override
    public void onServiceAction(final CommunicationService.DrawPath drawPath) {
    }
    
    /**
     * Stores the service and syncs with it: resumes annotation the service reports as running,
     * marks the voice call active unless the call is DISCONNECTED, and replays the current state
     * unless either video is full screen.
     */
    public void onServiceBound(final CommunicationService service) {
        this.service = service;
        if (service.isAnnotating() && !service.isAnnotationDisabled() && service.canAnnotate()) {
            // false leaves the overlay's started-by-user flag as it was.
            this.startAnnotation(false);
        }
        boolean voiceCallActive = true;
        if (CommunicationService.CallState.DISCONNECTED == service.getCallState()) {
            voiceCallActive = false;
        }
        HeadsetAudioRouter.getInstance(this.getContext()).setVoiceCallActive(voiceCallActive);
        if (service.getRenderMode() != VideoLayout.ScreenMode.FULL_SCREEN && service.getRemoteRenderMode() != VideoLayout.ScreenMode.FULL_SCREEN) {
            this.onServiceStateChanged(service.getCallState());
        }
    }
    
    @Override
    public void onAnnotationEvent(final CallEventListener callEventListener, final CallViewListener callViewListener) {
    }
    
    @Override
    public void onFrameReceived(final CallEvent callEvent) {
    }
    
    /**
     * Registers a receiver for end-call, camera, screen-share and annotate taps; duplicates
     * collapse in the set.
     */
    public void addListener(final FloatingStateCallbacks floatingStateCallbacks) {
        this.listeners.add(floatingStateCallbacks);
    }
    
    @Override
    public void onVideoTrackAdded(final VideoTrack videoTrack) {
    }
    
    @Override
    public void onVisibilityChanged(final boolean b) {
    }
    
    /**
     * true greys the annotate button and makes it unclickable; false restores its idle look and
     * makes it clickable. Nothing happens without a service.
     */
    @Override
    public void onAnnotationModeChanged(final boolean b, final CallViewListener callViewListener) {
        if (this.service == null) {
            return;
        }
        CallUiHelper.runOnUiThread(this.hostActivity, new Runnable() {
            @Override
            public void run() {
                if (b) {
                    if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                        CallControlsPanel.this.annotateButton.setImageResource(DrawableResources.ic_draw_inactive);
                        CallControlsPanel.this.annotateButton.setBackgroundResource(DrawableResources.round_blue_inactive);
                        CallControlsPanel.this.annotateButton.clearColorFilter();
                    }
                    else {
                        CallControlsPanel.this.styleButtonWithModes(CallControlsPanel.this.annotateButton, DrawableResources.round_disabled, DrawableResources.mce_custom_annotate, CommunicationFragmentImpl.theme.disabledBackground, CommunicationFragmentImpl.theme.disabledIcon);
                    }
                    CallControlsPanel.this.annotateButton.setClickable(false);
                }
                else {
                    if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                        CallControlsPanel.this.annotateButton.setImageResource(DrawableResources.ic_draw);
                        CallControlsPanel.this.annotateButton.setBackgroundResource(DrawableResources.round_blue);
                        CallControlsPanel.this.annotateButton.clearColorFilter();
                    }
                    else {
                        CallControlsPanel.this.styleButton(CallControlsPanel.this.annotateButton, DrawableResources.round_blue, DrawableResources.mce_custom_annotate);
                        CallControlsPanel.this.annotateButton.setBackgroundResource(DrawableResources.round_blue);
                    }
                    CallControlsPanel.this.annotateButton.setClickable(true);
                }
            }
        });
    }
    
    /**
     * Slides the panel in (b true) or out (b false); b2 false makes the change instant. When the
     * call options restrict controls and a bound service disallows them, nothing happens. Opening
     * an already VISIBLE panel or closing a GONE one returns at once.
     */
    protected void animatePanel(final boolean b, final boolean b2) {
        if (!CommunicationFragment.callOptions.restrictControls || this.service == null || this.service.areControlsAllowed()) {
            if (!b) {
                if (this.rootPanel.getVisibility() == View.GONE) {
                    return;
                }
                // Closing shrinks the width from its current value to 0 while fading alpha to 0;
                // on end the root goes GONE and the more bar closes. The width stays 0 until
                // animatePanelOpen grows it and restores wrap-content.
                final ValueAnimator ofInt = ValueAnimator.ofInt(this.rootPanel.getWidth(), 0);
                ofInt.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        super.onAnimationEnd(animator);
                        CallControlsPanel.this.updatePanelVisibility(false);
                        CallControlsPanel.this.transitionIdle = true;
                    }
                    
                    @Override
                    public void onAnimationStart(final Animator animator) {
                        // With no visible control left, the spacer is hidden as the collapse
                        // begins.
                        if (!CallControlsPanel.this.isAnyControlVisible()) {
                            CallControlsPanel.this.spacerFrame.setVisibility(View.GONE);
                        }
                        super.onAnimationStart(animator);
                        CallControlsPanel.this.transitionIdle = false;
                    }
                });
                ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)CallControlsPanel.this.rootPanel.getLayoutParams();
                        layoutParams.width = (Integer)valueAnimator.getAnimatedValue();
                        CallControlsPanel.this.rootPanel.setLayoutParams(layoutParams);
                    }
                });
                final ObjectAnimator duration = ObjectAnimator.ofFloat(this.rootPanel, "alpha", new float[] { 0.0f });
                final AnimatorSet set2 = new AnimatorSet();
                if (!b2) {
                    set2.setDuration(0L);
                }
                // The animator set is started from the UI thread.
                CallUiHelper.runOnUiThread(this.hostActivity, new Runnable() {
                    @Override
                    public void run() {
                        set2.play(ofInt).with(duration);
                        set2.start();
                    }
                });
            }
            else {
                if (this.rootPanel.getVisibility() == View.VISIBLE) {
                    return;
                }
                this.animatePanelOpen(b2);
            }
        }
    }
    
    @Override
    public void onPause() {
    }
    
    @Override
    public void onPeerRemoved(final MediaState mediaState, final IncomingRequest incomingRequest) {
    }
    
    @Override
    public void onRequestRejected(final IncomingRequest incomingRequest) {
    }
    
    @Override
    public void onVideoTrackRemoved(final VideoTrack videoTrack) {
    }
    
    /**
     * Stores the speaker state, asks for the speaker frame to be shown (still subject to the
     * checks in setSpeakerVisibility) and repaints the button.
     */
    @Override
    public void onLoudspeakerChanged(final boolean speakerOn) {
        this.speakerOn = speakerOn;
        this.setSpeakerVisibility(View.VISIBLE);
        CallUiHelper.updateSpeakerButton(this.speakerButton, speakerOn, this.overlayActive);
    }
    
    /**
     * Forgets the share dialog without dismissing it and clears the pending message, so the next
     * REQUEST can open a new dialog.
     */
    protected void resetState() {
        this.pendingMessage = 0;
        this.shareDialog = null;
    }
    
    /**
     * A stopped video track removes the screen-share entry and re-places the camera, which may
     * return it to the main bar.
     */
    @Override
    public void onVideoTrackStopped(final VideoTrack videoTrack) {
        CallUiHelper.runOnUiThread(this.hostActivity, new Runnable() {
            @Override
            public void run() {
                CallControlsPanel.this.screenShareMoreButton.setVisibility(View.GONE);
                CallControlsPanel.this.updateCameraVisibility();
            }
        });
    }
    
    /**
     * Stores the mute state, asks for the mic to be shown and repaints it; setMicMuteVisibility
     * may still keep it hidden.
     */
    @Override
    public void onMuteChanged(final boolean micMuted) {
        this.micMuted = micMuted;
        this.setMicMuteVisibility(View.VISIBLE);
        CallUiHelper.updateMicButton(this.microphoneMuteButton, micMuted, this.overlayActive);
    }
    
    @Override
    public void onDetach() {
    }
    
    /**
     * Both overlay setters write the same flag and repaint the speaker and mic buttons, so
     * whichever runs last decides the look.
     */
    @Override
    public void setOverlayActive(final boolean overlayActive) {
        this.overlayActive = overlayActive;
        this.updateOverlay();
    }
    
    @Override
    public void setOverlayLocked(final boolean overlayActive) {
        this.overlayActive = overlayActive;
        this.updateOverlay();
    }
    
    /**
     * True when no panel width animation is running.
     */
    protected boolean isTransitionIdle() {
        return this.transitionIdle;
    }
    
    /**
     * Repaints annotate idle or active to match the service; it leaves the button alone without a
     * service or when annotation is disabled, so the greyed look stays.
     */
    protected void refreshAnnotateButton() {
        if (this.service == null || this.service.isAnnotationDisabled()) {
            return;
        }
        if (!this.service.isAnnotating()) {
            if (CommunicationFragmentImpl.theme.useDefaultIcons) {
                this.annotateButton.setBackgroundResource(DrawableResources.round_blue);
                this.annotateButton.setImageResource(DrawableResources.ic_draw);
                this.annotateButton.clearColorFilter();
            }
            else {
                this.styleButton(this.annotateButton, DrawableResources.round_blue, DrawableResources.mce_custom_annotate);
            }
        }
        else {
            this.applyButtonStyle(this.annotateButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_annotate, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon, true, false);
        }
    }
    
    /**
     * Shows the root only when the panel is detached, was visible before, b is true and some
     * control is visible; any other mix hides it and closes the more bar. Example: attachViews
     * passes false, so the root goes GONE.
     */
    protected void updatePanelVisibility(final boolean b) {
        if (this.panelAttached || !this.rootWasVisible || !b || !this.isAnyControlVisible()) {
            // moreBar is null until setPanelEnabled(true) has found it.
            if (this.moreBar != null) {
                this.showMoreBar(false);
            }
            this.rootPanel.setVisibility(View.GONE);
        }
        else {
            this.rootPanel.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Offers the screen-share entry when the call options allow sharing and re-places the camera,
     * which can move it into the more bar.
     */
    @Override
    public void onScreenShareAvailable() {
        if (CommunicationFragment.callOptions.screenShareEnabled) {
            CallUiHelper.runOnUiThread(this.hostActivity, new Runnable() {
                @Override
                public void run() {
                    CallControlsPanel.this.screenShareMoreButton.setVisibility(View.VISIBLE);
                    CallControlsPanel.this.updateCameraVisibility();
                }
            });
        }
    }
    
    /**
     * Starts local annotation: shows the overlay, switches the service's audio mode on, paints
     * annotate active, binds the overlay to the service and enables drawing. b marks the start as
     * the user's and is written only when true. Nothing happens without a service.
     */
    protected void startAnnotation(final boolean b) {
        if (this.service == null) {
            return;
        }
        if (b) {
            this.spotlightView.setStartedByUser(b);
        }
        this.spotlightView.setVisibility(View.VISIBLE);
        this.service.setAudioMode(true);
        this.applyButtonStyle(this.annotateButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_annotate, CommunicationFragmentImpl.theme.activeBackground, CommunicationFragmentImpl.theme.activeIcon, true, false);
        this.annotateButton.setClickable(true);
        this.spotlightView.bindService(this.service);
        this.spotlightView.setDrawingEnabled(true);
    }
    
    @Override
    public Context getContext() {
        return null;
    }
    
    @Override
    public void onDismiss() {
    }
    
    /**
     * Always animated; b chooses open or close.
     */
    protected void animatePanelIn(final boolean b) {
        this.animatePanel(b, true);
    }
    
    /**
     * Shows both screen-share buttons when the call options allow sharing and a bound service does
     * not disable it, hides both otherwise, then re-places the camera.
     */
    @Override
    public void refreshScreenShareButton() {
        int visibility;
        if (CommunicationFragment.callOptions.screenShareEnabled && this.service != null && !this.service.isScreenShareDisabled()) {
            visibility = View.VISIBLE;
            this.screenShareMoreButton.setVisibility(visibility);
            if (this.localScreenShareButton != null) {
                this.localScreenShareButton.setVisibility(visibility);
            }
        }
        else {
            visibility = View.GONE;
            this.screenShareMoreButton.setVisibility(visibility);
            if (this.localScreenShareButton != null) {
                this.localScreenShareButton.setVisibility(visibility);
            }
        }
        this.updateCameraVisibility();
    }
    
    @Override
    public void onHide() {
    }
    
    @Override
    public void onLayout() {
    }
    
    @Override
    public void onStart() {
    }
    
    @Override
    public void onStop() {
    }
    
    @Override
    public void onRestart() {
    }
    
    @Override
    public void onDestroy() {
    }
    
    /**
     * Restores the router's mute state and drops the service; taps and setters that check the
     * service then do nothing.
     */
    public void onServiceDisconnected() {
        Log.d(TAG, "MUTE: call clearMicMute from onServiceDisconnected");
        HeadsetAudioRouter.getInstance(this.getContext()).restoreMute();
        this.service = null;
    }
    
    /**
     * Returns the end-call button to its normal look, as after a tap is released.
     */
    protected void resetStopButton() {
        this.applyButtonStyle(this.stopButton, 0, DrawableResources.mce_custom_end, CommunicationFragmentImpl.theme.endBackground, CommunicationFragmentImpl.theme.endIcon, true, true);
    }
    
    @Override
    public void onCleared() {
    }
    
    /**
     * Records whether the root is VISIBLE, for a later updatePanelVisibility(true).
     */
    protected void captureVisibility() {
        this.rootWasVisible = (this.rootPanel.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Paints the panel in the theme colour and gives the more bar a layered background whose bar
     * and pointer layers take the same colour; the bottom and top variants differ only in drawable
     * and layer ids. The casts expect those layers to be a GradientDrawable and a VectorDrawable.
     */
    protected void applyPanelBackground() {
        CallUiHelper.setBackgroundColor(this.panelBackground, CommunicationFragmentImpl.theme.panelColor);
        if (CommunicationFragmentImpl.theme.isBottomAligned()) {
            this.moreBarBackground.setBackgroundResource(DrawableResources.top_panel_more_bottom_bg);
            final LayerDrawable layerDrawable = (LayerDrawable)this.moreBarBackground.getBackground();
            CallUiHelper.setFillColor((GradientDrawable)layerDrawable.findDrawableByLayerId(IdResources.top_panel_more_bar_bottom_bg), CommunicationFragmentImpl.theme.panelColor);
            CallUiHelper.setTintColor((VectorDrawable)layerDrawable.findDrawableByLayerId(IdResources.top_panel_more_ptr_bottom_bg), CommunicationFragmentImpl.theme.panelColor);
        }
        else {
            this.moreBarBackground.setBackgroundResource(DrawableResources.top_panel_more_top_bg);
            final LayerDrawable layerDrawable2 = (LayerDrawable)this.moreBarBackground.getBackground();
            CallUiHelper.setFillColor((GradientDrawable)layerDrawable2.findDrawableByLayerId(IdResources.top_panel_more_bar_top_bg), CommunicationFragmentImpl.theme.panelColor);
            CallUiHelper.setTintColor((VectorDrawable)layerDrawable2.findDrawableByLayerId(IdResources.top_panel_more_ptr_top_bg), CommunicationFragmentImpl.theme.panelColor);
        }
    }
    
    /**
     * Second setup phase: lays out, styles and wires the views found by attachViews.
     */
    protected void resetPanel() {
        this.setPanelEnabled(false);
    }
    
    @Override
    public void onSwitchChanged() {
    }
    
    /**
     * A headset hides the speaker and turns the service's audio off, then re-evaluates visibility,
     * which can collapse the panel if nothing else is shown.
     */
    @Override
    public void onHeadsetConnected() {
        this.setSpeakerVisibility(View.GONE);
        if (this.service != null) {
            this.service.setAudioEnabled(false);
        }
        this.updateControlVisibility();
    }
    
    @Override
    public void onLayoutChanged() {
    }
    
    @Override
    public void onFocusChanged() {
    }
    
    @Override
    public void onControlsReleased() {
    }
    
    static {
        localizer = LocaleManager.getInstance();
    }
    
    /**
     * Camera looks applied by applyVideoMode: NORMAL is the start look, DISABLED the greyed look,
     * STOPPED the active stop look.
     */
    private enum VideoMode
    {
        NORMAL, 
        DISABLED, 
        STOPPED;
    }
}
