/*
 * Shows the remote participant's video during a call and moves it between full-screen, normal
 * (floating, draggable), small-window and minimal layouts, keeping a companion LocalVideoView
 * placed to match. Construction binds the child views; attach must then supply the fragment,
 * parent container and local view, and initRenderer binds the CommunicationService that most
 * methods dereference. Incoming tracks enter through onVideoTrackArrive, which stores the track
 * and, once a service exists, picks visibility and layout from the service state. Each layout
 * method sets screenMode and windowSize, calls onInit to report them to the service, then
 * refreshes overlays, margins and the base-class mode.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

import app.live.view.LiveFragment;
import app.live.call.MediaConfig;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;

class RemoteVideoView extends BaseVideoView {

	private static final String TAG = RemoteVideoView.class.getCanonicalName();

	private static final Localisation stringResolver = Localisation.getInstance();

	/**
	 * Null until attach runs, so the button handlers and every layout method that touches the
	 * local view require attach first.
	 */
	protected LocalVideoView localVideoView;
	protected ViewGroup normalScreenContainer;
	protected ViewGroup fullScreenContainer2;
	protected ViewGroup overlayContainer2;
	protected ViewGroup minimalContainer;
	protected TextView nameLabel2;
	protected TextView titleLabel;
	protected TextView subtitleLabel;
	protected DraggableTouchListener touchListener;
	/**
	 * Top offset captured in attach; updateLayoutMargins shifts offset.y away from this value
	 * while sharing is raised and resets it afterwards.
	 */
	protected int initialY;
	
	public RemoteVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindViews();
	}

	/**
	 * Called once from the constructor: inflates the layout into this view and fills the
	 * base-class fields. The snapshot and the inline container start hidden, so the full-screen
	 * container is what shows first.
	 */
	private void bindViews() {
		FrameLayout.inflate(getContext(), R.layout.remote_video_view, this);
		rightContainer = (ViewGroup) findViewById(IdResources.remote_video_container);
		renderer = (MceSurfaceViewRenderer) findViewById(IdResources.remote_video);
		renderer.setVideoView(this);
		snapshotView = (ImageView) findViewById(IdResources.remote_video_snapshot);
		snapshotView.setVisibility(ViewGroup.GONE);
		remoteContainer = (ViewGroup) findViewById(IdResources.remote_content_container);
		
		speakerButton = (ImageButton) findViewById(IdResources.remote_full_screen_btn);
		// Acts only in full screen, switching to normal screen with animation; taps in other modes
		// do nothing.
		speakerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (screenMode == ScreenMode.FULL_SCREEN) {
					showNormalScreen(false);
				}
			}
		});
		
		muteButton = (ImageButton) findViewById(IdResources.remote_inline_full_screen_btn);
		// Acts only in normal screen, switching to full screen with animation.
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (screenMode == ScreenMode.NORMAL_SCREEN) {
					showFullScreen(false);
				}
			}
		});
		
		endCallButton = (ImageButton) findViewById(IdResources.remote_inline_minimal_screen_btn);
		// Collapses this view and then the local view, whatever the current mode.
		endCallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMinimal();
				localVideoView.minimize();
			}
		});
		
		nameLabel2 = (TextView) findViewById(IdResources.remote_callee_name);
		titleLabel = (TextView) findViewById(IdResources.remote_title);
		subtitleLabel = (TextView) findViewById(IdResources.remote_inline_callee_name);
		micIcon = (ImageView) findViewById(IdResources.remote_top_bar_call_type);
		callButtonIcon = (ImageView) findViewById(IdResources.remote_inline_top_bar_call_type);
		timerLabel = (TextView) findViewById(IdResources.remote_duration);
		nameLabel = (TextView) findViewById(IdResources.remote_inline_duration);
		topContainer = (ViewGroup) findViewById(IdResources.remote_top_bar);
		TextView endCallLabel = (TextView) findViewById(IdResources.remote_label_record);
		endCallLabel.setText(stringResolver.getString(StringResourceIds.application_universal_label_record));
		controlsContainer = (ViewGroup) findViewById(IdResources.remote_bottom_bar);

		((TextView) findViewById(IdResources.remote_inline_label_record)).setText(stringResolver.getString(StringResourceIds.application_universal_label_record));

		fullScreenContainer = (ViewGroup) findViewById(IdResources.remote_full_container);
		normalContainer = (ViewGroup) findViewById(IdResources.remote_inline_container);
		normalContainer.setVisibility(ViewGroup.GONE);

		overlayContainer = (ViewGroup) findViewById(IdResources.remote_inline_top_bar);
		fullScreenContainer2 = (ViewGroup) findViewById(IdResources.remote_full_inline_local_container);
		normalScreenContainer = (ViewGroup) findViewById(IdResources.remote_normal_inline_local_container);
		minimalContainer = (ViewGroup) findViewById(IdResources.remote_inline_local_container);
		avatarIcon = (ImageView) findViewById(IdResources.remote_pause_video_icon);
		badgeIcon = (ImageView) findViewById(IdResources.remote_reconnecting_icon);
		badgeLabel = (TextView) findViewById(IdResources.remote_reconnecting_txt);
		badgeLabel.setText(stringResolver.getString(StringResourceIds.application_universal_label_reconnecting));

		overlayContainer2 = (ViewGroup) findViewById(IdResources.remote_pause_video_view);

		ProgressBar progressBar = (ProgressBar) findViewById(IdResources.remote_loading_video_spinner);

		// Dragging is switched on or off by each layout method, so the initial state is overridden
		// by the first mode change.
		touchListener = new DraggableTouchListener(this);
		setOnTouchListener(touchListener);
	}

	@Override
	protected void updateOverlayVisibility() {
		super.updateOverlayVisibility();

		// In compact layout the bottom bar stays hidden even when the base class has just made the
		// controls visible.
		if (controlsVisible && LiveFragment.uiOptions.compactLayout) {
			controlsContainer.setVisibility(ViewGroup.GONE);
		}
	}

	@Override
	protected void updateLayoutMargins() {
		super.updateLayoutMargins();

		// Shift the shared top offset while sharing is raised in full screen, restore it otherwise
		boolean changed = false;
		// The equality check applies the shift only once: with initialY 40 and sessionCounter 12,
		// offset.y becomes 52, and later calls leave it at 52 until the condition fails and it is
		// reset to 40.
		if (raised && getVisibility() == View.VISIBLE && screenMode == ScreenMode.FULL_SCREEN) {
			if (offset.y == initialY) {
				changed = true;
				offset.y = initialY + VideoCallFragment.sessionCounter;
			}
		}
		else if (offset.y > initialY) {
			changed = true;
			offset.y = initialY;
		}
		
		// The local view is moved only when the offset actually changed, and never while it is in
		// full screen.
		if (changed && localVideoView.resolveSize(null) == null && localVideoView.screenMode != ScreenMode.FULL_SCREEN) {
			localVideoView.setY(offset.y);
		}
	}

	@Override
	protected void attachTrack(VideoTrack track) {
		// No track is attached while the local view reports full mode; onVideoTrackArrive attaches
		// it after calling exitCallMode.
		if (localVideoView.isFullMode) {
			return;
		}
		
		super.attachTrack(track);
	}
	
	/**
	 * Sizes are given in dp and converted to pixels, both 4:3: 200x150 dp when smallSize is true
	 * (showNormalScreen passes true when the local view is hidden), otherwise 260x195 dp.
	 */
	protected Point computeBigSize(boolean smallSize) {
		Point ret = new Point();
		if (smallSize) {
			ret.x = ChatUtils.dpToPx(200);
			ret.y = ChatUtils.dpToPx(150);
		}
		else {
			ret.x = ChatUtils.dpToPx(260);
			ret.y = ChatUtils.dpToPx(195);
		}
		return ret;
	}

	/**
	 * A preview size from the service replaces the position entirely; without a service or preview
	 * size, the same Point object is returned unchanged.
	 */
	protected Point adjustToService(Point position) {
		Point ret = position;
		
		if (service != null) {
			Point previewSize = service.getPreviewSize();
			if (previewSize != null) {
				ret = previewSize;
			}
		}
		
		return ret;
	}

	/**
	 * Depends only on the local view: visible in full screen gives 150x111 dp, visible in normal
	 * screen gives 100x75 dp, and any other case returns (0, 0).
	 */
	protected Point computeSmallSize() {
		Point ret = new Point();
		if (localVideoView.getVisibility() == View.VISIBLE && localVideoView.screenMode == ScreenMode.FULL_SCREEN) {
			ret.x = ChatUtils.dpToPx(150);
			ret.y = ChatUtils.dpToPx(111);
		}
		else if (localVideoView.getVisibility() == View.VISIBLE && localVideoView.screenMode == ScreenMode.NORMAL_SCREEN) {
			ret.x = ChatUtils.dpToPx(100);
			ret.y = ChatUtils.dpToPx(75);
		}
		return ret;
	}
	
	/**
	 * initialY is read after the base initialize so it records the offset that initialize leaves.
	 */
	public void attach(VideoCallFragment videoCallFragment, ViewGroup parentContainer2, LocalVideoView localVideoView2) {
		super.initialize(videoCallFragment, parentContainer2);
		localVideoView = localVideoView2;
		initialY = offset.y;
	}

	/**
	 * Requires a bound service; the same name fills both the full-screen label and the inline
	 * subtitle.
	 */
	protected void updateNameLabels() {
		String name = service.getFormattedCallerName();
		nameLabel2.setText(name);
		ChatUtils.tintText(nameLabel2, CommunicationFragmentImpl.layoutConfig.maxHeight);
		subtitleLabel.setText(name);
	}

	protected void updateTitle() {
		if (service.isSharingAllowed()) {
			titleLabel.setText(LiveFragment.getDeviceInfo("title"));
		}
	}

	/**
	 * Adds the view when it has no parent, moves it and brings it to the front when it is in
	 * another group, and does nothing when it is already in parent2.
	 */
	protected void moveToGroup(ViewGroup parent2) {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent == null) {
			parent2.addView(RemoteVideoView.this);
		}
		else if (parent != parent2) {
			parent.removeView(RemoteVideoView.this);
			parent2.addView(RemoteVideoView.this);
			RemoteVideoView.this.bringToFront();
		}
	}

	protected void onVideoTrackArrive(VideoTrack track) {
		if (track == null) {
			Log.d(TAG, "track is null, skip to onVideoTrackArrive.");
			return;
		}
		
		// Stored before the service check so a track that arrives early is still kept.
		videoTrack = track;
		// Before initRenderer has given the view its service, the track is only kept.
		if (service == null) {
			return;
		}
		service.getMediaStateListeners().setSink(renderer);
		
		// When the local view was in full mode it leaves that mode, the remote track is reattached
		// from the service, and visibility follows the media direction: sendrecv or recvonly shows
		// this view, anything else hides it. Outside compact layout the method returns here
		// without rebinding renderers.
		if (localVideoView.isFullMode) {
			localVideoView.exitCallMode();
			if (service == null || !service.isAudioVideo()) {
				return;
			}
			attachTrack(service.getRemoteVideoTrack());
			MediaConfig.Direction currentDirection = service.computeMediaDirection();
			if (currentDirection == MediaConfig.Direction.sendrecv || currentDirection == MediaConfig.Direction.recvonly) {
				setVisibility(View.VISIBLE);
			}
			else {
				setVisibility(View.GONE);
			}

			if (!LiveFragment.uiOptions.compactLayout) {
				if (detectScreenMode() == ScreenMode.FULL_SCREEN) {
					showFullScreen(true);
				} else {
					showNormalScreen(false);
				}
				return;
			}
		}
		else {
			// Otherwise local media on the service hides this view; if there is none and the view
			// was hidden, it is shown and its saved mode is applied again.
			if (service != null && service.hasLocalMedia()) {
				setVisibility(View.GONE);
			}
			else if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
				applyScreenState();
			}
		}
		
		// Both renderers are rebound to the service and the local view is laid out full-screen.
		initRenderer(service);
		localVideoView.initRenderer(service);
		localVideoView.layoutFullScreen();
	}
	
	/**
	 * Replays the stored screenMode through the matching enter method; any other value leaves the
	 * layout untouched.
	 */
	protected void applyScreenState() {
		if (screenMode == ScreenMode.NORMAL_SCREEN) {
			enterNormalScreen();
		}
		else if (screenMode == ScreenMode.FULL_SCREEN) {
			enterFullScreen();
		}
		else if (screenMode == ScreenMode.MINIMAL_SCREEN) {
			enterMinimalScreen();
		}
	}

	/**
	 * Detaches the sink only when a track was received, and needs a bound service in that case.
	 */
	protected void releaseVideoTrack() {
		if (videoTrack != null) {
			service.getMediaStateListeners().setSink(null);
		}
	}

	protected void showContainer() {
		if (overlayContainer2.getVisibility() != View.VISIBLE) {
			overlayContainer2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * In compact layout the view is moved into parentContainer before the visibility check, so a
	 * hidden view is still reparented.
	 */
	protected void showFullScreen(boolean skipAnimation) {
		if (LiveFragment.uiOptions.compactLayout) {
			moveToGroup(parentContainer);
		}

		if (getVisibility() != View.VISIBLE) {
			return;
		}

		avatarIcon.setScaleX(1.f);
		avatarIcon.setScaleY(1.f);
		enlarge();
		hideControls();

		Point size = new Point(parentContainer.getWidth(), parentContainer.getHeight());
		// The view jumps straight to full size when animation is skipped, when it is already full
		// screen, or in compact layout; otherwise it animates to the parent's size at (0, 0).
		if (skipAnimation || screenMode == ScreenMode.FULL_SCREEN || LiveFragment.uiOptions.compactLayout) {
			setX(0);
			setY(0);
			setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		else {
			animateTo(true, size, new Point(0, 0));
		}
		renderer.setZOrderMediaOverlay(false);

		screenMode = ScreenMode.FULL_SCREEN;
		windowSize = WindowSize.BIG_WINDOW;
		onInit();
		touchListener.setDraggable(false);
		updateOverlayVisibility();
		updateLayoutMargins();
		applyScreenMode();

		if (localVideoView.getVisibility() == View.VISIBLE) {
			Point lvSize = localVideoView.getMinimizedSize();
			// The local view goes to the top-right corner: with screen width 1080, offset.x 24 and
			// a minimized width 300, x is 1080 - 24 - 300 = 756 and y is offset.y.
			final Point lvDestination = localVideoView.resolveSize(new Point(screenSize.x - offset.x - lvSize.x, offset.y));
			// A local view that was minimal is minimized again instead of being placed in the
			// full-screen container.
			boolean fallback = localVideoView.screenMode == ScreenMode.MINIMAL_SCREEN;
			if (fallback) {
				localVideoView.minimize();
			}
			else {
				localVideoView.setSmallWindow(true, lvSize, lvDestination, WindowSize.SMALL_WINDOW);
				localVideoView.moveToContainer(fullScreenContainer2);
			}
		}

		viewHolder.onConnectionStateChanged(service.getCallState3());
		// When sharing is allowed, the title replaces the name label and the speaker button is
		// hidden.
		if (service.isSharingAllowed()) {
			speakerButton.setVisibility(ViewGroup.GONE);
			nameLabel2.setVisibility(ViewGroup.GONE);
			titleLabel.setVisibility(ViewGroup.VISIBLE);
		}
		else {
			speakerButton.setVisibility(ViewGroup.VISIBLE);
			ChatUtils.tintImage(speakerButton, CommunicationFragmentImpl.layoutConfig.strokeWidth);
			nameLabel2.setVisibility(ViewGroup.VISIBLE);
			titleLabel.setVisibility(ViewGroup.GONE);
		}
	}

	protected void showMinimal() {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		
		// Zero-size layout params collapse the view without changing its visibility, so later
		// calls that require VISIBLE still act on it.
		setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		screenMode = ScreenMode.MINIMAL_SCREEN;
		onInit();
	}

	/**
	 * Animates only when leaving full screen; the target size follows computeBigSize and the
	 * position comes from the default position or the service preview size.
	 */
	protected void showNormalScreen(boolean forcedMinimal) {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		
		avatarIcon.setScaleX(.5f);
		avatarIcon.setScaleY(.5f);
		shrink();
		hideControls();

		boolean smallSize = (localVideoView.getVisibility() != View.VISIBLE);
		final Point size = computeBigSize(smallSize);
		Point destination = adjustToService(computePosition(VideoCallFragment.defaultPosition, size));
		animateTo(this.screenMode == ScreenMode.FULL_SCREEN, size, destination);
		renderer.setZOrderMediaOverlay(false);

		screenMode = ScreenMode.NORMAL_SCREEN;
		windowSize = WindowSize.BIG_WINDOW;
		onInit();
		touchListener.setDraggable(true);
		updateOverlayVisibility();
		updateLayoutMargins();
		applyScreenMode();

		if (localVideoView.getVisibility() == View.VISIBLE) {
			Point lvSize = localVideoView.getMinimizedSize();
			Point lvDestination = new Point();
			lvDestination.x = 0;
			lvDestination.y = 0;
			boolean quickly = false;
			// The local view is minimized again only when it was minimal and the caller did not
			// pass forcedMinimal; otherwise it is pinned at (0, 0) inside the normal-screen
			// container.
			if (localVideoView.screenMode == ScreenMode.MINIMAL_SCREEN) {
				quickly = (forcedMinimal == false);
			}
			if (quickly) {
				localVideoView.minimize();
			}
			else {
				localVideoView.setSmallWindow(false, lvSize, lvDestination, WindowSize.SMALL_WINDOW);
				localVideoView.moveToContainer(normalScreenContainer);
			}
		}

		viewHolder.onConnectionStateChanged(service.getCallState3());
	}

	/**
	 * Turns this view into a bordered overlay inside the local view's preview container; the move
	 * into that container happens last, after all sizing and state updates.
	 */
	protected void showSmallWindow(boolean animation, Point size, Point destination, WindowSize window) {
		hideControls();
		windowSize = window;
		if (windowSize == WindowSize.SMALL_WINDOW) {
			setBackgroundResource(DrawableResources.inline_local_small_bg);
			setPadding(1,1,1,1);
		}
		animateTo(animation, size, destination);
		// Media overlay ordering places this surface above the local video surface.
		renderer.setZOrderMediaOverlay(true);
		setScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

		// Dragging is allowed for a big window in normal screen, or for a small window while the
		// local view is visible and full screen.
		touchListener.setDraggable((screenMode == ScreenMode.NORMAL_SCREEN && windowSize == WindowSize.BIG_WINDOW)
				|| (localVideoView.getVisibility() == View.VISIBLE && localVideoView.screenMode == ScreenMode.FULL_SCREEN && windowSize == WindowSize.SMALL_WINDOW));

		avatarIcon.setScaleX(.5f);
		avatarIcon.setScaleY(.5f);
		shrink();

		screenMode = ScreenMode.NORMAL_SCREEN;
		onInit();
		updateButtons();
		updateOverlayVisibility();
		updateLayoutMargins();
		applyScreenMode();
		moveToGroup(localVideoView.previewContainer);
	}

	@Override
	protected void applyLayout() {
		// Hides the parts of the layout named by the UI options; otherwise the top bar is
		// recoloured from the layout config.
		if (LiveFragment.uiOptions.hideSpeakerButton) {
			speakerButton.setVisibility(ViewGroup.GONE);
		}

		if (LiveFragment.uiOptions.hideHeader) {
			((ViewGroup)findViewById(IdResources.remote_top_bar)).setVisibility(View.GONE);
		}
		else {
			ChatUtils.setViewBackgroundColor((ViewGroup) findViewById(IdResources.remote_top_bar), CommunicationFragmentImpl.layoutConfig.maxWidth);
		}

		if (LiveFragment.uiOptions.hideFirstActionButton) {
			((ImageButton)findViewById(IdResources.remote_speaker_btn)).setVisibility(ViewGroup.GONE);
		}

		if (LiveFragment.uiOptions.hideSecondActionButton) {
			((ImageButton)findViewById(IdResources.remote_microphone_mute_btn)).setVisibility(ViewGroup.GONE);
		}
	}

	/**
	 * Only the small-window case changes controls; for other window sizes the buttons are left as
	 * they are.
	 */
	protected void updateButtons() {
		if (windowSize == WindowSize.SMALL_WINDOW) {
			nameLabel.setVisibility(View.GONE);
			callButtonIcon.setVisibility(View.GONE);
			endCallButton.setImageResource(DrawableResources.minimize);
			endCallButton.setImageResource(DrawableResources.minimize);
			endCallButton.setVisibility(View.VISIBLE);
			endCallButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With the local view visible, the work is delegated to showFullScreen; otherwise the view
	 * jumps to full size without animation. applyLayout runs in both cases.
	 */
	protected void enterFullScreen() {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		
		if (localVideoView.getVisibility() == View.VISIBLE) {
			showFullScreen(false);
		}
		else {
			avatarIcon.setScaleX(1.f);
			avatarIcon.setScaleY(1.f);
			enlarge();

			// The local surface is dropped from overlay ordering before this surface is raised, so
			// the remote video ends up drawn on top.
			localVideoView.renderer.setZOrderMediaOverlay(false);
			setX(0);
			setY(0);
			setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			renderer.setZOrderMediaOverlay(true);

			screenMode = ScreenMode.FULL_SCREEN;
			windowSize = WindowSize.BIG_WINDOW;
			onInit();
			touchListener.setDraggable(false);
			updateOverlayVisibility();
			updateLayoutMargins();
			applyScreenMode();
		}

		applyLayout();
	}

	@Override
	protected void release() {
		super.release();
		showContainer();
	}

	/**
	 * With the local view visible, normal screen is applied first so the local view is
	 * repositioned before this view collapses.
	 */
	protected void enterMinimalScreen() {
		if (getVisibility() != View.VISIBLE) {
			return;
		}

		if (localVideoView.getVisibility() == View.VISIBLE) {
			showNormalScreen(false);
		}

		showMinimal();
	}

	@Override
	protected void initLayout() {
		applyScreenMode();
		if (localVideoView.getVisibility() == View.VISIBLE) {
			localVideoView.applyScreenMode();
		}
	}

	/**
	 * In compact layout with the local view visible, this view becomes a small window at the top
	 * right; for example, with a full-screen local view, 1080 screen width and offset.x 24, the
	 * 150 dp width is subtracted from 1056.
	 */
	protected void enterNormalScreen() {
	    if (getVisibility() != View.VISIBLE) {
	    	return;
	    }
	    
		if (localVideoView.getVisibility() == View.VISIBLE) {
			boolean fallback = localVideoView.screenMode == ScreenMode.MINIMAL_SCREEN;
			if (LiveFragment.uiOptions.compactLayout) {
				Point lvSize = computeSmallSize();
				Point lvDestination = new Point();
				lvDestination.x = screenSize.x - offset.x - lvSize.x;
				lvDestination.y = offset.y;
				
				showSmallWindow(false, lvSize, adjustToService(lvDestination), WindowSize.SMALL_WINDOW);
			}
			else {
				showNormalScreen(false);
			}
			// A local view that was minimal before the change is minimized again.
			if (fallback) {
				localVideoView.minimize();
			}
		}
		else {
			avatarIcon.setScaleX(.5f);
			avatarIcon.setScaleY(.5f);
			shrink();

			localVideoView.renderer.setZOrderMediaOverlay(false);

			// With the local view hidden, the view is placed directly at the 200x150 dp size
			// without animation.
			final Point size = computeBigSize(true);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.x, size.y);
			Point destination = adjustToService(computePosition(VideoCallFragment.defaultPosition, size));
			setX(destination.x);
			setY(destination.y);
			setLayoutParams(layoutParams);
			renderer.setZOrderMediaOverlay(true);

			screenMode = ScreenMode.NORMAL_SCREEN;
			windowSize = WindowSize.BIG_WINDOW;
			onInit();
			touchListener.setDraggable(true);
			updateOverlayVisibility();
			updateLayoutMargins();
			applyScreenMode();
		}
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void initRenderer(CommunicationService service2) {
		service = service2;

		if (service.isRinging()) {
			if (service.getRemoteRenderer() != null) {
				rightContainer.removeView(renderer);
				renderer = service.getRemoteRenderer();
				ViewGroup parent = (ViewGroup) renderer.getParent();
				if (parent != null) {
					parent.removeView(renderer);
				}
				rightContainer.addView(renderer, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				renderer.setVideoView(this);
			}
		}
		else {
			super.initRenderer(service2);
			service.setRemoteRenderer(renderer);
			service.setConnectionPaused(true);
		}

		// During an active call the mode is detected from the current layout and reported;
		// otherwise the service's saved mode and window size are restored without reporting.
		if (service.isCallActive2()) {
			screenMode = detectScreenMode();
			windowSize = detectWindowSize();
			onInit();
		}
		else {
			screenMode = service.getCurrentState();
			windowSize = service.getMainWindowMode();
		}

		controlsVisible = service.isVideoShareEnabled();

		CommunicationService.ScreenShareState ssState = service.getVideoShareState();
		// Raised while sharing is enabled or paused; updateLayoutMargins reads it to shift the top
		// offset.
		raised = (ssState == CommunicationService.ScreenShareState.ENABLED || ssState == CommunicationService.ScreenShareState.PAUSED);

		updateNameLabels();
		updateTitle();
		postTimer(service.getCallDuration());
		updateCallButtons(service.getCallState());
	}

	@Override
	protected void onInit() {
		if (service != null) {
			service.setCallLayout(screenMode);
			service.setStateListener(windowSize);
		}
	}
}
