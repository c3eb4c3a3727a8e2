/*
 * Holds the state and behavior shared by the call screen's video views: screen mode and window
 * size, the timed overlay of controls, header icons and timer, renderer setup, track attachment,
 * and animated moves and resizes. A host calls initialize first, because the handlers, fade
 * animation, screen size and viewHolder come from it, and then initRenderer with the service.
 * applyLayout, initLayout and onInit throw here, so a subclass must override them before
 * applyScreenMode or release can run. Setters that change state and then refresh views hand the
 * refresh to ChatUtils.runOnUiThread with the host activity. Strokes drawn on the host's associate
 * and end-user renderers are sent through the service and then cleared.
 */
package oracle.live.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.audio.ChatUtils;
import app.live.view.LiveFragment;
import app.res.ids.DrawableResources;
import app.res.ids.StringResourceIds;
import app.resource.ids.PrimaryResourceIds;

import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

/**
 * Shared code of the local, remote and screen-share video views (e.g., find screen
 * state, set size, add to parent....).
 */
class BaseVideoView extends FrameLayout {

    /**
     * The constructor of the video containing layout.
     *
     * @param context Refers to the context of an activity or activity view.
     * @param attrs   Represents the attributes from the xml file.
     */
    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Screen modes
     */
    enum ScreenMode {
        /**
         * In applyScreenMode, FULL_SCREEN shows fullScreenContainer and NORMAL_SCREEN shows
         * normalContainer. MINIMAL_SCREEN matches neither branch, so both containers keep their
         * current visibility.
         */
        FULL_SCREEN,
        NORMAL_SCREEN,
        MINIMAL_SCREEN
    }

    /**
     * Window size
     */
    enum WindowSize {
        BIG_WINDOW ,
        SMALL_WINDOW
    }

    /**
     * The video renderer.
     */
    protected MceSurfaceViewRenderer renderer;

    /**
     * The overlay container, shown and hidden by showControls() and hideControls().
     */
    protected ViewGroup overlayContainer;

    protected TextView nameLabel;

    protected ImageButton muteButton;

    protected ImageButton speakerButton;

    protected ImageButton endCallButton;

    /**
     * Shows a still frame of the renderer while the view is animated.
     */
    protected ImageView snapshotView;

    protected ViewGroup rightContainer;

    protected VideoTrack videoTrack;

    protected VideoCallFragment viewHolder;

    protected ViewGroup remoteContainer;

    /**
     * Captured once in initialize. computePosition measures right and bottom placements from it.
     */
    protected Point screenSize;

    /**
     * Read from viewHolder.getOrientation() in initialize only.
     */
    protected int rotation;

    /**
     * Guards renderer.init so the EGL context is attached once, even if initRenderer runs again.
     */
    private boolean rendererInitialized;

    /**
     * Container shown in the normal screen mode.
     */
    protected ViewGroup normalContainer;

    /**
     * Container shown in the full screen mode.
     */
    protected ViewGroup fullScreenContainer;

    protected Handler overlayHandler;

    /**
     * Controls visibility state.
     */
    protected boolean controlsVisible;

    /**
     * Offset layout visibility state.
     */
    protected boolean raised;

    protected Handler renderHandler;

    protected Animation fadeOutAnimation;

    protected CommunicationService service;

    protected ViewGroup videoContainer;

    protected ViewGroup controlsContainer;

    protected ViewGroup topContainer;

    protected ImageView avatarIcon;

    protected TextView timerLabel;

    protected ImageView micIcon;

    protected ImageView callButtonIcon;

    protected ImageView badgeIcon;

    protected TextView badgeLabel;

    protected ViewGroup badgeContainer;

    /**
     * Set by the host (VideoCallFragment.onConnectionStateChanged). Once true, the local view's
     * updateLayoutState gives the badge container badgeVisibility.
     */
    protected boolean badgeShown;

    /**
     * Starts as GONE. The badge container takes this value once badgeShown is set.
     */
    protected int badgeVisibility = GONE;

