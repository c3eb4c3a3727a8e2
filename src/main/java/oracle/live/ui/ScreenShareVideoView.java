/*
 * A video view that shows a remote shared-screen stream and moves between full-screen, floating
 * normal and zero-size minimal layouts, re-docking a separate LocalVideoView each time it changes.
 * initViews inflates the layout and binds superclass fields to ids; attach then supplies the
 * fragment, parent container and local view, which every mode method reads, so it must run before
 * any of them. initRenderer receives the service, chooses or reuses a renderer and restores the
 * mode stored in the service, and onVideoTrackArrive connects the renderer as the remote stats
 * sink and first reveals the view. Each mode change runs only while the view is visible, updates
 * screenMode and windowSize, and calls onInit to push them back to the service.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.webrtc.VideoTrack;

import app.live.view.LiveFragment;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;

/**
 * Renderer, containers, buttons, labels, service, screenMode and windowSize are declared in a
 * superclass; this class only adds the fields below.
 */
class ScreenShareVideoView extends BaseVideoView {

    private static final String TAG = ScreenShareVideoView.class.getCanonicalName();
    /**
     * Shared Localisation instance used to fill the record and reconnecting labels.
     */
    public static final Localisation resources = Localisation.getInstance();

    /**
     * Set as this view's touch listener; it is draggable only in normal mode and its scale is
     * reset on normal mode and release.
     */
    protected OverlayTouchHandler touchListener;

    protected LocalVideoView localVideoView;
    protected TextView titleText;
    protected TextView subtitleText;
    /**
     * Docking target for the local view in full-screen mode, where enterFullScreen places it in
     * the top-right corner.
     */
    protected ViewGroup fullScreenContainer3;
    /**
     * Docking target for the local view in normal mode, where it is placed at 0,0.
     */
    protected ViewGroup normalScreenContainer;
    /**
     * Made visible again by showControlsGroup during release.
     */
    protected ViewGroup controlsGroup;
    protected ViewGroup minimalContainer;

    public ScreenShareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating into this view makes the layout its children, so the findViewById calls below
        // search that layout.
        inflate(getContext(), R.layout.screen_share_video_view, this);
        rightContainer = findViewById(IdResources.screen_share_video_container);
        renderer = findViewById(IdResources.screen_share_video);
        renderer.setVideoView(this);
        snapshotView = findViewById(IdResources.screen_share_video_snapshot);

