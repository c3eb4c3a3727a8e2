/*
 * Base FrameLayout for a call video panel. It routes a WebRTC video track into a renderer,
 * switches between full-screen and normal child containers, and shows controls that fade and then
 * hide on timers. It also animates moves and resizes while a snapshot bitmap from the renderer
 * covers the view. attachToPanel must run before the methods that use the panel fragment, the
 * handlers or the fade animation, because it stores or creates them. The static resolvers read
 * screen mode and window size from shared CommunicationFragment state, and reset applies them
 * through layoutViews, which, like release, throws in this class.
 */
package oracle.live.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import oracle.live.api.CommunicationFragment;
import oracle.live.api.ScreenState;

import app.call.audio.CallUiHelper;
import lib.core.res.values.ids.AnimResources;
import app.res.ids.DrawableResources;
import app.res.ids.StringResourceIds;

import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

class VideoPanelView extends FrameLayout {
    protected ViewGroup frameContainer;
    protected ViewGroup bannerContainer;
    protected ViewGroup statusContainer;
    protected TextView titleText;
    protected ImageView topbarIcon;
    protected ImageView secondIcon;
    protected ImageView inlineIcon;
    protected TextView secondaryText;
    protected TextView subtitleText;
    protected ImageButton closeButton;
    protected ImageButton toggleButton;
    protected ViewGroup controlsContainer;
    protected ViewGroup primaryControls;
    protected ImageButton actionButton;
    protected ViewGroup secondaryControls;
    protected MceSurfaceViewRenderer renderer;
    protected VideoTrack videoTrack;
    /**
     * Guards renderer.init so the EGL setup in initRenderer happens once per view, however often
     * initRenderer is called.
     */
    private boolean rendererInitialized;
    protected ImageView snapshotView;
    protected ViewGroup fullScreenContainer;
    protected ViewGroup normalContainer;
    protected int panelWidth;
    protected Point panelSize;
    protected ScreenMode screenMode = ScreenMode.NORMAL_SCREEN;
    protected WindowSize windowSize = WindowSize.BIG_WINDOW;
    protected Handler renderHandler;
    protected ViewGroup parentContainer;
    protected Animation fadeAnimation;
    protected Context context;
    protected Handler hideHandler;
    protected boolean showTopMargin;
    /**
     * Static, so every panel shares one offset; each attachToPanel overwrites it.
     */
    protected static Point contentOffset = new Point();
    protected VideoPanelFragment panelFragment;
    protected ViewGroup bottomContainer;
    protected ImageView inlineIcon2;
    protected CommunicationService service;
    protected boolean controlsVisible = false;
    /**
     * Status container visibility, captured in applyScreenMode while controls are hidden and put
     * back by hideControls.
     */
    protected int savedVisibility = View.VISIBLE;
    protected boolean showOverlay;

    enum ScreenMode {
        FULL_SCREEN,
        NORMAL_SCREEN,
        MINIMAL_SCREEN
    }

    enum WindowSize {
        BIG_WINDOW,
        SMALL_WINDOW
    }

    public VideoPanelView(Context context) {
        super(context);
        this.context = context;
    }

    public VideoPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Does nothing unless the renderer holds a stream. The aspect ratio is panel width over
     * height: a 1080 by 1920 panel gives 0.5625. Nulling the stream afterwards makes a second call
     * for the same renderer a no-op until a new stream is set.
     */
    private void clearRenderer(MceSurfaceViewRenderer renderer, CallEventListener event) {
        // Notify App
        if (null != renderer.videoStream) {
            float aspectRatio = (float) panelFragment.getPanelSize().x / (float) panelFragment.getPanelSize().y;
            service.notifyVideoViewChanged(event, CallViewListener.VIDEO, panelFragment.getPanelWidth(), aspectRatio, renderer.getWidth(), renderer.getHeight(), renderer.streamInfo);
            // Reset the renderer
            renderer.videoStream = null;
            renderer.streamInfo = null;
        }
    }