    /**
     * Header of the full mode (the start-camera screen) of the local view.
     */
    protected ViewGroup fullModeHeader;

    protected ImageView placeholderImage;

    protected ImageView secondaryIcon;

    protected TextView hintLabel;

    protected Context context;

    /**
     * Starts as NORMAL_SCREEN. release replaces it with the result of detectScreenMode.
     */
    protected ScreenMode screenMode = ScreenMode.NORMAL_SCREEN;

    protected WindowSize windowSize = WindowSize.BIG_WINDOW;;

    /**
     * True while the overlay is up. showControls reads it to toggle, and hideControls reads it so
     * it acts only once.
     */
    protected boolean overlayShown = false;

    /**
     * remoteContainer's visibility as saved by applyScreenMode while the overlay was down.
     * hideControls puts it back.
     */
    protected int savedVisibility = VISIBLE;

    /**
     * Static, so all video views share one Point. Each initialize writes 15 dp and 56 dp into it
     * again.
     */
    protected static Point offset = new Point();

    /**
     * Set in initialize. attachToParent moves the view into it.
     */
    protected ViewGroup parentContainer;

    /**
     * Sends the annotation drawn on the renderer to the end user or associate.
     *
     * @param view Either the remote or local view.
     * @param dest Either local or remote.
     */
    private void sendRendererFrame(MceSurfaceViewRenderer view, AnnotateStreamType dest) {
        // Only a pending stroke is sent. The scale argument is 2 divided by the display height, so
        // a 2000 px tall display gives 2.0 / 2000 = 0.001. Clearing the path and points afterwards
        // keeps the same stroke from being sent again.
        if (view.currentPath != null) { //There won't be a currentPath if there was no annotation.
            service.sendAnnotation(dest, AnnotateType.VIDEO,
                    viewHolder.getOrientation(), 2.0F / viewHolder.getDisplaySize().y, view.getWidth(),
                    view.getHeight(), view.points);
            //Clear the path to get ready for next annotation.
            view.currentPath = null;
            view.points = null;
        }
    }

    public static ScreenMode detectScreenMode() {
        // Either config flag gives full screen. This method has no path that returns
        // MINIMAL_SCREEN.
        if (LiveFragment.sessionConfig.forceFullScreen || LiveFragment.sessionConfig.fullScreen) {
            return ScreenMode.FULL_SCREEN;
        }
        return ScreenMode.NORMAL_SCREEN;
    }

    public static WindowSize detectWindowSize() {
        // SMALL_WINDOW needs all three conditions: a service instance, no recovery in progress,
        // and the AUDIO_ONLY mode. A recovering audio-only call, for example, still gets
        // BIG_WINDOW.
        return (CommunicationService.getInstance() != null
                && !CommunicationService.getInstance().isRecovering()
                && LiveFragment.uiOptions.currentMode
                == CallMode.AUDIO_ONLY) ? WindowSize.SMALL_WINDOW :
                WindowSize.BIG_WINDOW;
    }

    protected void setLayoutOffset(boolean state) {
        // The flag is stored at once on the calling thread. updateLayoutMargins, which reads it,
        // runs later through ChatUtils.runOnUiThread.
        raised = state;
        ChatUtils.runOnUiThread(viewHolder.getActivity(), new Runnable() {
            @Override
            public void run() {
                updateLayoutMargins();
            }
        });
    }

    /**
     * Only stores the mode; nothing changes on screen until applyScreenMode runs.
     */
    public void setScreenMode(ScreenMode mode) {
        this.screenMode = mode;
    }

    public void setWindowSize(WindowSize size) {
        this.windowSize = size;
    }

