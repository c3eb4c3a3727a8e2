/*
 * Drives the local camera preview of a video call through four layouts (full screen, a floating
 * normal window, a small window and a minimal, detached or zero-sized state), plus a "full mode"
 * start-camera screen shown while the call is not yet established. Every layout change writes the
 * inherited screenMode and windowSize and then calls onInit, which mirrors both into the service.
 * Two save/restore flows share the view. saveStateAndHide and restoreWindowState handle the
 * remote-active state through the saved fields, and setPreviewMode handles the preview state
 * through the pending fields. updateLayoutState is the single place that commits the remote,
 * preview and hold flags, locks or unlocks orientation and swaps overlays. bind and initRenderer
 * supply the remote views and the service that most methods then use without a null check.
 */
package oracle.live.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

import app.live.call.Call2;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.live.view.LiveFragment;
import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;

/**
 * Local video preview view for the video call screen.
 */
class LocalVideoView extends BaseVideoView {

    /**
     * Tag for the debug log written when a null track arrives.
     */
    private static final String TAG = LocalVideoView.class.getCanonicalName();

    /**
     * One shared resolver supplies every user-visible label set by this view.
     */
    private static final Localisation stringResolver = Localisation.getInstance();

    /**
     * Shown in the remote layout when not on hold, and hidden in the preview-only layout.
     */
    protected ImageView avatarView;

    protected TextView statusText;

    /**
     * Visible only while the hold flag passed to updateLayoutState is true; otherwise INVISIBLE,
     * so it still takes space.
     */
    protected View placeholderView;

    /**
     * Layout snapshot taken by saveStateAndHide and brought back by restoreWindowState while
     * isPendingRestore is set.
     */
    private ScreenMode savedScreenMode;

    private WindowSize savedWindowMode;

    /**
     * Holds the host's container visibility at save time, not a rotation; restore compares it with
     * the live value and passes "== 0" (View.VISIBLE is 0) as the show flag.
     */
    private int savedRotation;

    private int savedContainerVisibility;

    /**
     * Visibility of the first flip-camera button just before toggleSideButtons hid it, put back
     * when both modes end.
     */
    private int savedLeftPrimaryVisibility;

    private int savedLeftSecondaryVisibility;

    /**
     * Layout snapshot taken by setPreviewMode(true), consumed by setPreviewMode(false) or
     * restoreWindowState while isPendingLocalRestore is set.
     */
    private ScreenMode pendingScreenMode;

    private WindowSize pendingWindowMode;

    /**
     * Like savedRotation, this is a container visibility value, and 0 means visible.
     */
    private int pendingRotation;

    private int pendingContainerVisibility;

    /**
     * Parent of remoteView recorded by detachFromParents; reattachVideoViews adds the view back
     * here, and a null leaves it detached.
     */
    private ViewGroup originalRemoteParent;

    private ViewGroup originalScreenShareParent;

    /**
     * Touch listener on the whole view; dragging is turned on only in the floating layouts.
     */
    protected DraggableTouchListener gestureHandler;

    /**
     * True while the start-camera screen is up. showCallScreen sets it and exitCallMode clears it,
     * each mirroring it into service.setMuted, and initRenderer reads it back from
     * service.isMuted. While it is true, the hideControls, applyScreenMode and updateHeader
     * overrides skip the base behaviour.
     */
    protected boolean isFullMode;

    protected ScreenShareVideoView screenShareView;

    /**
     * Container hidden while remote or preview mode owns the screen; its visibility is saved and
     * restored with the rest of the layout.
     */
    protected ViewGroup previewContainer;

    protected RemoteVideoView remoteView;

    /**
     * toggleButton is moved between this group and bigWindowButtons by updateWindowLayout,
     * according to the window size.
     */
    protected ViewGroup smallWindowButtons;

    protected ViewGroup bigWindowButtons;

    protected ImageButton toggleButton;

    /**
     * Hidden while remote or preview mode is active; its visibility from before that is kept in
     * savedSecondaryButtonVisibility.
     */
    protected ImageButton secondaryButton;

    /**
     * Start-camera panel of full mode; hidden at start and while the service recovers.
     */
    protected ViewGroup connectingContainer;

    /**
     * Shown in place of the start-camera panel while the service is recovering.
     */
    protected ViewGroup noticeContainer;

    protected TextView titleText;

    protected ViewGroup messageContainer;

    protected TextView messageText;

    protected Button primaryButton;

    protected Button retryButton;

    protected Button cancelButton;

    protected Button closeButton;

    /**
     * In full mode, cancels a call that is still connecting, through onConnectClicked.
     */
    protected ImageButton connectButton;

    protected TextView subtitleText;

    /**
     * Brought to the front whenever the caller name is shown over a remote or preview layout.
     */
    protected View bottomBar;

    protected View portraitControls;

    protected View landscapeControls;

    protected ImageView overlayIcon;

    /**
     * Calls onCameraButtonClicked; its content description changes between the preview-only and
     * remote layouts.
     */
    protected ImageButton cameraToggleButton;

    /**
     * The three mode flags are committed only at the end of updateLayoutState, so inside it they
     * still hold the previous values used to detect transitions.
     */
    private boolean isRemoteActive = false;

    private boolean isPreviewActive = false;

    private boolean isHeld = false;

    /**
     * Set by saveStateAndHide; cleared by restoreWindowState once a remote mode ends, and by
     * resetCallState.
     */
    private boolean isPendingRestore = false;

    /**
     * Starts VISIBLE, so restoring before anything was hidden shows the button.
     */
    private int savedSecondaryButtonVisibility = View.VISIBLE;

    private boolean isPendingLocalRestore = false;

    /**
     * Set just before the first updateLayoutState in initViews; resetCallState skips the layout
     * work until then.
     */
    private boolean isInitialized = false;

    public LocalVideoView(Context context, AttributeSet attrs) {
        // initViews ends with updateLayoutState(false, false, false). All flags start false, so no
        // transition is found and setScreenOrientation, which needs the host from bind, is not
        // reached here.
        super(context, attrs);
        initViews();
    }

    private void refreshStatusMessages() {
        // Acts only in full mode. If both texts are non-null, the status text wins, because it
        // runs second and hides the subtitle. If both are null, nothing changes.
        if (!isFullMode) {
            return;
        }
        CharSequence capText = service.getDisplayText();
        if (capText != null) {
            messageContainer.setVisibility(View.GONE);
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(capText);
            ChatUtils.tintText(subtitleText, CommunicationFragmentImpl.layoutConfig.maxHeight);
        }
        CharSequence statusMsg = service.getStatusText();
        if (statusMsg != null) {
            subtitleText.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
            messageText.setText(statusMsg);
        }
    }