    /**
     * forceFullScreen wins over the fullScreen flag. With neither flag set the mode is
     * NORMAL_SCREEN, so MINIMAL_SCREEN never comes from here.
     */
    public static VideoPanelView.ScreenMode resolveScreenMode() {
        ScreenState state = CommunicationFragment.screenState;
        if (state.forceFullScreen) {
            return VideoPanelView.ScreenMode.FULL_SCREEN;
        } else {
            return state.fullScreen ? VideoPanelView.ScreenMode.FULL_SCREEN : VideoPanelView.ScreenMode.NORMAL_SCREEN;
        }
    }

    /**
     * SMALL_WINDOW only when a service exists, the call is not outgoing and the media type is
     * audio only. A null service, or any other case, gives BIG_WINDOW.
     */
    public static VideoPanelView.WindowSize resolveWindowSize() {
        CommunicationService service = CommunicationService.getInstance();
        if (null != service &&
                !service.isOutgoing() &&
                CommunicationFragment.callOptions.mediaType== MediaType.AUDIO_ONLY) {
            return WindowSize.SMALL_WINDOW;
        }
        return WindowSize.BIG_WINDOW;
    }

    /**
     * Only positions 3, 6, 9 and 12 are handled; any other value returns (0, 0). targetSize goes
     * through toDp, but panelSize and fixedOffset are used as they are. For position 6 with
     * panelSize.x 1000, a converted target x of 40 and fixedOffset.x 100, offset.x is 1000 - 40 -
     * 100 = 860.
     */
    protected Point computeOffset(Point targetSize, Point fixedOffset) {
        Point offset = new Point();
        int inlinePosition = CommunicationFragmentImpl.appearance.inlinePosition;
        switch (inlinePosition) {
            case 3:
                offset.x = CallUiHelper.toDp(targetSize.x);
                offset.y = CallUiHelper.toDp(targetSize.y);
                break;
            case 6:
                offset.x = panelSize.x - CallUiHelper.toDp(targetSize.x) - fixedOffset.x;
                offset.y = CallUiHelper.toDp(targetSize.y);
                break;
            case 9:
                offset.x = CallUiHelper.toDp(targetSize.x);
                offset.y = panelSize.y - CallUiHelper.toDp(targetSize.y) - fixedOffset.y;
                break;
            case 12:
                offset.x = panelSize.x - CallUiHelper.toDp(targetSize.x) - fixedOffset.x;
                offset.y = panelSize.y - CallUiHelper.toDp(targetSize.y) - fixedOffset.y;
                break;
        }
        return offset;
    }

    /**
     * Empty hook that applyScreenMode calls after switching containers.
     */
    protected void updateLayout() {}

    /**
     * Posts to the host activity's UI thread, so it can be called from any thread; duration is
     * captured as final for the runnable.
     */
    protected void scheduleTimeUpdate(final long duration) {
        final Activity activity = panelFragment.getHostActivity();
        CallUiHelper.runOnUiThread(activity, new Runnable() {

            @Override
            public void run() {
                updateTimeText(duration);
            }
        });
    }

    /**
     * Checks run in priority order: external audio first, then remote video or a held call, then
     * preview or a held transferred call, and plain audio otherwise. Both icons get an image and a
     * description, but only topbarIcon is tinted.
     */
    protected void updateIconForState(CommunicationService.CallState state) {
        if(null == service) return;

        if (service.isExternalAudio()) {
            topbarIcon.setImageResource(DrawableResources.topbar_external_audio);
            topbarIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_external));