    protected void applyScreenMode() {
        // The visibility is saved only while the overlay is down. hideControls then restores the
        // value from before the overlay came up.
        if (!overlayShown) {
            savedVisibility = remoteContainer.getVisibility();
        }
        if (screenMode == ScreenMode.FULL_SCREEN) {
            normalContainer.setVisibility(GONE);
            fullScreenContainer.setVisibility(VISIBLE);
        } else if (screenMode == ScreenMode.NORMAL_SCREEN) {
            fullScreenContainer.setVisibility(GONE);
            normalContainer.setVisibility(VISIBLE);
        }
        // applyLayout throws in this class, so this method needs a subclass that overrides it.
        applyLayout();
        // showControls toggles: if the overlay is already up, this call hides it instead of
        // showing it again.
        showControls();
    }

    /**
     * Hiding or showing the overlay view.
     */
    protected void updateOverlayVisibility() {
        // Header and footer share one visibility. Hidden means GONE, so both give up their layout
        // space.
        int visibility = controlsVisible ? View.VISIBLE : View.GONE;
        topContainer.setVisibility(visibility);
        controlsContainer.setVisibility(visibility);
    }

    /***
     * Adjust the remote container's top margin to the current state.
     */
    protected void updateLayoutMargins() {
        // The cast needs remoteContainer to sit in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) remoteContainer.getLayoutParams();
        // The top margin, VideoCallFragment.sessionCounter px, applies only when the view is
        // raised, visible and full screen. It is set only while the margin is still 0, and it is
        // cleared only while the margin is above 0. These checks skip setLayoutParams, and the
        // relayout it triggers, when nothing would change.
        if (raised && getVisibility() == VISIBLE && screenMode == ScreenMode.FULL_SCREEN) {
            if (layoutParams.topMargin == 0) {
                layoutParams.setMargins(0, VideoCallFragment.sessionCounter, 0, 0);
                remoteContainer.setLayoutParams(layoutParams);
            }
            // Clear the layout margin.
        } else if (layoutParams.topMargin > 0) {
            layoutParams.setMargins(0, 0, 0, 0);
            remoteContainer.setLayoutParams(layoutParams);
        }
        //Set the container background color.
        ChatUtils.setViewBackgroundColor(remoteContainer, CommunicationFragmentImpl.layoutConfig.maxWidth);
    }

    /**
     * Refreshes the header from the service: the call-type icons and the call duration. Does
     * nothing without a service.
     */
    protected void updateHeader() {
        if (service != null) {
            updateCallButtons(service.getCallState());
            postTimer(service.getCallDuration());
        }
    }

    protected void updateTimer(long millisUntilFinished) {
        // Each label is optional, and a null label is skipped. Only timerLabel gets the tint.
        if (timerLabel != null) {
            //Set the time label value.
            ChatUtils.showDuration(timerLabel, millisUntilFinished, getResources());
            ChatUtils.tintText(timerLabel, CommunicationFragmentImpl.layoutConfig.maxHeight);
        }
        if (nameLabel != null) {
            //Set the time label value.
            ChatUtils.showDuration(nameLabel, millisUntilFinished, getResources());
        }
    }

    protected void attachTrack(final VideoTrack track) {
        // A null track changes nothing: the old track and the view's visibility stay as they were.
        if (track == null) {
            return;
        }
        videoTrack = track;
        // The sink comes from a different service getter for each runtime subclass. A view of any
        // other type stores the track and turns visible without wiring the renderer to a sink.
        if (this instanceof LocalVideoView) {
            VideoSinkProxy fragmentState = service.getFragmentState();
            fragmentState.setSink(renderer);
        } else if (this instanceof RemoteVideoView) {
            VideoSinkProxy remoteStats = service.getMediaStateListeners();
            remoteStats.setSink(renderer);
        } else if (this instanceof ScreenShareVideoView) {
            VideoSinkProxy remoteStats = service.getRemoteStats();
            remoteStats.setSink(renderer);
        }
        setVisibility(View.VISIBLE);
    }