        remoteContainer = findViewById(IdResources.screen_share_content_container);
        speakerButton = findViewById(IdResources.screen_share_full_screen_btn);
        // Acts only in full-screen mode, returning the view to normal mode with animation.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ScreenShareVideoView.this.screenMode == ScreenMode.FULL_SCREEN) {
                    enterNormalScreen(false);
                }
            }
        });
        muteButton = findViewById(IdResources.screen_share_inline_full_screen_btn);
        // Acts only in normal mode, expanding to full screen with animation.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ScreenShareVideoView.this.screenMode == ScreenMode.NORMAL_SCREEN) {
                    enterFullScreen(false);
                }
            }
        });

        endCallButton = findViewById(IdResources.screen_share_inline_minimal_screen_btn);
        // Collapses this view and minimises the local view whatever the current mode is.
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterMinimalScreen();
                localVideoView.minimize();
            }
        });

        titleText = findViewById(IdResources.screen_share_callee_name);
        subtitleText = findViewById(IdResources.screen_share_inline_callee_name);
        micIcon = findViewById(IdResources.screen_share_top_bar_call_type);
        callButtonIcon = findViewById(IdResources.screen_share_inline_top_bar_call_type);
        timerLabel = findViewById(IdResources.screen_share_duration);
        nameLabel = findViewById(IdResources.screen_share_inline_duration);

        topContainer = findViewById(IdResources.screen_share_top_bar);
        TextView statusText = findViewById(IdResources.screen_share_inline_record_status);
        // Both record labels get the same localised text.
        statusText.setText(resources.getString(StringResourceIds.application_universal_label_record));

        controlsContainer = findViewById(IdResources.screen_share_bottom_bar);
        final TextView statusLabel = findViewById(IdResources.screen_share_inline_label_record);
        statusLabel.setText(resources.getString(StringResourceIds.application_universal_label_record));
        fullScreenContainer = findViewById(IdResources.screen_share_full_container);
        normalContainer = findViewById(IdResources.screen_share_inline_container);
        // The inline container starts hidden.
        normalContainer.setVisibility(GONE);

        overlayContainer = findViewById(IdResources.screen_share_inline_top_bar);
        fullScreenContainer3 = findViewById(IdResources.screen_share_full_inline_local_container);
        normalScreenContainer = findViewById(IdResources.screen_share_normal_inline_local_container);
        minimalContainer = findViewById(IdResources.screen_share_inline_local_container);

        avatarIcon = findViewById(IdResources.screen_share_pause_video_icon);
        badgeIcon = findViewById(IdResources.screen_share_reconnecting_icon);
        badgeLabel = findViewById(IdResources.screen_share_reconnecting_txt);
        badgeLabel.setText(resources.getString(StringResourceIds.application_universal_label_reconnecting));

        controlsGroup = findViewById(IdResources.screen_share_pause_video_view);
        ProgressBar progressBar = findViewById(IdResources.screen_share_loading_video_spinner);

        // One handler instance serves both dragging and scale reset, so the mode methods change
        // its behaviour through this field.
        touchListener = new OverlayTouchHandler(this);
        setOnTouchListener(touchListener);
    }

    /**
     * A true argument gives the smaller window: 200 x 150 dp versus 260 x 195 dp, both 4:3,
     * converted to pixels. enterNormalScreen passes true when the local view is hidden.
     */
    protected Point getSizeForMode(boolean large) {
        Point size = new Point();
        if (large) {
            size.x = ChatUtils.dpToPx(200);
            size.y = ChatUtils.dpToPx(150);
        } else {
            size.x = ChatUtils.dpToPx(260);
            size.y = ChatUtils.dpToPx(195);
        }
        return size;
    }

    /**
     * Callers pass a computed position and place the view at the returned point, so any non-null
     * remote video size from the service replaces that position.
     */
    protected Point resolveTargetSize(Point defaultSize) {
        Point remoteVideoSize = service != null ? service.getRemoteVideoSize() : null;
        if (remoteVideoSize != null) {
            return remoteVideoSize;
        }
        return defaultSize;
    }

    /**
     * Stores the local view that the mode and layout methods dereference; calling them before this
     * throws on the null field.
     */
    public void attach(VideoCallFragment viewHolder, ViewGroup parentContainer, LocalVideoView localVideoView) {
        super.initialize(viewHolder, parentContainer);
        this.localVideoView = localVideoView;
        int offsetY = offset.y;
    }

    /**
     * Needs service to be set, so it runs only after initRenderer has assigned it; both title
     * views get the same name.
     */
    protected void updateTitle() {
        String title = service.getFormattedCallerName();
        titleText.setText(title);
        ChatUtils.tintText(titleText, CommunicationFragmentImpl.layoutConfig.maxHeight);
        subtitleText.setText(title);
    }

    protected void onVideoTrackArrive(VideoTrack videoTrack) {
        if (null == videoTrack) {
            Log.d(TAG, "track is null, skip to onVideoTrackArrive.");
            return;
        }
        this.videoTrack = videoTrack;
        // Before initRenderer has given the view its service, the track is only kept.
        if (service == null) {
            return;
        }
        // Every non-null track replaces the sink with this view's renderer.
        service.getRemoteStats().setSink(renderer);

        // Only the first arrival while hidden reveals the view and reapplies the stored mode;
        // later tracks just reconnect the sink.
        if (this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
            applyCurrentMode();
        }
    }

    /**
     * Any other mode value skips to requestLayout without changing the layout.
     */
    protected void applyCurrentMode() {
        if (this.screenMode == ScreenMode.NORMAL_SCREEN) {
            restoreNormalScreen();
        } else if (this.screenMode == ScreenMode.FULL_SCREEN) {
            restoreFullScreen();
        } else if (this.screenMode == ScreenMode.MINIMAL_SCREEN) {
            restoreMinimalScreen();
        }
        requestLayout();
    }

    protected void showControlsGroup() {
        if (controlsGroup.getVisibility() != VISIBLE) {
            controlsGroup.setVisibility(VISIBLE);
        }
    }

    /**
     * With doubleTap or when already full screen, the view snaps to match-parent at 0,0; otherwise
     * it animates from its current size to the parent container's size at the origin.
     */
    protected void enterFullScreen(boolean doubleTap) {
        if (this.getVisibility() == VISIBLE) {
            avatarIcon.setScaleX(1.0f);
            avatarIcon.setScaleY(1.0f);
            enlarge();
            hideControls();
            if (doubleTap || this.screenMode == ScreenMode.FULL_SCREEN) {
                setX(0);
                setY(0);
                setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } else {
                Point sizeTo = new Point(parentContainer.getWidth(), parentContainer.getHeight());
                Point posTo = new Point(0, 0);
                animateTo(true, sizeTo, posTo);
            }
            // Unlike restoreFullScreen without a local view, this path keeps the renderer off the
            // media-overlay layer.
            this.renderer.setZOrderMediaOverlay(false);

            this.screenMode = ScreenMode.FULL_SCREEN;
            this.windowSize = WindowSize.BIG_WINDOW;
            // The mode and window size must be assigned first, because onInit passes them to the
            // service.
            onInit();

            touchListener.setDraggable(false);
            updateOverlayVisibility();
            applyScreenMode();

            if (localVideoView.getVisibility() == VISIBLE) {
                Point smallSize = localVideoView.getMinimizedSize();
                Point smallLocation = new Point();
                // Places the local window in the top-right corner. Example: screen width 1080,
                // offset.x 16 and a small width 240 give x = 1080 - 16 - 240 = 824, with y =
                // offset.y.
                smallLocation.x = screenSize.x - offset.x - smallSize.x;
                smallLocation.y = offset.y;
                Point smallTarget = localVideoView.resolveSize(smallLocation);
                boolean isMinimal = localVideoView.screenMode == ScreenMode.MINIMAL_SCREEN;
                // A local view that was already minimal stays minimised instead of being docked
                // into fullScreenContainer3.
                if (isMinimal) {
                    localVideoView.minimize();
                } else {
                    localVideoView.setSmallWindow(true, smallSize, smallTarget, WindowSize.SMALL_WINDOW);
                    localVideoView.moveToContainer(fullScreenContainer3);
                }
            }
            ChatUtils.setViewBackgroundColor(remoteContainer, CommunicationFragmentImpl.layoutConfig.maxWidth);
            ChatUtils.tintImage(speakerButton, CommunicationFragmentImpl.layoutConfig.strokeWidth);
            // Reports the service's current state to the fragment so its controls match the new
            // mode.
            viewHolder.onConnectionStateChanged(service.getCallState3());
        }
    }

    /**
     * Collapses to zero-size layout params with no animation; the view stays VISIBLE, so the local
     * view and track handling are unaffected.
     */
    protected void enterMinimalScreen() {
        if (getVisibility() == VISIBLE) {
            setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            this.screenMode = ScreenMode.MINIMAL_SCREEN;
            onInit();
        }
    }

    /**
     * Shrinks to the floating window, using the smaller size when no local view is shown, and
     * animates toward it; animateTo's first argument is true only when leaving full screen.
     */
    protected void enterNormalScreen(boolean doubleTap) {
        if (this.getVisibility() == VISIBLE) {
            avatarIcon.setScaleX(0.5f);
            avatarIcon.setScaleY(0.5f);
            shrink();
            hideControls();
            touchListener.resetScale();

            // A hidden local view selects the 200 x 150 dp size; a visible one selects 260 x 195
            // dp.
            boolean minimalWindow = localVideoView.getVisibility() != VISIBLE;
            Point defaultSize = getSizeForMode(minimalWindow);
            Point defaultPos = computePosition(VideoCallFragment.defaultPosition, defaultSize);
            Point defaultTarget = resolveTargetSize(defaultPos);
            animateTo(screenMode == ScreenMode.FULL_SCREEN, defaultSize, defaultTarget);
            this.renderer.setZOrderMediaOverlay(false);

            this.screenMode = ScreenMode.NORMAL_SCREEN;
            this.windowSize = WindowSize.BIG_WINDOW;
            onInit();

            touchListener.setDraggable(true);
            updateOverlayVisibility();
            applyScreenMode();

            if (localVideoView.getVisibility() == VISIBLE) {
                Point smallSize = localVideoView.getMinimizedSize();
                Point smallLocation = new Point();
                smallLocation.x = 0;
                smallLocation.y = 0;
                boolean isMinimal = localVideoView.screenMode == ScreenMode.MINIMAL_SCREEN;
                // A minimised local view stays minimised unless this was a double tap, which docks
                // it into normalScreenContainer at 0,0 instead.
                if (isMinimal && !doubleTap) {
                    localVideoView.minimize();
                } else {
                    localVideoView.setSmallWindow(false, smallSize, smallLocation, WindowSize.SMALL_WINDOW);
                    localVideoView.moveToContainer(normalScreenContainer);
                }
            }
            viewHolder.onConnectionStateChanged(service.getCallState3());
        }
    }

    /**
     * With a visible local view this reuses enterFullScreen without animation; otherwise it sets
     * full screen directly and raises only this renderer onto the media-overlay layer, lowering
     * the local one.
     */
    protected void restoreFullScreen() {
        if (this.getVisibility() == VISIBLE) {
            if (localVideoView.getVisibility() == VISIBLE) {
                enterFullScreen(false);
            } else {
                avatarIcon.setScaleX(1.0f);
                avatarIcon.setScaleY(1.0f);
                enlarge();
                localVideoView.renderer.setZOrderMediaOverlay(false);
                setX(0);
                setY(0);
                setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                this.renderer.setZOrderMediaOverlay(true);
                this.screenMode = ScreenMode.FULL_SCREEN;
                this.windowSize = WindowSize.BIG_WINDOW;
                onInit();
                touchListener.setDraggable(false);
                updateOverlayVisibility();
                applyScreenMode();
            }
        }
    }

    /**
     * Going through normal mode first re-docks the local view before this view collapses to zero
     * size.
     */
    protected void restoreMinimalScreen() {
        if (this.getVisibility() == VISIBLE) {
            if (localVideoView.getVisibility() == VISIBLE) {
                enterNormalScreen(false);
            }
            enterMinimalScreen();
        }
    }

    protected void restoreNormalScreen() {
        if (this.getVisibility() == VISIBLE) {
            if (localVideoView.getVisibility() == VISIBLE) {
                // Read before enterNormalScreen runs, so the local view's earlier minimal state
                // can be reapplied afterwards.
                boolean messageIsMinimized = localVideoView.screenMode == ScreenMode.MINIMAL_SCREEN;
                enterNormalScreen(false);
                if (messageIsMinimized) {
                    localVideoView.minimize();
                }
            } else {
                avatarIcon.setScaleX(0.5f);
                avatarIcon.setScaleY(0.5f);
                shrink();
                localVideoView.renderer.setZOrderMediaOverlay(false);
                // Always uses the 200 x 150 dp size, the same one enterNormalScreen picks when the
                // local view is hidden.
                Point size = getSizeForMode(true);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
                Point position = computePosition(VideoCallFragment.defaultPosition, size);
                // The position comes from the fragment's default position, unless the service's
                // remote video size replaces it.
                Point target = resolveTargetSize(position);
                setX(target.x);
                setY(target.y);
                setLayoutParams(params);
                this.renderer.setZOrderMediaOverlay(true);
                this.screenMode = ScreenMode.NORMAL_SCREEN;
                this.windowSize = WindowSize.BIG_WINDOW;
                onInit();
                touchListener.setDraggable(true);
                updateOverlayVisibility();
                applyScreenMode();
            }
            // Runs in both branches, so the uiOptions visibility rules are reapplied after every
            // normal-mode restore.
            applyLayout();
        }
    }

    @Override
    protected void applyLayout() {
        // Looked up on every call, so the badge field is valid even if this runs before any other
        // code assigns it.
        badgeContainer = findViewById(IdResources.screen_share_reconnecting_view);
        if (LiveFragment.uiOptions.hideBadge) {
            badgeContainer.setVisibility(GONE);
        } else {
            ChatUtils.setViewBackgroundColor(badgeContainer, CommunicationFragmentImpl.layoutConfig.topMargin);
        }
        if (LiveFragment.uiOptions.hideCamera) {
            // Hidden only when the flag is set; nothing here makes a hidden button visible again.
            final ImageButton cameraButton = findViewById(IdResources.screen_share_speaker_btn);
            cameraButton.setVisibility(GONE);
        }
        if (LiveFragment.uiOptions.hideShare) {
            final ImageButton shareBtn = findViewById(IdResources.screen_share_microphone_mute_btn);
            shareBtn.setVisibility(GONE);
        }
    }

    @Override
    protected void release() {
        // After the base release, the controls group is shown again and any zoom from the touch
        // handler is cleared.
        super.release();
        showControlsGroup();
        touchListener.resetScale();
    }

    /**
     * The local view reapplies its own mode only while it is visible.
     */
    @Override
    protected void initLayout() {
        applyScreenMode();
        if (localVideoView.getVisibility() == VISIBLE) {
            localVideoView.applyScreenMode();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void initRenderer(CommunicationService service) {
        this.service = service;

        // In the swapped case this view's own renderer is removed and replaced by the service's
        // surface renderer.
        if (service.isSwapped()) {
            rightContainer.removeView(renderer);
            renderer = service.getSurfaceRenderer();
            if (null != renderer) {
                // The service's renderer is detached from any current parent first, because
                // addView throws if the child already has one.
                ViewGroup parent = (ViewGroup) renderer.getParent();
                if (parent != null) {
                    parent.removeView(renderer);
                }
                // If the service has no renderer, rightContainer is left with none and nothing is
                // rebound here.
                rightContainer.addView(renderer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                renderer.setVideoView(this);
            }
        } else {
            // Otherwise the base renderer setup runs and this view's renderer is handed to the
            // service, with the share marked pending.
            super.initRenderer(service);
            service.setRenderer(renderer);
            service.setPendingShare(true);
        }

        // A full-screen share forces full-screen mode with a detected window size and pushes it to
        // the service; otherwise the mode and window size stored in the service are restored
        // without calling onInit.
        if (service.isFullScreenShare()) {
            this.screenMode = ScreenMode.FULL_SCREEN;
            this.windowSize = BaseVideoView.detectWindowSize();
            onInit();
        } else {
            this.screenMode = service.getVideoLayout();
            this.windowSize = service.getRemoteWindowMode();
        }

        this.controlsVisible = service.isVideoShareEnabled();

        updateTitle();
        postTimer(service.getCallDuration());
        updateCallButtons(service.getCallState());
    }

    @Override
    protected void onInit() {
        if (service != null) {
            service.setQualityListener(this.screenMode);
            service.setRemoteVideoListener(this.windowSize);
        }
    }
}