            inlineIcon.setImageResource(DrawableResources.topbar_inline_external_audio);
            inlineIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_external));
        } else if (service.hasRemoteVideo() ||
                (CommunicationService.CallState.HELD == state && 
                service.isCallHeld())) {
            topbarIcon.setImageResource(DrawableResources.topbar_video);
            topbarIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_video_call));

            inlineIcon.setImageResource(DrawableResources.topbar_inline_video);
            inlineIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_video_call));
        } else if (service.isPreviewEnabled() ||
                (CommunicationService.CallState.HELD == state && 
                service.isCallTransferred())) {
            topbarIcon.setImageResource(DrawableResources.topbar_screen_share);
            topbarIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_screenshare_call));

            inlineIcon.setImageResource(DrawableResources.topbar_inline_screen_share);
            inlineIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_screenshare_call));
        } else {
            topbarIcon.setImageResource(DrawableResources.topbar_audio);
            topbarIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_call));

            inlineIcon.setImageResource(DrawableResources.topbar_inline_audio);
            inlineIcon.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_call));
        }

        CallUiHelper.setIconColor(topbarIcon, CommunicationFragmentImpl.appearance.iconColor);
    }

    /**
     * Initialization happens once, but scaling, mirroring and a relayout are reapplied on every
     * call, so calling again restores these settings.
     */
    protected void initRenderer(CommunicationService service) {
        if (!rendererInitialized) {
            renderer.init(service.getEglBaseContext(), null);
            rendererInitialized = true;
        }
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderer.setMirror(false);
        renderer.requestLayout();
    }

    /**
     * Both no-argument Handlers bind to the looper of the calling thread, so this must run on a
     * thread that has one, usually the UI thread, for the timers and refreshes posted later.
     */
    protected void attachToPanel(VideoPanelFragment panelFragment, ViewGroup parentContainer) {
        this.panelFragment = panelFragment;
        this.parentContainer = parentContainer;

        panelWidth = panelFragment.getPanelWidth();
        panelSize = panelFragment.getPanelSize();

        panelFragment.getPanelResources();
        fadeAnimation = AnimationUtils.loadAnimation(
                panelFragment.getHostActivity(), AnimResources.content_fade);
        hideHandler = new Handler();

        renderHandler = new Handler();

        // Both values go through CallUiHelper.toDp and land in the shared static point, replacing
        // whatever another panel set.
        contentOffset.x = CallUiHelper.toDp(15);
        contentOffset.y = CallUiHelper.toDp(56);
    }

    public void setScreenMode(VideoPanelView.ScreenMode screenMode) {
        this.screenMode = screenMode;
    }

    public void setWindowSize(VideoPanelView.WindowSize windowSize) {
        this.windowSize = windowSize;
    }

    protected void applyScalingType(RendererCommon.ScalingType scalingType) {
        renderer.setScalingType(scalingType);
        renderer.requestLayout();
    }

    /**
     * A null track is ignored, which leaves the previous track and visibility untouched. The sink
     * is chosen by the runtime subclass; for any other type the track is stored but the renderer
     * is attached to no sink.
     */
    protected void setVideoTrack(VideoTrack videoTrack) {
        if (null == videoTrack) {
            return;
        }
        this.videoTrack = videoTrack;
        if (this instanceof LocalVideoView) {
            VideoSinkProxy proxy = service.getLocalVideoSink();
            proxy.setSink(renderer);
        } else if (this instanceof RemoteVideoView) {
            VideoSinkProxy proxy = service.getRemoteVideoSink();
            proxy.setSink(renderer);
        } else if (this instanceof ScreenShareVideoView) {
            VideoSinkProxy proxy = service.getScreenShareVideoSink();
            proxy.setSink(renderer);
        }
        setVisibility(View.VISIBLE);
    }
    
    /**
     * The flag is set at once, but the views change later on the UI thread through
     * updateOverlayVisibility.
     */
    protected void setOverlayVisible(boolean show) {
        showOverlay = show;
        CallUiHelper.runOnUiThread(panelFragment.getHostActivity(), new Runnable() {
            @Override
            public void run() {
                updateOverlayVisibility();
            }
        });
    }

    protected void animateTransition(boolean playAnimation, Point desSize, Point desLocation) {
        animateTransitionWithCallback(playAnimation, desSize, desLocation, false);
    }

    /**
     * Animated path: the renderer is hidden and a snapshot bitmap is shown on top while size and
     * position change. The renderer reappears when the width animation ends and is refreshed 50 ms
     * later.
     */
    protected void animateTransitionWithCallback(boolean playAnimation, Point desSize, Point desLocation, final boolean endCall) {
        if (playAnimation) {

            Bitmap snapshot = renderer.getSnapshot();

            snapshotView.setImageBitmap(snapshot);
            snapshotView.setVisibility(VISIBLE);
            snapshotView.bringToFront();

            renderer.setVisibility(INVISIBLE);

            ValueAnimator widthAnim = ValueAnimator.ofInt(
                    getWidth(), desSize.x);
            widthAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    renderer.setVisibility(VISIBLE);

                    // Refresh renderer
                    scheduleRendererRefresh();
                }
            });
            widthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The cast requires the parent to be a RelativeLayout. Params are changed and
                    // set back on every frame so each new width triggers a layout.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.width = (int) animation.getAnimatedValue();
                    setLayoutParams(params);
                }
            });

            ValueAnimator heightAnim = ValueAnimator.ofInt(
                    getHeight(), desSize.y);
            heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.height = (int) animation.getAnimatedValue();
                    setLayoutParams(params);
                }
            });

            ObjectAnimator translateXAnim = ObjectAnimator.
                    ofFloat(this, "x", desLocation.x);
            ObjectAnimator translateYAnim = ObjectAnimator.
                    ofFloat(this, "y", desLocation.y);

            ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(snapshotView, "alpha",  0f).
                    setDuration(100);

            disappearAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Alpha is restored after hiding so the next snapshot starts opaque. When
                    // endCall is set, the connection is disposed only after the fade has finished.
                    snapshotView.setAlpha(1.0f);
                    snapshotView.setVisibility(INVISIBLE);

                    if (endCall) service.disposeConnection();  
                }
            });

            AnimatorSet set = new AnimatorSet();
            set.play(widthAnim).
                    with(heightAnim).
                    with(translateXAnim).
                    with(translateYAnim).
                    before(disappearAnim);
            // AnimatorSet.setDuration applies to every child, which overrides the fade's 100 ms.
            // The resize and move take 400 ms, then the fade takes another 400 ms, about 800 ms in
            // all.
            set.setDuration(400).start();
        } else {
            // Without animation, fresh layout params replace the old ones, and a requested dispose
            // happens at once.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(desSize.x, desSize.y);
            setX(desLocation.x);
            setY(desLocation.y);
            setLayoutParams(params);
            scheduleRendererRefresh();
            
            if (endCall) service.disposeConnection();
        }
    }

    /**
     * Clearing every callback on hideHandler cancels the pending fade and hide runnables from
     * toggleControls, so an old timer cannot hide controls that are shown again later.
     * onControlsShown is called here too, so it runs on both show and hide.
     */
    protected void hideControls() {
        if (controlsVisible) {
            controlsVisible = false;
            controlsContainer.clearAnimation();
            hideHandler.removeCallbacksAndMessages(null);
            statusContainer.setVisibility(savedVisibility);
            controlsContainer.setVisibility(GONE);
            onControlsShown();
        }
    }

    protected void onControlsShown() {}

    /**
     * Either text view may be absent; only titleText is recoloured.
     */
    protected void updateTimeText(long duration) {
        if (null != titleText) {
            CallUiHelper.setDurationText(titleText, duration, getResources());
            CallUiHelper.setTextColor(titleText, CommunicationFragmentImpl.appearance.textColor);
        }
        if (null != subtitleText) {
            CallUiHelper.setDurationText(subtitleText, duration, getResources());
        }
    }

    /**
     * Pairs with shrinkBadge: full scale and 18sp here, half scale and 12sp there.
     */
    protected void enlargeBadge() {
        secondIcon.setScaleX(1.0f);
        secondIcon.setScaleY(1.0f);
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
    }

    protected void shrinkBadge() {
        secondIcon.setScaleX(0.5f);
        secondIcon.setScaleY(0.5f);
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
    }

    /**
     * The flag is stored at once; updateStatusMargin recomputes the margin later on the UI thread.
     */
    protected void setShowTopMargin(boolean show) {
        showTopMargin = show;
        final Activity activity = panelFragment.getHostActivity();
        CallUiHelper.runOnUiThread(activity, new Runnable() {

            public void run() {
                updateStatusMargin();
            }
        });
    }

    /**
     * Mode and size are read again from shared state before layoutViews, which throws in this
     * class; the view ends up GONE.
     */
    protected void reset() {
        renderer.resetFrame();
        screenMode = resolveScreenMode();
        windowSize = resolveWindowSize();
        layoutViews();
        setVisibility(GONE);
    }

    protected void release() {
        throw new RuntimeException("Unimplement");
    }

    /**
     * Casts the parent to ViewGroup; with no parent nothing happens.
     */
    protected void removeFromParent() {
        ViewParent parent = getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    /**
     * Skipped entirely with a custom layout. If the view is already inside parentContainer it
     * returns at once; otherwise it first leaves its current parent, because Android lets a view
     * have only one parent.
     */
    protected void attachToContainer() {
        if (CommunicationFragment.callOptions.customLayout) return;

        ViewParent parent = getParent();
        if (parent != null) {
            ViewGroup parentView = (ViewGroup) parent;
            if (parentView == parentContainer) {
                return;
            }
            parentView.removeView(this);
        }
        parentContainer.addView(this);
    }

    /**
     * Visibility is captured only while controls are hidden, so the value hideControls restores
     * predates the controls. MINIMAL_SCREEN changes neither container. The closing toggleControls
     * hides controls that were showing and shows them otherwise.
     */
    protected void applyScreenMode() {
        if (!controlsVisible) {
            savedVisibility = statusContainer.getVisibility();
        }
        if (screenMode == ScreenMode.FULL_SCREEN) {
            normalContainer.setVisibility(View.GONE);
            fullScreenContainer.setVisibility(View.VISIBLE);
        } else if (screenMode == ScreenMode.NORMAL_SCREEN) {
            fullScreenContainer.setVisibility(View.GONE);
            normalContainer.setVisibility(View.VISIBLE);
        }
        updateLayout();
        toggleControls();
    }

    /**
     * Timeline after a show: at 5 s the fade animation starts, and at 7 s hideControls runs. Both
     * runnables sit on hideHandler, so hiding early cancels them.
     */
    protected void toggleControls() {
        if (controlsVisible) {
            hideControls();
            return;
        }
        controlsVisible = true;
        controlsContainer.setVisibility(VISIBLE);
        onControlsShown();
        hideHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                controlsContainer.startAnimation(fadeAnimation);
            }
        }, 5 * 1000);

        hideHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideControls();
            }
        }, 7 * 1000);
    }

    protected void updateOverlayVisibility() {
        // GONE rather than INVISIBLE, so hidden controls take no layout space.
        int visibility = showOverlay ? View.VISIBLE : View.GONE;
        primaryControls.setVisibility(visibility);
        secondaryControls.setVisibility(visibility);
    }

    /**
     * The top margin equals the status bar height only when the margin is wanted, the view is
     * visible and the mode is full screen. The topMargin checks skip setting params, and so a
     * relayout, when nothing would change. The background colour is reapplied every time.
     */
    protected void updateStatusMargin() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusContainer.getLayoutParams();
        if (!showTopMargin || getVisibility() != VISIBLE || screenMode != ScreenMode.FULL_SCREEN) {
            if (params.topMargin > 0) {
                params.setMargins(0, 0, 0, 0);
                statusContainer.setLayoutParams(params);
            }
        } else {
            if (params.topMargin == 0) {
                params.setMargins(0, VideoPanelFragment.statusBarHeight, 0, 0);
                statusContainer.setLayoutParams(params);
            }
        }

        CallUiHelper.setViewBackgroundColor(statusContainer, CommunicationFragmentImpl.appearance.statusColor);
    }

    /**
     * The remote renderer is reported with the ASSOCIATE event and the local one with END_USER;
     * each is skipped if it holds no stream.
     */
    protected void subscribeParticipants() {
        VideoPanelFragment fragment = panelFragment;
        clearRenderer(fragment.remoteVideoView.renderer, CallEventListener.ASSOCIATE);
        clearRenderer(fragment.localVideoView.renderer, CallEventListener.END_USER);
    }

    /**
     * Delayed by 50 ms on renderHandler; both paths of animateTransitionWithCallback call it after
     * the size change.
     */
    protected void scheduleRendererRefresh() {
        renderHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                renderer.refreshFrame();
            }
        }, 50);
    }

    public Point getPanelSize() {
        return panelSize;
    }

    public VideoPanelView.ScreenMode getScreenMode() {
        return screenMode;
    }

    public VideoPanelView.WindowSize getWindowSize() {
        return windowSize;
    }

    /**
     * True only when the view is shown and in full-screen mode; NORMAL_SCREEN and MINIMAL_SCREEN
     * both give false.
     */
    protected boolean isFullScreenVisible() {
        return getVisibility() == View.VISIBLE && screenMode == ScreenMode.FULL_SCREEN;
    }

    protected void layoutViews() {
        throw new RuntimeException("Unimplement");
    }
}