    protected void refreshRenderer() {
        // renderHandler is created in initialize, so this needs initialize first. The refresh runs
        // 50 ms later on that handler's looper.
        renderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                renderer.refreshFromService();
            }
        }, 50);
    }

    /**
     * Same as animateTransition with stopCapture set to false.
     */
    protected void animateTo(boolean animate, Point size, Point corner) {
        animateTransition(animate, size, corner, false);
    }

    protected void animateTransition(boolean animate, final Point size, final Point corner, final boolean stopCapture) {
        // The animated path shows a still frame in place of the live renderer: the renderer is
        // hidden and the snapshot sits on top while the view changes size and position.
        if (animate) {
            final Bitmap bmp = renderer.captureFrame();  //Converts renderer content into bitmap
            snapshotView.setImageBitmap(bmp);   //Update the snapshotView's content with the bitmap.
            snapshotView.setVisibility(VISIBLE);
            snapshotView.bringToFront();
            renderer.setVisibility(INVISIBLE);
            // Width and height animate from the current measured size to size, in px, and write
            // each step into the layout params. The casts need a RelativeLayout parent.
            ValueAnimator widthAnimator = ValueAnimator.ofInt(getWidth(),
                    size.x);
            // When the width animation ends, the renderer is shown again under the snapshot and
            // refreshed. The fade then uncovers it.
            widthAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    renderer.setVisibility(VISIBLE);
                    refreshRenderer();
                }
            });
            widthAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams) getLayoutParams();
                            layoutParams.width = (Integer) animation
                                    .getAnimatedValue();
                            setLayoutParams(layoutParams);
                        }
                    });
            ValueAnimator heightAnimator = ValueAnimator.ofInt(getHeight(),
                    size.y);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) getLayoutParams();
                    layoutParams.height = (Integer) animation
                            .getAnimatedValue();
                    setLayoutParams(layoutParams);
                }
            });
            // Moves the view's x and y to corner at the same time as the resize.
            ObjectAnimator translateX = ObjectAnimator.ofFloat(
                    this, "x", corner.x);
            ObjectAnimator translateY = ObjectAnimator.ofFloat(
                    this, "y", corner.y);
            ObjectAnimator fade = ObjectAnimator.ofFloat(snapshotView,
                    "alpha", 0f).setDuration(100);
            // After the fade, the snapshot goes back to full alpha and is hidden, ready for the
            // next transition. Capture is stopped only at this point, and only when stopCapture is
            // set.
            fade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    snapshotView.setAlpha(1f);
                    snapshotView.setVisibility(INVISIBLE);
                    if (stopCapture) {
                        service.stopCaptureTask();
                    }
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            // Resize and move play together under the set's 400 ms duration, and the fade starts
            // after all of them.
            animatorSet
                    .play(widthAnimator)
                    .with(heightAnimator)
                    .with(translateX)
                    .with(translateY)
                    .before(fade);
            animatorSet.setDuration(400L).start();
        } else {
            // Without animation the view jumps: it gets new params of exactly size, moves to
            // corner, gets the same delayed refresh, and capture stops at once.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x,
                    size.y);
            setX(corner.x);
            setY(corner.y);
            setLayoutParams(params);
            refreshRenderer();
            if (stopCapture) {
                service.stopCaptureTask();
            }
        }
    }

    protected Point computePosition(final Point size, final Point offset) {
        Point finalPosition = new Point();
        // layoutConfig.flags picks the formula, and size is converted from dp to px. Any other
        // flag value leaves the position at (0, 0).
        int pos = CommunicationFragmentImpl.layoutConfig.flags;
        switch (pos) {
            case 3:
                finalPosition.x = ChatUtils.dpToPx(size.x);
                finalPosition.y = ChatUtils.dpToPx(size.y);
                break;
            case 6:
                // Measured back from the right edge. For example, a screen width of 1080,
                // dpToPx(size.x) of 40 and offset.x of 45 give x = 1080 - 40 - 45 = 995.
                finalPosition.x = screenSize.x - ChatUtils.dpToPx(size.x) - offset.x;
                finalPosition.y = ChatUtils.dpToPx(size.y);
                break;
            case 9:
                finalPosition.x = ChatUtils.dpToPx(size.x);
                // Measured up from the bottom edge in the same way, using screenSize.y and
                // offset.y.
                finalPosition.y = screenSize.y - ChatUtils.dpToPx(size.y) - offset.y;
                break;
            case 12:
                finalPosition.x = screenSize.x - ChatUtils.dpToPx(size.x) - offset.x;
                finalPosition.y = screenSize.y - ChatUtils.dpToPx(size.y) - offset.y;
                break;
            default:
        }
        return finalPosition;
    }

    /**
     * throw null raises a NullPointerException, so any view that reaches applyScreenMode must
     * override this.
     */
    protected void applyLayout() {
        // Not supported in the base view.
        throw null;
    }

    /**
     * Hide the controls (top header and footer buttons).
     */
    protected void hideControls() {
        // Once the overlay is down, repeated calls do nothing.
        if (overlayShown) {
            overlayShown = false;
            overlayContainer.clearAnimation();
            // Drops the pending fade and hide, so timers from an earlier showControls cannot fade
            // or hide a later overlay.
            overlayHandler.removeCallbacksAndMessages(null);
            remoteContainer.setVisibility(savedVisibility);
            overlayContainer.setVisibility(GONE);
            onControlsChanged();
        }
    }

    protected void release() {
        // Clears drawn annotations, reads both modes again from the current config, lets onInit
        // reset the view (it throws unless overridden), then hides the view.
        renderer.clearPaths();
        screenMode = detectScreenMode();
        windowSize = detectWindowSize();
        onInit();
        setVisibility(View.GONE);
    }

    protected void initLayout() {
        // Not supported in the base view.
        throw null;
    }

    protected void removeFromParent() {
        // Does nothing when the view has no parent.
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    protected void attachToParent() {
        // Move the view into the parent container
        if (LiveFragment.uiOptions.fixedPosition) return;
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            // A view can have only one parent, so it leaves any other parent before addView. If it
            // is already in parentContainer, there is nothing to do.
            if (parent == parentContainer) return;
            parent.removeView(this);
        }
        parentContainer.addView(this);
    }

    protected void showControls() {
        if (overlayShown) {
            hideControls();
        } else {
            // The overlay starts fading after 5 s and is hidden at 7 s, unless hideControls runs
            // first and drops both posts.
            overlayShown = true;
            overlayContainer.setVisibility(View.VISIBLE);
            onControlsChanged();
            overlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayContainer.startAnimation(fadeOutAnimation);
                }
            }, 5000L);
            overlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideControls();
                }
            }, 7000L);
        }
    }

    /**
     * Reads the renderers of the host's associateView and endUserView. Each one sends only if it
     * holds a stroke, so with nothing drawn, nothing is sent.
     */
    protected void updateAnnotationIcons() {
        //Send associate stream.
        sendRendererFrame(viewHolder.associateView.renderer, AnnotateStreamType.ASSOCIATE);
        //Send end user stream.
        sendRendererFrame(viewHolder.endUserView.renderer, AnnotateStreamType.END_USER);
    }

    protected void updateCallButtons(CommunicationService.CallState3 callState) {
        // Without a service nothing changes, the same guard that updateHeader keeps.
        if (service == null) {
            return;
        }
        // Update mic button.
        if (service.isMuted()) {
            micIcon.setImageResource(DrawableResources.topbar_external_audio);
            micIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_external));
            callButtonIcon.setImageResource(DrawableResources.topbar_inline_external_audio);
            callButtonIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_external));
        } else if (service.hasActiveVideoTrack() ||
                (callState == CommunicationService.CallState3.HELD
                        && service.isHeld())) {
            micIcon.setImageResource(DrawableResources.topbar_video);
            micIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_video_call));
            callButtonIcon.setImageResource(DrawableResources.topbar_inline_video);
            callButtonIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_video_call));
        } else if (service.isVideoEnabled()
                || (callState == CommunicationService.CallState3.HELD
                && service.isVideoPaused())) {
            micIcon.setImageResource(DrawableResources.topbar_screen_share);
            micIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_screenshare_call));
            callButtonIcon.setImageResource(DrawableResources.topbar_inline_screen_share);
            callButtonIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_screenshare_call));
        } else {
            // Audio-call icons are used when none of the conditions above hold.
            micIcon.setImageResource(DrawableResources.topbar_audio);
            micIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_call));
            callButtonIcon.setImageResource(DrawableResources.topbar_inline_audio);
            callButtonIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_call));
        }

        // Only micIcon is tinted here; callButtonIcon is left as set.
        ChatUtils.tintImage(micIcon, CommunicationFragmentImpl.layoutConfig.strokeWidth);
    }

    protected void postTimer(final long duration) {
        // Hands updateTimer to ChatUtils.runOnUiThread with the host activity, capturing the
        // duration.
        ChatUtils.runOnUiThread(viewHolder.getActivity(), new Runnable() {
            @Override
            public void run() {
                updateTimer(duration);
            }
        });
    }

    /**
     * Initialize the renderer.
     *
     * @param service the communication service.
     */
    protected void initRenderer(CommunicationService service) {
        // Scaling, mirroring and relayout are applied again on every call, so a later initRenderer
        // puts back aspect-fit scaling over any setScaling choice.
        if (!rendererInitialized) {
            renderer.init(service.getEglContext(), null);
            rendererInitialized = true;
        }
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderer.setMirror(false);
        renderer.requestLayout();
    }

    protected boolean isFullScreen() {
        // Returns false while the view is hidden, even in full-screen mode.
        return getVisibility() == VISIBLE && (screenMode == ScreenMode.FULL_SCREEN);
    }

    protected void onInit() {
        // Not supported in the base view.
        throw null;
    }

    /**
     * Called by showControls and hideControls after the overlay changes; empty here.
     */
    protected void onControlsChanged() {
        //No need to implement in base class.
    }

    /**
     * Full-size icon with 18 sp text. shrink halves the icon and uses 12 sp text.
     */
    protected void enlarge() {
        badgeIcon.setScaleX(1);
        badgeIcon.setScaleY(1);
        badgeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
    }

    protected void shrink() {
        badgeIcon.setScaleX(0.5f);
        badgeIcon.setScaleY(0.5f);
        badgeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
    }

    protected void setControlsVisible(boolean state) {
        // The state is set immediately, and the views follow on the UI thread, the same pattern as
        // setLayoutOffset.
        this.controlsVisible = state;
        ChatUtils.runOnUiThread(viewHolder.getActivity(), new Runnable() {
            @Override
            public void run() {
                updateOverlayVisibility();
            }
        });
    }

    /**
     * Must run before anything that reads viewHolder, screenSize, the handlers or
     * fadeOutAnimation. The no-argument Handler binds to the calling thread's looper, so delayed
     * overlay and render work runs on the thread that called initialize.
     */
    protected void initialize(VideoCallFragment viewHolder, ViewGroup parentContainer) {
        // Base initialization
        this.viewHolder = viewHolder;
        this.parentContainer = parentContainer;
        this.rotation = viewHolder.getOrientation();
        this.screenSize = viewHolder.getDisplaySize();
        viewHolder.getDisplayMinSide();
        fadeOutAnimation = AnimationUtils.loadAnimation(viewHolder.getActivity(), PrimaryResourceIds.primaryId);
        overlayHandler = new Handler();
        renderHandler = new Handler();
        offset.x = ChatUtils.dpToPx(15);
        offset.y = ChatUtils.dpToPx(56);
    }

    public Point getScreenSize() {
        return screenSize;
    }

    public ScreenMode getScreenMode() {
        return screenMode;
    }

    public WindowSize getWindowSize() {
        return windowSize;
    }

    /**
     * The choice lasts until the next initRenderer, which sets aspect fit again.
     */
    protected void setScaling(final RendererCommon.ScalingType scalingType) {
        renderer.setScalingType(scalingType);
        renderer.requestLayout();
    }

}