    private void hideOverlays() {
        // Hides all three full-mode overlays: start-camera panel, cancel button and recovery
        // notice.
        connectingContainer.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        noticeContainer.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the title of full mode. A null title keeps the text it has.
     */
    protected void updateTitle(boolean show, CharSequence title) {
        if (title != null) {
            titleText.setText(title);
        }
        titleText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A subtitle goes to subtitleText and any other message to the message container, each hiding
     * the other. A null message hides both.
     */
    protected void updateStatusMessage(CharSequence message, boolean asSubtitle) {
        if (message == null) {
            subtitleText.setVisibility(View.GONE);
            messageContainer.setVisibility(View.GONE);
        } else if (asSubtitle) {
            messageContainer.setVisibility(View.GONE);
            subtitleText.setText(message);
            subtitleText.setVisibility(View.VISIBLE);
            ChatUtils.tintText(subtitleText, CommunicationFragmentImpl.layoutConfig.maxHeight);
        } else {
            subtitleText.setVisibility(View.GONE);
            messageText.setText(message);
            messageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In full mode: while the call connects, or its session is not established, the start-camera
     * screen and the cancel button show, or the notice alone while the service recovers. Once the
     * call runs, neither shows.
     */
    protected void updateConnectingState() {
        // The call counts as connecting while its state is CONNECTING or DISCONNECTED, or while
        // the connection type is anything but ESTABLISHED. For example, a call whose state has
        // moved on but whose connection type is not yet ESTABLISHED still shows the start-camera
        // panel. Recovering matters only when connecting: connecting and recovering shows the
        // notice alone, connecting without recovering shows the panel and button, and otherwise
        // all three hide.
        boolean connecting = service.getCallState() == CommunicationService.CallState3.CONNECTING
            || service.getCallState() == CommunicationService.CallState3.DISCONNECTED
            || service.getConnectionType() != Call2.CallState2.ESTABLISHED;
        boolean recovering = connecting && service.isRecovering();
        connectingContainer.setVisibility(connecting && !recovering ? View.VISIBLE : View.GONE);
        connectButton.setVisibility(connecting && !recovering ? View.VISIBLE : View.GONE);
        noticeContainer.setVisibility(recovering ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the caller's name in the footer's status text.
     */
    protected void updateFooter() {
        // The service arrives only with initRenderer, so this can run earlier without effect.
        if (service != null) {
            statusText.setText(service.getFormattedCallerName());
        }
    }

    /**
     * Full screen at once, without the animation of applyFullScreen and whether or not the view is
     * visible.
     */
    protected void layoutFullScreen() {
        // Position 0,0 and MATCH_PARENT make the view fill its parent whatever its floating size
        // was.
        enlarge();
        setX(0);
        setY(0);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Full screen keeps the surface out of the media-overlay layer; the floating layouts set
        // that layer so their small surface draws above other video surfaces.
        renderer.setZOrderMediaOverlay(false);
        setScaling(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        screenMode = ScreenMode.FULL_SCREEN;
        windowSize = WindowSize.BIG_WINDOW;
        // onInit runs after both fields are assigned, so the service sees the new full-screen
        // pair.
        onInit();
        // A full-screen view must not be dragged.
        gestureHandler.setDraggable(false);
    }

    /**
     * The floating window of normal screen at once, without the animation of showNormalScreen. The
     * service's stored position wins over the computed one, as there.
     */
    protected void layoutNormalScreen() {
        // The size comes from the capture aspect ratio. A non-null point from the service then
        // replaces the computed position, and animateTo(false) places the window without
        // animation.
        shrink();
        Point size = getFloatingSize(rotation == Configuration.ORIENTATION_PORTRAIT);
        Point pos = resolveSize(computePosition(VideoCallFragment.defaultPosition, size));
        animateTo(false, size, pos);
        renderer.setZOrderMediaOverlay(true);
        setScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        screenMode = ScreenMode.NORMAL_SCREEN;
        windowSize = WindowSize.BIG_WINDOW;
        onInit();
        gestureHandler.setDraggable(true);
        updateWindowLayout();
        // The base applyScreenMode runs only outside full mode, because of the override below.
        applyScreenMode();
    }

    /**
     * Completes layoutFullScreen in compact layout: the header, the footer and the full-screen
     * panels.
     */
    protected void applyFullScreenLayout() {
        // Header, footer and screen-mode panels each follow their own full-mode checks.
        updateHeader();
        updateFooter();
        applyScreenMode();
    }

    /**
     * Leaves the full mode that showCallScreen entered, once the call runs: the call controls come
     * back in place of the start-camera screen, the service's full-mode flag is cleared, and the
     * remote and screen-share views go back into the parent container.
     */
    protected void exitCallMode() {
        // Returns at once when not in full mode, so repeated calls are harmless.
        if (!isFullMode) {
            return;
        }
        isFullMode = false;
        // Clears the service's copy of the flag, so a later initRenderer does not bring full mode
        // back.
        service.setMuted(false);
        hideOverlays();
        titleText.setVisibility(View.GONE);
        subtitleText.setVisibility(View.GONE);
        messageContainer.setVisibility(View.GONE);
        fullModeHeader.setVisibility(View.GONE);
        speakerButton.setVisibility(View.VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
        timerLabel.setVisibility(View.VISIBLE);
        badgeIcon.setVisibility(View.VISIBLE);
        topContainer.setVisibility(View.VISIBLE);
        // showCallScreen removed both video views. They are added back only when parentless, since
        // addView throws IllegalStateException for a child that already has a parent.
        if (remoteView.getParent() == null) {
            parentContainer.addView(remoteView);
        }
        if (screenShareView.getParent() == null) {
            parentContainer.addView(screenShareView);
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates; for example, 100 dp at density
     * 2.0 gives 200 px.
     */
    private int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * When locked, maps the display's current rotation to the matching fixed orientation, so the
     * screen stops rotating while remote or preview mode is on. ROTATION_270 and any other value
     * fall to reverse landscape. When unlocked, UNSPECIFIED lets the system choose again.
     */
    private void setScreenOrientation(boolean locked) {
        int orient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (locked) {
            switch (viewHolder.getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    viewHolder.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    viewHolder.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    viewHolder.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                default:
                    viewHolder.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        } else {
            viewHolder.getActivity().setRequestedOrientation(orient);
        }
    }

    /**
     * With neither mode active, puts back the two flip-camera buttons' saved visibilities.
     * Otherwise it records their current visibilities and hides both.
     */
    private void toggleSideButtons() {
        ImageButton leftPrimary = (ImageButton) findViewById(IdResources.flip_camera);
        ImageButton leftSecondary = (ImageButton) findViewById(IdResources.inline_flip_camera);
        if (!isRemoteActive && !isPreviewActive) {
            leftPrimary.setVisibility(savedLeftPrimaryVisibility);
            leftSecondary.setVisibility(savedLeftSecondaryVisibility);
        } else {
            savedLeftPrimaryVisibility = leftPrimary.getVisibility();
            savedLeftSecondaryVisibility = leftSecondary.getVisibility();
            leftPrimary.setVisibility(View.GONE);
            leftSecondary.setVisibility(View.GONE);
        }
    }

    /**
     * Works like toggleSideButtons, except that the speaker button is disabled rather than hidden.
     * The tint then follows its enabled state.
     */
    private void updateControlButtons() {
        if (!isRemoteActive && !isPreviewActive) {
            speakerButton.setVisibility(View.VISIBLE);
            speakerButton.setEnabled(true);
            secondaryButton.setVisibility(savedSecondaryButtonVisibility);
        } else {
            savedSecondaryButtonVisibility = secondaryButton.getVisibility();
            speakerButton.setEnabled(false);
            secondaryButton.setVisibility(View.GONE);
        }
        if (speakerButton.isEnabled()) {
            ChatUtils.applyImageTint(speakerButton, CommunicationFragmentImpl.layoutConfig.buttonSpacing, true);
        } else {
            ChatUtils.applyImageTint(speakerButton, CommunicationFragmentImpl.layoutConfig.dialogHeight, true);
        }
    }

    private void initViews() {
        // Binds each field to its id in the inflated layout; the field names and the ids do not
        // always agree, so the id is what decides.
        inflate(getContext(), R.layout.local_video_view, this);
        remoteContainer = (ViewGroup) findViewById(IdResources.local_content_container);
        rightContainer = (ViewGroup) findViewById(IdResources.local_video_container);
        renderer = (MceSurfaceViewRenderer) findViewById(IdResources.local_video);
        renderer.setVideoView(this);
        placeholderImage = (ImageView) findViewById(IdResources.local_frozen_pause_video_icon);
        badgeContainer = (ViewGroup) findViewById(IdResources.local_reconnecting_view);
        badgeIcon = (ImageView) findViewById(IdResources.local_reconnecting_icon);
        badgeLabel = (TextView) findViewById(IdResources.local_reconnecting_txt);
        micIcon = (ImageView) findViewById(IdResources.local_top_bar_call_type);
        secondaryButton = (ImageButton) findViewById(IdResources.local_microphone_mute_btn);
        smallWindowButtons = (ViewGroup) findViewById(IdResources.local_normal_inline_remote_container);
        bigWindowButtons = (ViewGroup) findViewById(IdResources.local_inline_bottom_bar);
        speakerButton = (ImageButton) findViewById(IdResources.local_full_screen_btn);
        // Acts only in full screen, where it switches to the floating normal window.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenMode == ScreenMode.FULL_SCREEN) {
                    showNormalScreen();
                }
            }
        });
        muteButton = (ImageButton) findViewById(IdResources.local_inline_full_screen_btn);
        // The reverse of speakerButton: from the normal window it goes to full screen.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenMode == ScreenMode.NORMAL_SCREEN) {
                    showFullScreen();
                }
            }
        });
        toggleButton = (ImageButton) findViewById(IdResources.local_camera_btn);
        // Both flip buttons switch between the front and back cameras.
        View.OnClickListener flip = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.switchCamera();
            }
        };
        findViewById(IdResources.flip_camera).setOnClickListener(flip);
        findViewById(IdResources.inline_flip_camera).setOnClickListener(flip);
        endCallButton = (ImageButton) findViewById(IdResources.local_inline_minimal_screen_btn);
        // Minimizes the view, which detaches it or shrinks it to zero size.
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minimize();
            }
        });
        timerLabel = (TextView) findViewById(IdResources.local_duration);
        nameLabel = (TextView) findViewById(IdResources.local_inline_duration);
        TextView nameHint = (TextView) findViewById(IdResources.local_inline_label_record);
        topContainer = (ViewGroup) findViewById(IdResources.local_top_bar);
        overlayContainer = (ViewGroup) findViewById(IdResources.local_inline_top_bar);
        // Both record labels get the same string.
        nameHint.setText(stringResolver.getString(StringResourceIds.application_universal_label_record));
        callButtonIcon = (ImageView) findViewById(IdResources.local_inline_top_bar_call_type);
        ((TextView) findViewById(IdResources.local_inline_record_status)).setText(stringResolver.getString(StringResourceIds.application_universal_label_record));
        connectingContainer = (ViewGroup) findViewById(IdResources.local_preview_bar);
        noticeContainer = (ViewGroup) findViewById(IdResources.loading_notice_container);
        // Every full-mode element starts hidden; showCallScreen or updateConnectingState shows
        // them.
        connectingContainer.setVisibility(View.GONE);
        noticeContainer.setVisibility(View.GONE);
        titleText = (TextView) findViewById(IdResources.local_meeting_message);
        titleText.setVisibility(View.GONE);
        messageContainer = (ViewGroup) findViewById(IdResources.preview_message_container);
        messageContainer.setVisibility(View.GONE);
        messageText = (TextView) findViewById(IdResources.preview_message);
        primaryButton = (Button) findViewById(IdResources.start_in_video_btn);
        // From the start-camera screen the service readies the camera track and starts the call.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.updateLocalVideo(true);
            }
        });
        retryButton = (Button) findViewById(IdResources.preview_cancel_btn);
        cancelButton = (Button) findViewById(IdResources.start_in_audio_btn);
        closeButton = (Button) findViewById(IdResources.btn_close);
        connectButton = (ImageButton) findViewById(IdResources.local_quit_btn);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });
        connectButton.setVisibility(View.GONE);
        fullScreenContainer = (ViewGroup) findViewById(IdResources.local_full_container);
        normalContainer = (ViewGroup) findViewById(IdResources.local_inline_container);
        normalContainer.setVisibility(View.GONE);
        fullModeHeader = (ViewGroup) findViewById(IdResources.local_in_app_call_preview_bar);
        previewContainer = (ViewGroup) findViewById(IdResources.local_full_inline_remote_container);
        controlsContainer = (ViewGroup) findViewById(IdResources.local_bottom_bar);
        controlsContainer.setVisibility(View.GONE);
        subtitleText = (TextView) findViewById(IdResources.greeting_message);
        subtitleText.setVisibility(View.GONE);
        snapshotView = (ImageView) findViewById(IdResources.local_video_snapshot);
        secondaryIcon = (ImageView) findViewById(IdResources.local_frozen_tapped_video_overlay);
        hintLabel = (TextView) findViewById(IdResources.meeting_message);
        hintLabel.setText(stringResolver.getString(StringResourceIds.application_diagnostic_label_video_preview));
        bottomBar = findViewById(IdResources.local_frozen_video_overlay);
        portraitControls = findViewById(IdResources.local_inline_remote_container);
        landscapeControls = findViewById(IdResources.local_frozen_paused_video_overlay);
        cameraToggleButton = (ImageButton) findViewById(IdResources.local_unfreeze_video_icon);
        avatarView = (ImageView) findViewById(IdResources.local_frozen_video_icon);
        overlayIcon = (ImageView) findViewById(IdResources.local_pause_video_icon);
        // INVISIBLE rather than GONE, so it keeps its place in the layout until updateLayoutState
        // decides.
        overlayIcon.setVisibility(View.INVISIBLE);
        cameraToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraButtonClicked();
            }
        });
        placeholderView = findViewById(IdResources.local_pause_video_view);
        placeholderView.setVisibility(View.INVISIBLE);
        statusText = (TextView) findViewById(IdResources.local_callee_name);
        statusText.setVisibility(View.GONE);
        // The listener is attached to the view itself, so a drag anywhere on the preview moves it
        // while dragging is enabled.
        gestureHandler = new DraggableTouchListener(this);
        setOnTouchListener(gestureHandler);
        isInitialized = true;
        // Commits the all-off state, which hides name, bottom bar and avatar and enables the
        // speaker button.
        updateLayoutState(false, false, false);
    }

    private void detachFromParents() {
        // Records each parent before removing the view, so reattachVideoViews can return it; a
        // null parent is recorded too.
        ViewGroup scParent;
        originalRemoteParent = (ViewGroup) remoteView.getParent();
        if (originalRemoteParent != null) {
            originalRemoteParent.removeView(remoteView);
        }
        scParent = (ViewGroup) screenShareView.getParent();
        originalScreenShareParent = scParent;
        if (originalScreenShareParent != null) {
            originalScreenShareParent.removeView(screenShareView);
        }
    }

    private void reattachVideoViews() {
        // Does nothing unless a preview restore is pending. Each view is taken from its current
        // parent first, because addView rejects a child that has a parent, and is then put back
        // into its recorded parent.
        if (isPendingLocalRestore) {
            ViewGroup remoteParent = (ViewGroup) remoteView.getParent();
            if (remoteParent != null) {
                remoteParent.removeView(remoteView);
            }
            if (originalRemoteParent != null) {
                originalRemoteParent.addView(remoteView);
            }
            ViewGroup shareParent = (ViewGroup) screenShareView.getParent();
            if (shareParent != null) {
                shareParent.removeView(screenShareView);
            }
            if (originalScreenShareParent != null) {
                originalScreenShareParent.addView(screenShareView);
            }
        }
    }

    private void updateLayoutState(boolean withRemote, boolean localMode, boolean onHold) {
        // The four booleans compare the requested state with the committed one. Turning on either
        // mode locks orientation. Turning modes off unlocks it only if none stays on: from remote
        // plus preview, a call with (false, true) keeps the lock, while going from remote-only to
        // (false, false) releases it.
        boolean togglingInRemote = withRemote && !isRemoteActive;
        boolean togglingOutRemote = !withRemote && isRemoteActive;
        boolean togglingInLocal = localMode && !isPreviewActive;
        boolean togglingOutLocal = !localMode && isPreviewActive;
        if (!togglingInRemote && !togglingInLocal) {
            if (togglingOutRemote && togglingOutLocal || togglingOutRemote && !isPreviewActive
                    || togglingOutLocal && !isRemoteActive) {
                setScreenOrientation(false);
            }
        } else {
            setScreenOrientation(true);
        }
        if (service != null) {
            statusText.setText(service.getFormattedCallerName());
        }
        // Preview-only layout: avatar hidden, close-panel description on the camera button, and
        // name and bottom bar shown.
        if (!withRemote && localMode) {
            if (localMode) {
                placeholderView.setVisibility(onHold ? View.VISIBLE : View.INVISIBLE);
                avatarView.setVisibility(View.GONE);
                cameraToggleButton.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_close_panel));
                cameraToggleButton.setVisibility(onHold ? View.GONE : View.VISIBLE);
                overlayIcon.setVisibility(onHold ? View.VISIBLE : View.GONE);
                statusText.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.bringToFront();
            }
        } else {
            // Remote layout, or neither mode: avatar shown unless on hold, with the unfreeze
            // description.
            placeholderView.setVisibility(onHold ? View.VISIBLE : View.INVISIBLE);
            avatarView.setVisibility(onHold ? View.GONE : View.VISIBLE);
            cameraToggleButton.setContentDescription(getResources().getText(StringResourceIds.application_video_call_tooltip_unfreeze_video));
            cameraToggleButton.setVisibility(onHold ? View.GONE : View.VISIBLE);
            overlayIcon.setVisibility(onHold ? View.VISIBLE : View.GONE);
            // With neither mode, the name and bottom bar hide.
            if (!withRemote) {
                statusText.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.bringToFront();
            }
        }
        // The badge is restored only when the base marks it as shown and some mode is active.
        if (badgeShown && (withRemote || localMode)) {
            badgeContainer.setVisibility(badgeVisibility);
        }
        // Committed only here, because the transition checks above need the old values, while the
        // three calls below read the new ones.
        isRemoteActive = withRemote;
        isPreviewActive = localMode;
        isHeld = onHold;
        onControlsChanged();
        updateControlButtons();
        toggleSideButtons();
    }

    private void setTopMargin(ImageView target, int value) {
        // The cast requires the target's params to be MarginLayoutParams; the existing object is
        // changed in place.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        marginParams.topMargin = value;
    }

    @Override
    protected void applyLayout() {
        // Each global option hides its button. The star button is the one also set visible and
        // clickable here, so the others are never shown again by this method.
        if (LiveFragment.uiOptions.hideSpeakerButton) {
            speakerButton.setVisibility(View.GONE);
        }
        if (LiveFragment.uiOptions.hideControlsPanel) {
            controlsContainer.setVisibility(View.GONE);
        }
        if (LiveFragment.uiOptions.hideLockButton) {
            ImageButton lockBtn = (ImageButton) findViewById(IdResources.local_pause_btn);
            lockBtn.setVisibility(View.GONE);
        }
        if (LiveFragment.uiOptions.hideForwardButton) {
            ImageButton forwardBtn = (ImageButton) findViewById(IdResources.local_screen_share_btn);
            forwardBtn.setVisibility(View.GONE);
        }
        ImageButton starBtn = (ImageButton) findViewById(IdResources.local_annotate);
        if (LiveFragment.uiOptions.showStarButton) {
            starBtn.setVisibility(View.VISIBLE);
            starBtn.setClickable(true);
        } else {
            starBtn.setVisibility(View.GONE);
            starBtn.setClickable(false);
        }
    }

    protected void moveToContainer(ViewGroup newParent) {
        // With no parent the view is added. A different parent means moving it and bringing it to
        // front. The same parent means no change, so the z-order stays as it was.
        ViewGroup current = (ViewGroup) getParent();
        if (current == null) {
            newParent.addView(this);
        } else if (current != newParent) {
            current.removeView(this);
            newParent.addView(this);
            bringToFront();
        }
    }

    @Override
    protected void hideControls() {
        // In full mode the base hideControls is skipped.
        if (!isFullMode) {
            super.hideControls();
        }
    }

    protected void onCameraButtonClicked() {
        // Remote mode asks the host to show the freeze dialog, passing whether the renderer holds
        // drawn paths. Preview-only mode discards pending actions and paths, resumes the streams
        // and leaves preview mode. With neither mode, nothing happens.
        if (isRemoteActive) {
            VideoCallFragment hostView = viewHolder;
            MceSurfaceViewRenderer rnd = renderer;
            boolean pendingAction = rnd != null && rnd.hasPaths();
            hostView.showFreezeDialog(pendingAction);
        } else if (isPreviewActive) {
            service.clearPendingActions();
            renderer.clearPaths();
            service.resumeStreams();
            setPreviewMode(false);
        }
    }

    @Override
    protected void onInit() {
        // Mirrors the current pair into the service; every mode change here calls it after
        // assigning screenMode and windowSize.
        if (service != null) {
            service.setAnnotationRenderer(screenMode);
            service.setHoldState(windowSize);
        }
    }

    protected void restoreWindowState(boolean oldState) {
        // Drops the frozen frame and the annotations first. If remote mode is active, the capturer
        // is restarted on this view.
        renderer.updateFrameBitmap(false);
        service.clearPendingActions();
        renderer.clearPaths();
        if (isRemoteActive) {
            service.startVideoCapturer(this);
        }
        boolean oldLocal = isPreviewActive;
        boolean oldRemote = isRemoteActive;
        // Remote mode always ends here. Preview mode survives only if it was on and oldState is
        // true; for example, preview on with oldState false turns both off.
        updateLayoutState(false, oldLocal && oldState, isHeld);
        // A pending remote restore wins over a pending preview restore. Each applies only once
        // preview mode is off and reapplies the container, layout mode and preview container only
        // where they differ from the live values.
        if (isPendingRestore && !isPreviewActive) {
            if (savedRotation != viewHolder.getContainerVisibility()) {
                viewHolder.animateLocalContainer(savedRotation == 0, true, false);
            }
            if (screenMode != savedScreenMode || windowSize != savedWindowMode) {
                setScreenMode(savedScreenMode);
                setWindowSize(savedWindowMode);
                onInit();
                applyCurrentScreenMode();
            }
            if (savedContainerVisibility != previewContainer.getVisibility()) {
                previewContainer.setVisibility(savedContainerVisibility);
            }
            if (!LiveFragment.uiOptions.compactLayout) {
                // In the compact layout the event handler's flags are not restored.
                service.getEventHandler().restoreFlags(service);
            }
        } else if (isPendingLocalRestore && !isPreviewActive) {
            if (pendingRotation != viewHolder.getContainerVisibility()) {
                viewHolder.animateLocalContainer(pendingRotation == 0, false, true);
            }
            if (screenMode != pendingScreenMode || windowSize != pendingWindowMode) {
                setScreenMode(pendingScreenMode);
                setWindowSize(pendingWindowMode);
                onInit();
                applyCurrentScreenMode();
            }
            if (pendingContainerVisibility != previewContainer.getVisibility()) {
                previewContainer.setVisibility(pendingContainerVisibility);
            }
            if (!LiveFragment.uiOptions.compactLayout) {
                service.getEventHandler().restoreFlags(service);
            }
            // Only the preview branch reattaches the video views and clears the preview-pending
            // flag.
            reattachVideoViews();
            isPendingLocalRestore = false;
        }
        // The remote-pending flag clears only if remote mode was active on entry.
        if (oldRemote) {
            isPendingRestore = false;
        }
        // With oldState false, a remote mode that was on disposes the streams, and a preview that
        // has just been turned off resumes them.
        if (!oldState) {
            if (oldRemote) {
                service.disposeStreams();
            }
            if (!isPreviewActive && oldLocal) {
                service.resumeStreams();
            }
        }
        if (isHeld) {
            // A held call is reported to the host again after the layout changes.
            viewHolder.onCallStateChanged(CommunicationService.CallState3.HELD);
        }
    }

    @Override
    public void applyScreenMode() {
        // In full mode the base applyScreenMode is skipped.
        if (!isFullMode) {
            super.applyScreenMode();
        }
    }

    @Override
    protected void updateHeader() {
        // The base header update is skipped in full mode and in the small window.
        if (!isFullMode && windowSize != WindowSize.SMALL_WINDOW) {
            super.updateHeader();
        }
    }

    protected void onConnectClicked() {
        // Ignores clicks without a service or while RECONNECTING, and acts only while CONNECTING.
        // It then cancels the call, stops further clicks on the button and recolors it.
        if (service == null || service.getCallState3() == CommunicationService.CallState2.RECONNECTING) {
            return;
        }
        if (service.getCallState() == CommunicationService.CallState3.CONNECTING) {
            service.setSharing(true);
            service.cancelCall();
            connectButton.setClickable(false);
            ChatUtils.setViewBackgroundColor(connectButton, CommunicationFragmentImpl.layoutConfig.buttonWidth);
            ChatUtils.tintImage(connectButton, CommunicationFragmentImpl.layoutConfig.dialogPadding);
        }
    }

    protected void saveStateAndHide() {
        // Freezes the current frame before switching to remote mode.
        renderer.updateFrameBitmap(true);
        // If preview mode is on, the current layout is preview's full screen, so the layout to
        // come back to is the one preview saved.
        if (!isPreviewActive) {
            savedScreenMode = screenMode;
            savedWindowMode = windowSize;
            savedRotation = viewHolder.getContainerVisibility();
            savedContainerVisibility = previewContainer.getVisibility();
        } else {
            savedScreenMode = pendingScreenMode;
            savedWindowMode = pendingWindowMode;
            savedRotation = pendingRotation;
            savedContainerVisibility = pendingContainerVisibility;
        }
        isPendingRestore = true;
        previewContainer.setVisibility(View.GONE);
        // The handler's flags are saved and cleared only when entering from neither mode, so flags
        // saved by an earlier setPreviewMode(true) are kept.
        if (!isPreviewActive && !isRemoteActive) {
            service.getEventHandler().saveAndClear(service);
        }
        // The capture task stops only when the container is visible and already full screen.
        if (viewHolder.getContainerVisibility() == View.VISIBLE && screenMode == ScreenMode.FULL_SCREEN) {
            service.stopCaptureTask();
        }
        // A hidden container is shown by the host. Otherwise a non-full-screen view goes full
        // screen with forced set.
        if (viewHolder.getContainerVisibility() != View.VISIBLE) {
            viewHolder.animateLocalContainer(true, true, false);
        } else if (screenMode != ScreenMode.FULL_SCREEN) {
            applyFullScreen(true);
        }
        renderer.bringToFront();
        // Commits remote mode and keeps the current preview and hold states.
        updateLayoutState(true, isPreviewActive, isHeld);
    }

    protected boolean isRemoteVisible() {
        return isRemoteActive;
    }

    protected Point getFloatingSize(boolean isPortrait) {
        // A 200 dp side is fixed and the other side follows the capture aspect. For example, at
        // density 2.0 and capture 640x480, rotation 1 gives 400x300 px and rotation 2 gives
        // 533x400 px. Any other rotation value returns 0x0.
        Point size = new Point();
        if (rotation == 1) {
            size.x = ChatUtils.dpToPx(200);
            size.y = (int) (size.x * ((float) service.captureHeight / service.captureWidth));
        } else if (rotation == 2) {
            size.y = ChatUtils.dpToPx(200);
            size.x = (int) (size.y * ((float) service.captureWidth / service.captureHeight));
        }
        return size;
    }

    protected Point resolveSize(Point size) {
        // The service's stored point, when non-null, replaces the point passed in; callers pass a
        // computed position.
        if (service != null) {
            Point alt = service.getWindowSize();
            if (alt != null) {
                size = alt;
            }
        }
        return size;
    }

    protected Point getMinimizedSize() {
        Point size = new Point();
        // A visible remote or screen-share view in full screen gives 150x111 dp, and in normal
        // screen 100x75 dp; any other case gives 0x0. The full-screen test comes first, so it wins
        // when both apply.
        if ((remoteView.getVisibility() == View.VISIBLE && remoteView.screenMode == ScreenMode.FULL_SCREEN)
            || (screenShareView.getVisibility() == View.VISIBLE
            && screenShareView.screenMode == ScreenMode.FULL_SCREEN)) {
            size.x = ChatUtils.dpToPx(150);
            size.y = ChatUtils.dpToPx(111);
        } else if ((remoteView.getVisibility() == View.VISIBLE
            && remoteView.screenMode == ScreenMode.NORMAL_SCREEN)
            || (screenShareView.getVisibility() == View.VISIBLE
            && screenShareView.screenMode == ScreenMode.NORMAL_SCREEN)) {
            size.x = ChatUtils.dpToPx(100);
            size.y = ChatUtils.dpToPx(75);
        }
        return size;
    }

    public void bind(VideoCallFragment viewHolder, ViewGroup parent, ScreenShareVideoView screenShareView,
                     RemoteVideoView remoteView) {
        // The base receives the host and parent before the two views are stored. The view is then
        // raised above its siblings in the parent.
        super.initialize(viewHolder, parent);
        this.screenShareView = screenShareView;
        this.remoteView = remoteView;
        parent.bringChildToFront(this);
    }

    protected void setPreviewMode(boolean active) {
        // With remote mode on, the current layout is remote's full screen, so the layout saved by
        // saveStateAndHide is copied instead of the live one.
        if (active) {
            if (!isRemoteActive) {
                pendingScreenMode = screenMode;
                pendingWindowMode = windowSize;
                pendingRotation = viewHolder.getContainerVisibility();
                pendingContainerVisibility = previewContainer.getVisibility();
            } else {
                pendingScreenMode = savedScreenMode;
                pendingWindowMode = savedWindowMode;
                pendingRotation = savedRotation;
                pendingContainerVisibility = savedContainerVisibility;
            }
            isPendingLocalRestore = true;
            // The handler's flags are saved and cleared only when entering from neither mode.
            if (!isRemoteActive && !isPreviewActive) {
                service.getEventHandler().saveAndClear(service);
            }
            // A hidden container is shown by the host. Otherwise a non-full-screen view goes full
            // screen without forcing.
            if (viewHolder.getContainerVisibility() != View.VISIBLE) {
                viewHolder.animateLocalContainer(true, false, true);
            } else if (screenMode != ScreenMode.FULL_SCREEN) {
                applyFullScreen(false);
            }
            renderer.bringToFront();
            updateLayoutState(isRemoteActive, true, isHeld);
            // Runs after the layout update and records the current parents of both video views for
            // reattachVideoViews.
            detachFromParents();
            previewContainer.setVisibility(View.GONE);
        } else {
            updateLayoutState(isRemoteActive, false, isHeld);
            // The saved layout is restored only when remote mode is off; remote mode keeps the
            // screen. The views are reattached either way.
            if (isPendingLocalRestore && !isRemoteActive) {
                if (pendingRotation != viewHolder.getContainerVisibility()) {
                    viewHolder.animateLocalContainer(pendingRotation == 0, false, true);
                }
                if (screenMode != pendingScreenMode || windowSize != pendingWindowMode) {
                    // Assigns the fields directly, and onInit pushes them before the immediate
                    // relayout.
                    screenMode = pendingScreenMode;
                    windowSize = pendingWindowMode;
                    onInit();
                    applyCurrentScreenMode();
                }
                if (pendingContainerVisibility != previewContainer.getVisibility()) {
                    previewContainer.setVisibility(pendingContainerVisibility);
                }
                if (!LiveFragment.uiOptions.compactLayout) {
                    service.getEventHandler().restoreFlags(service);
                }
            }
            reattachVideoViews();
            isPendingLocalRestore = false;
        }
    }

    protected void resetCallState() {
        // Before initViews has finished, only the flags and the call state are reset. The service
        // is used without a check, so it must be set.
        if (isInitialized) {
            if (isRemoteActive || isPreviewActive) {
                viewHolder.animateLocalContainer(false, isRemoteActive, isPreviewActive);
                service.getEventHandler().restoreFlags(service);
            }
            updateLayoutState(false, false, false);
        }
        isPendingLocalRestore = false;
        isPendingRestore = false;
        // Forces DISCONNECTED unless the call is already in that state.
        if (service.getCallState() != CommunicationService.CallState3.DISCONNECTED) {
            service.setCallState(CommunicationService.CallState3.DISCONNECTED);
        }
    }

    @Override
    protected void initLayout() {
        // Visible remote and screen-share views reapply their modes before this view applies its
        // own.
        if (remoteView.getVisibility() == View.VISIBLE) {
            remoteView.applyScreenMode();
        }
        if (screenShareView.getVisibility() == View.VISIBLE) {
            screenShareView.applyScreenMode();
        }
        applyScreenMode();
    }

    protected void onVideoTrackArrived(VideoTrack vt) {
        // Posts to the UI thread, because the track can arrive from another thread and all view
        // work must run there.
        ChatUtils.runOnUiThread(viewHolder.getActivity(), new Runnable() {
            @Override
            public void run() {
                // A null track is logged and ignored; the previous track stays.
                if (vt == null) {
                    Log.d(TAG, "track is null, skip to onVideoTrackArrive.");
                    return;
                }
                videoTrack = vt;
                // Before initRenderer has given the view its service, the track is only kept.
                if (service == null) {
                    return;
                }
                // The renderer becomes the sink, and the track is enabled so frames flow to it.
                service.getFragmentState().setSink(renderer);
                videoTrack.setEnabled(true);
                // A hidden view, or any view in full mode, is made visible and relaid out in its
                // current mode. applyLayout then reapplies the option-based hides.
                if (getVisibility() != View.VISIBLE || isFullMode) {
                    LocalVideoView.this.setVisibility(View.VISIBLE);
                    applyCurrentScreenMode();
                }
                applyLayout();
            }
        });
    }

    protected void showCallScreen() {
        // Without a service nothing happens.
        if (service == null) {
            return;
        }
        // Must run before isFullMode is set, because the override skips the base hideControls once
        // full mode is on.
        hideControls();
        isFullMode = true;
        // Both video views leave the parent and preview containers, and exitCallMode adds them
        // back later.
        parentContainer.removeView(screenShareView);
        parentContainer.removeView(remoteView);
        previewContainer.removeView(remoteView);
        moveToContainer(parentContainer);
        normalContainer.setVisibility(View.GONE);
        fullScreenContainer.setVisibility(View.VISIBLE);
        fullModeHeader.setVisibility(View.VISIBLE);
        speakerButton.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        timerLabel.setVisibility(View.GONE);
        badgeIcon.setVisibility(View.GONE);
        topContainer.setVisibility(View.GONE);
        connectingContainer.setVisibility(View.VISIBLE);
        setX(0);
        setY(0);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        renderer.setZOrderMediaOverlay(true);
        setScaling(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        // Debug mode with a disconnected, non-recovering call records NORMAL_SCREEN; any other
        // case records FULL_SCREEN, though the layout fills the parent either way.
        if (service.isDebugMode() && !service.isRecovering()
            && service.getCallState() == CommunicationService.CallState3.DISCONNECTED) {
            screenMode = ScreenMode.NORMAL_SCREEN;
        } else {
            screenMode = ScreenMode.FULL_SCREEN;
        }
        windowSize = WindowSize.BIG_WINDOW;
        onInit();
        gestureHandler.setDraggable(false);
        // isFullMode is true here, so the service keeps the flag that initRenderer reads back.
        service.setMuted(isFullMode);
        // Same connecting test as updateConnectingState. Recovering shows only the notice.
        // Otherwise, when sharing is allowed, the camera request title, a device title and the
        // share-camera button show; when it is not, the waiting label and the start button show.
        if (service.getCallState() == CommunicationService.CallState3.CONNECTING
            || service.getCallState() == CommunicationService.CallState3.DISCONNECTED
            || service.getConnectionType() != Call2.CallState2.ESTABLISHED) {
            if (service.isRecovering()) {
                updateTitle(false, null);
                updateStatusMessage(null, false);
                connectingContainer.setVisibility(View.GONE);
                noticeContainer.setVisibility(View.VISIBLE);
            } else {
                if (service.isSharingAllowed()) {
                    updateTitle(true, stringResolver.getString(StringResourceIds.application_universal_message_request_for_camera));
                    updateStatusMessage(LiveFragment.getDeviceInfo("title"), true);
                    connectingContainer.setVisibility(View.VISIBLE);
                    noticeContainer.setVisibility(View.GONE);
                    primaryButton.setText(stringResolver.getString(StringResourceIds.application_universal_button_share_camera));
                    retryButton.setText(stringResolver.getString(StringResourceIds.application_universal_button_cancel));
                } else {
                    updateTitle(false, null);
                    updateStatusMessage(stringResolver.getString(StringResourceIds.application_universal_label_waiting_for_associate), false);
                    connectingContainer.setVisibility(View.VISIBLE);
                    noticeContainer.setVisibility(View.GONE);
                    primaryButton.setText(stringResolver.getString(StringResourceIds.application_universal_button_start));
                    retryButton.setText(stringResolver.getString(StringResourceIds.application_universal_button_cancel));
                }
            }
        } else {
            // An established call still sets the waiting label and button texts, while the
            // start-camera panel stays visible from above.
            updateTitle(false, null);
            updateStatusMessage(stringResolver.getString(StringResourceIds.application_universal_label_waiting_for_associate), false);
            primaryButton.setText(stringResolver.getString(StringResourceIds.application_universal_button_start));
            retryButton.setText(stringResolver.getString(StringResourceIds.application_universal_button_cancel));
        }
        // With no remote stream, a new local media state is applied. Otherwise any existing video
        // senders are removed.
        if (service.getRemoteStream() == null) {
            service.applyStreamUpdate(ChatUtils.createLocalMediaState());
        } else if (!service.hasNoVideoSender()) {
            service.removeVideoSenders();
        }
        // Video is enabled before the capturer starts on this view.
        service.setVideoEnabled(true);
        service.startVideoCapturer(this);
    }

    protected void applyCurrentScreenMode() {
        // Immediate, unanimated relayout for the recorded mode. For MINIMAL_SCREEN, minimize acts
        // only while the view is visible.
        if (screenMode == ScreenMode.NORMAL_SCREEN) {
            layoutNormalScreen();
        } else if (screenMode == ScreenMode.FULL_SCREEN) {
            layoutFullScreen();
        } else if (screenMode == ScreenMode.MINIMAL_SCREEN) {
            minimize();
        }
    }

    protected boolean isPreviewActive() {
        return isPreviewActive;
    }

    protected void releaseRemoteTrack() {
        // The renderer is detached as sink only once a track has arrived; the service must then be
        // set.
        if (videoTrack != null) {
            service.getFragmentState().setSink(null);
        }
    }

    protected void refreshRemotePreview(boolean held) {
        // Applies only in preview-only mode. Holding freezes the last frame once and stops the
        // capture task. Releasing drops any frozen frame and restarts local capture.
        if (!isRemoteActive && isPreviewActive) {
            Bitmap snapshot = renderer.getFrameBitmap();
            if (held) {
                if (snapshot == null) {
                    renderer.updateFrameBitmap(true);
                    service.stopCaptureTask();
                }
            } else {
                if (snapshot != null) {
                    renderer.updateFrameBitmap(false);
                }
                service.startLocalVideoCapturer();
            }
        }
        // The hold flag is committed whatever the mode.
        updateLayoutState(isRemoteActive, isPreviewActive, held);
    }

    protected void showFullScreen() {
        // The animated path, without forcing.
        applyFullScreen(false);
    }

    protected void applyFullScreen(boolean forced) {
        // The compact layout always uses the immediate path, even when the view is hidden.
        if (LiveFragment.uiOptions.compactLayout) {
            moveToContainer(parentContainer);
            layoutFullScreen();
            applyFullScreenLayout();
        } else if (getVisibility() == View.VISIBLE) {
            // The snapshot returns to full scale; the floating layouts use 0.5.
            snapshotView.setScaleX(1.0f);
            snapshotView.setScaleY(1.0f);
            enlarge();
            hideControls();
            moveToContainer(parentContainer);
            // Animates to the parent's size at 0,0; the flag tells the animation whether the view
            // starts from the normal window.
            animateTransition(screenMode == ScreenMode.NORMAL_SCREEN, new Point(parentContainer.getWidth(),
                parentContainer.getHeight()), new Point(0, 0), forced);
            renderer.setZOrderMediaOverlay(false);
            setScaling(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
            screenMode = ScreenMode.FULL_SCREEN;
            windowSize = WindowSize.BIG_WINDOW;
            onInit();
            gestureHandler.setDraggable(false);
            // Full mode keeps the call controls hidden and refreshes the start-camera panel and
            // texts. Otherwise the controls, timer, badge and caller name come back and the
            // full-mode texts hide.
            if (isFullMode) {
                if (service.isSharingAllowed()) {
                    // A null title keeps the current text and only shows it.
                    updateTitle(true, null);
                }
                updateConnectingState();
                updateFooter();
                speakerButton.setVisibility(View.GONE);
                controlsContainer.setVisibility(View.GONE);
                timerLabel.setVisibility(View.GONE);
                badgeIcon.setVisibility(View.GONE);
                topContainer.setVisibility(View.GONE);
                refreshStatusMessages();
                normalContainer.setVisibility(View.GONE);
                fullScreenContainer.setVisibility(View.VISIBLE);
            } else {
                updateTitle(false, null);
                hideOverlays();
                controlsContainer.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.GONE);
                messageContainer.setVisibility(View.GONE);
                timerLabel.setVisibility(View.VISIBLE);
                badgeIcon.setVisibility(View.VISIBLE);
                statusText.setText(service.getFormattedCallerName());
                statusText.setVisibility(View.VISIBLE);
                updateHeader();
                updateFooter();
                applyScreenMode();
            }
            // Runs last so the host sees the new mode, and applyLayout's option hides win over the
            // visibility set above.
            viewHolder.onConnectionStateChanged(service.getCallState3());
            applyLayout();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    protected void minimize() {
        // Acts only while visible. Without a visible remote or screen-share view, zero-size params
        // keep the view attached. With one, the view is removed from its parent. windowSize is not
        // changed.
        if (getVisibility() == View.VISIBLE) {
            if (remoteView.getVisibility() != View.VISIBLE && screenShareView.getVisibility() != View.VISIBLE) {
                setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            } else {
                ViewGroup vg = (ViewGroup) getParent();
                if (vg != null) {
                    vg.removeView(this);
                }
            }
            screenMode = ScreenMode.MINIMAL_SCREEN;
            onInit();
        }
    }

    protected void showNormalScreen() {
        if (getVisibility() == View.VISIBLE) {
            // The snapshot shrinks to half scale for the floating window.
            snapshotView.setScaleX(0.5f);
            snapshotView.setScaleY(0.5f);
            shrink();
            hideControls();
            moveToContainer(parentContainer);
            // The computed position is replaced by the service's stored point when one exists, as
            // in layoutNormalScreen.
            Point size = getFloatingSize(rotation == Configuration.ORIENTATION_PORTRAIT);
            Point pos = computePosition(VideoCallFragment.defaultPosition, size);
            pos = resolveSize(pos);
            // Animates only when leaving full screen.
            animateTo(screenMode == ScreenMode.FULL_SCREEN, size, pos);
            renderer.setZOrderMediaOverlay(true);
            setScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            screenMode = ScreenMode.NORMAL_SCREEN;
            windowSize = WindowSize.BIG_WINDOW;
            onInit();
            gestureHandler.setDraggable(true);
            updateWindowLayout();
            updateHeader();
            updateFooter();
            applyScreenMode();
            // The caller name hides in the floating window and is shown again by applyFullScreen.
            statusText.setVisibility(View.GONE);
            viewHolder.onConnectionStateChanged(service.getCallState3());
        }
    }

    @Override
    protected void initRenderer(CommunicationService service) {
        // Stored first, since the calls below and the base rely on it.
        this.service = service;
        boolean sharedRenderer = service.hasSharedRenderer();
        // With a shared renderer, the inflated renderer is dropped and the service's is taken
        // over. That renderer is detached from its earlier parent before being added, because
        // addView rejects a child that has a parent. If the service returns null, the field
        // becomes null.
        if (sharedRenderer) {
            rightContainer.removeView(renderer);
            renderer = service.getLocalRenderer();
            if (renderer != null) {
                ViewGroup vgContainer = (ViewGroup) renderer.getParent();
                if (vgContainer != null) {
                    vgContainer.removeView(renderer);
                }
                rightContainer.addView(renderer, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
                renderer.setVideoView(this);
            }
        } else {
            // Otherwise the base initializes the inflated renderer, which is then registered with
            // the service and enabled.
            super.initRenderer(service);
            service.setLocalRenderer(renderer);
            service.setRendererEnabled(true);
        }
        // During an active call the modes are detected and pushed to the service. Otherwise they
        // are read from the service, so onInit is not needed.
        if (service.isCallActive()) {
            screenMode = BaseVideoView.detectScreenMode();
            windowSize = BaseVideoView.detectWindowSize();
            onInit();
        } else {
            screenMode = service.getLayoutMode();
            windowSize = service.getWindowMode();
        }
        controlsVisible = service.isVideoShareEnabled();
        CommunicationService.ScreenShareState ss = service.getVideoShareState();
        // The share is counted as raised while it is enabled or paused.
        raised = ss == CommunicationService.ScreenShareState.ENABLED
            || ss == CommunicationService.ScreenShareState.PAUSED;
        // Restores full mode from the service's copy, which showCallScreen and exitCallMode keep
        // up to date.
        isFullMode = service.isMuted();
        refreshStatusMessages();
        postTimer(service.getCallDuration());
        updateCallButtons(service.getCallState());
    }

    protected void setSmallWindow(boolean animated, Point newSize, Point newPosition,
                                  WindowSize targetSize) {
        // Controls hide before the resize.
        hideControls();
        windowSize = targetSize;
        if (targetSize == WindowSize.SMALL_WINDOW) {
            setBackgroundResource(DrawableResources.inline_local_small_bg);
            setPadding(1, 1, 1, 1);
        }
        // Animates only when asked, only from full screen and only outside the compact layout.
        boolean withAnim = animated && screenMode == ScreenMode.FULL_SCREEN
            ? !LiveFragment.uiOptions.compactLayout
            : false;
        animateTo(withAnim, newSize, newPosition);
        renderer.setZOrderMediaOverlay(true);
        setScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Computed before screenMode becomes NORMAL_SCREEN, so it reads the previous mode.
        // Dragging is on for a big window that was already normal, or for a small window over a
        // visible full-screen remote or screen-share view.
        boolean dragCondition =
            screenMode == ScreenMode.NORMAL_SCREEN
                && targetSize == WindowSize.BIG_WINDOW
                || (remoteView.getVisibility() == View.VISIBLE
                && remoteView.screenMode == ScreenMode.FULL_SCREEN
                && targetSize == WindowSize.SMALL_WINDOW)
                || (screenShareView.getVisibility() == View.VISIBLE
                && screenShareView.screenMode == ScreenMode.FULL_SCREEN
                && targetSize == WindowSize.SMALL_WINDOW);
        gestureHandler.setDraggable(dragCondition);
        snapshotView.setScaleX(0.5f);
        snapshotView.setScaleY(0.5f);
        shrink();
        // Ends in normal screen whatever the target size.
        screenMode = ScreenMode.NORMAL_SCREEN;
        onInit();
        updateWindowLayout();
        updateHeader();
        updateFooter();
        applyScreenMode();
    }

    protected void updateWindowLayout() {
        // The compact layout makes only the small-window adjustments and never moves toggleButton;
        // a big window changes nothing there.
        if (LiveFragment.uiOptions.compactLayout) {
            if (windowSize == WindowSize.SMALL_WINDOW) {
                muteButton.setVisibility(View.VISIBLE);
                nameLabel.setVisibility(View.GONE);
                micIcon.setVisibility(View.GONE);
                endCallButton.setImageResource(DrawableResources.ic_minimize_blue_sdp);
                endCallButton.setVisibility(View.GONE);
                callButtonIcon.setVisibility(View.GONE);
            }
            return;
        }
        if (windowSize == WindowSize.SMALL_WINDOW) {
            muteButton.setVisibility(View.GONE);
            nameLabel.setVisibility(View.GONE);
            micIcon.setVisibility(View.GONE);
            endCallButton.setImageResource(DrawableResources.ic_minimize_blue_sdp);
            endCallButton.setVisibility(View.GONE);
            callButtonIcon.setVisibility(View.GONE);
            // Moves toggleButton into the small-window group with top padding equal to its left
            // padding and zero right and bottom padding. The parent check keeps repeated calls
            // from moving it again.
            if ((ViewGroup) toggleButton.getParent() != smallWindowButtons) {
                toggleButton.setPadding(toggleButton.getPaddingLeft(),
                    toggleButton.getPaddingLeft(), 0, 0);
                bigWindowButtons.removeView(toggleButton);
                smallWindowButtons.addView(toggleButton);
            }
        } else if (windowSize == WindowSize.BIG_WINDOW) {
            // Moving back sets top padding to 2.5 times the left padding, truncated; for example,
            // a left padding of 8 px gives 20 px.
            if ((ViewGroup) toggleButton.getParent() != bigWindowButtons) {
                toggleButton.setPadding(toggleButton.getPaddingLeft(),
                    (int) (toggleButton.getPaddingLeft() * 2.5), 0, 0);
                smallWindowButtons.removeView(toggleButton);
                bigWindowButtons.addView(toggleButton);
                muteButton.setVisibility(View.VISIBLE);
            }
            // muteButton hides whenever a remote or screen-share view is visible, overriding the
            // move step above.
            if (remoteView.getVisibility() == View.VISIBLE
                || screenShareView.getVisibility() == View.VISIBLE) {
                muteButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.VISIBLE);
            }
            nameLabel.setVisibility(View.VISIBLE);
            micIcon.setVisibility(View.VISIBLE);
            endCallButton.setImageResource(DrawableResources.minimize);
            callButtonIcon.setVisibility(View.VISIBLE);
        }
    }
}
