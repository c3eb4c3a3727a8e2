/*
 * Drives the in-call control bar: it finds the bar's buttons under a panel view, positions and
 * styles them, and forwards taps to registered CallControlsListener objects or to the audio
 * router. It restyles the bar whenever the communication service reports a call, screen-share,
 * connection or audio change. Setup runs in order: attachViews finds the views and registers with
 * the AudioRouter singleton, applyLayout places, styles and binds them, and onServiceConnected
 * supplies the service and replays its call state. Styling branches on
 * CommunicationFragmentImpl.layoutConfig.visible, setting resources directly when true and
 * colouring through applyButtonStyle when false. Service-driven view work goes through
 * ChatUtils.runOnUiThread with the host activity, and the panel shows and hides by animating its
 * width and alpha.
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
import java.util.Set;

import org.webrtc.VideoTrack;

import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.call.audio.AudioRouter;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.live.view.LiveFragment;
import app.res.ids.StringResourceIds;
import app.resource.ids.DrawableIds;
import app.resource.ids.IdRes;

/**
 * Listens both to call events and to the AudioRouter's route and state callbacks; setupViews(true)
 * registers this instance with the router for the latter two.
 */
class CallControlsPresenter implements CallEventListener2, Refreshable,
    AudioRouter.AudioRouteListener,
    AudioRouter.AudioStateListener {
  private static final String TAG = CallControlsPresenter.class.getName();
  /**
   * Shared string lookup used to resolve the resource ids shown in the screen-share permission
   * dialog.
   */
  private static final Localisation resourceStrings = Localisation.getInstance();
  /**
   * Set by attachViews and returned by getContext, so the AudioRouter singleton and every
   * ChatUtils.runOnUiThread call depend on attachViews having run first.
   */
  private FragmentActivity host = null;
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected. Many paths check it for null,
   * but refreshScreenShareState, updateActionContainer, onScreenShareStateChanged and most of
   * onCallStateChanged dereference it directly and so need a connected service.
   */
  private CommunicationService service;
  /**
   * Supplied through setCallFragment; its videoFragment.endUserView is where the local camera and
   * preview buttons are looked up by id, and several paths read videoFragment without a null
   * check.
   */
  private CommunicationFragmentImpl callFragment;
  /**
   * Root of the bar; every other view field is found beneath it in setupViews(true), and its
   * layout width and alpha are what the show and hide animations change.
   */
  private View panelView;
  private FrameLayout avatarContainer;
  private FrameLayout endCallContainer;
  private FrameLayout speakerContainer;
  private FrameLayout micMuteContainer;
  private FrameLayout cameraContainer;
  private FrameLayout moreContainer;
  /**
   * Holds voiceButton; shown or hidden as a whole by updateActionContainer and the uiOptions hide
   * flags.
   */
  private FrameLayout actionContainer;
  private View gradientView;
  /**
   * Secondary row holding the video, options and screen-share buttons plus the status and
   * indicator images; setMoreButtonState opens and closes it.
   */
  private View bottomBar;
  private View barBackground;
  private ImageView logoImage;
  private ImageView indicatorImage;
  private ImageView avatarImage;
  private AccessibleImageButton endCallButton;
  private ImageButton speakerButton;
  private ImageButton micMuteButton;
  /**
   * cameraButton in its own container and optionsButton inside the bottom bar both carry the
   * camera state; setLocalCameraVisibility shows at most one of them.
   */
  private ImageButton cameraButton;
  private ImageButton optionsButton;
  private ImageButton voiceButton;
  private ImageButton videoButton;
  private ImageButton screenShareButton;
  private ImageButton moreButton;
  /**
   * Looked up from endUserView on each updateCameraButtonState call; when that view is absent the
   * earlier reference, or null, is kept.
   */
  private ImageButton localCameraButton = null;
  /**
   * Found lazily in the HELD and SHARE_VIDEO branches and in applyShareState; stays null until
   * endUserView exists, so every use is guarded.
   */
  private ImageButton previewButton = null;
  private ImageView statusImage;
  private AnnotationSpotlightView spotlightView;
  /**
   * Latched true when the initial mode is screen share; while set, setMicMuteVisibility ignores
   * every request until updateMicMuteInitial clears it.
   */
  private boolean noMicMuteButton = false;
  /**
   * String resource id of the message in the open permission dialog, or 0 for none. The REQUEST
   * share state opens a dialog only at 0, so repeated REQUEST events do not stack dialogs. The
   * negative button, DISCONNECTED and resetPermissionRequest set it back to 0; the positive button
   * leaves it set.
   */
  private int pendingRequestState = 0;
  private LiveAlertDialog permissionDialog;
  /**
   * Mirrors the argument of the last setupViews call: true after attachViews, false after
   * applyLayout. updatePanelVisibility shows the panel only when it is false.
   */
  private boolean viewsSetUp = false;
  /**
   * Passed to the ChatUtils speaker and mic styling so both buttons can be drawn differently while
   * a screen share is active.
   */
  private boolean screenShareActive = false;
  private boolean micMuted = false;
  /**
   * Last values reported by the audio router, kept so refreshSpeakerAndMic can redraw both buttons
   * when only the screen-share flag changes.
   */
  private boolean speakerEnabled = false;
  /**
   * False while a panel width animation is running. setupViews sets it true at the end of either
   * phase, and showPanelAnimated starts a grow animation only while it is true.
   */
  private boolean transitionIdle;
  /**
   * A HashSet, so adding the same listener twice keeps one entry, and listeners are notified in no
   * fixed order.
   */
  private Set<CallControlsListener> listeners = new HashSet<>();
  /**
   * updatePanelVisibility(true) shows the panel only when this is true. It becomes true once
   * showPanelAnimated finds visible controls, and hidePanelIfHidden sets it to the panel's current
   * visibility.
   */
  private boolean wasVisible = false;

  /**
   * Inverts the bottom bar: a GONE or INVISIBLE bar asks for the expanded state, a VISIBLE one
   * asks for the collapsed state.
   */
  private void toggleBottomBar() {
    boolean visible = bottomBar.getVisibility() != View.VISIBLE;
    setMoreButtonState(visible);
  }

  /**
   * Restyles the more button for the requested state and then opens or closes the bottom bar. The
   * bar can open only while moreContainer itself is visible; otherwise it is forced GONE whatever
   * the argument says.
   */
  private void setMoreButtonState(boolean visible) {
    // Visible layouts swap dedicated expanded and collapsed icon and background resources and drop
    // any tint. Compact layouts keep one icon and switch between the active and default
    // backgrounds with their colour pairs.
    if (CommunicationFragmentImpl.layoutConfig.visible) {
      if (visible) {
        moreButton.setImageResource(DrawableIds.moreExpandedIcon);
        moreButton.clearColorFilter();
        moreButton.setBackgroundResource(DrawableIds.moreExpandedBackground);
      } else {
        moreButton.setImageResource(DrawableIds.moreCollapsedIcon);
        moreButton.clearColorFilter();
        moreButton.setBackgroundResource(DrawableIds.moreCollapsedBackground);
      }
    } else {
      if (visible) {
        applyButtonStyle(moreButton,
            DrawableIds.activeBackground, DrawableIds.moreIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
      } else {
        applyButtonStyle(moreButton,
            DrawableIds.defaultBackground, DrawableIds.moreIcon, CommunicationFragmentImpl.layoutConfig.iconPadding, CommunicationFragmentImpl.layoutConfig.buttonSpacing, true, false);
      }
    }

    // requestLayout makes the wrap-content panel re-measure, so its width follows the bar opening
    // or closing.
    if (moreContainer.getVisibility() == View.VISIBLE) {
      bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
      // force update
      panelView.requestLayout();
    } else {
      bottomBar.setVisibility(View.GONE);
    }
  }

  /**
   * Asks for the speaker only in audio-only and audio+video modes; setSpeakerVisibility can still
   * hide it when the service or the audio route does not allow it.
   */
  private void updateSharingControls() {
    if (CallMode.AUDIO_ONLY.equals(LiveFragment.uiOptions.currentMode) || CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode)) {
      setSpeakerVisibility(View.VISIBLE);
    } else {
      setSpeakerVisibility(View.GONE);
    }
  }

  /**
   * Shows the panel and, when no other width animation runs, grows it from width 0 to its natural
   * width while fading it in. The animated flag only chooses between the default duration and 0.
   */
  private void showPanelAnimated(boolean animated) {

    // updatePanelVisibility(true) runs before wasVisible is set. On the first show after
    // applyLayout (viewsSetUp false, wasVisible false) it sets the panel GONE, then the next
    // branch makes it VISIBLE directly, and wasVisible becomes true for later calls.
    if (hasVisibleControls()) {
      updateBackgrounds();
      updatePanelVisibility(true);
      if (!viewsSetUp) {
        if (panelView.getVisibility() != View.VISIBLE) {
          panelView.setVisibility(View.VISIBLE);
        }
      }
      wasVisible = true;
    }

    // Without an idle transition the panel only gets the visibility change above; neither width
    // nor alpha is animated.
    if (transitionIdle) {
      // grow the panel from zero to its wrapped width
      panelView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(panelView.getHeight(), View.MeasureSpec.EXACTLY));
      // An UNSPECIFIED width spec lets the panel report its wrapped width, and the exact spec
      // keeps its current height. For a measured width of 480 the layout width steps from 0 to 480
      // on each frame.
      ValueAnimator measureAnimator = ValueAnimator.ofInt(0, panelView.getMeasuredWidth());
      measureAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
          params.width = (Integer) valueAnimator.getAnimatedValue();
          panelView.setLayoutParams(params);
        }
      });
      measureAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animator) {
          super.onAnimationStart(animator);
          transitionIdle = false;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
          super.onAnimationEnd(animator);
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
          // Setting WRAP_CONTENT back at the end stops the panel staying at the last pixel width,
          // so later button visibility changes can resize it.
          params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
          panelView.setLayoutParams(params);
          transitionIdle = true;
        }
      });

      // With a single value, the ObjectAnimator starts from the current alpha, which is 0 after a
      // hide animation, and ends at fully opaque.
      ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(panelView, "alpha", 1.0f);
      AnimatorSet set = new AnimatorSet();
      if (!animated) {
        set.setDuration(0);// show instantly
      }
      // Width and alpha run together in one set, so both finish at the same moment.
      set.play(measureAnimator).with(alphaAnimator);
      set.start();
    }

  }

  /**
   * Compact-only styling with the default colour pair: always is false, so it does nothing while
   * layoutConfig.visible is true.
   */
  private void styleButton(ImageButton button, int background, int icon) {
    applyDefaultButtonStyle(button, background, icon, false, true);
  }

  /**
   * Like styleButton but with a caller-chosen background colour and tint, again doing nothing in
   * visible layouts.
   */
  private void styleButtonCompact(ImageButton button, int background, int icon, int bgcolor, int tint) {
    applyButtonStyle(button, background, icon, bgcolor, tint, false, true);
  }

  /**
   * Applies only when always is true or the layout is not visible. Compact layouts get the icon,
   * background, background colour and tint. Visible layouts with always true keep their icon, take
   * the background if non-zero, take the background colour only when compactColoringEnabled is
   * true, and always take the tint.
   */
  private void applyButtonStyle(ImageButton button, final int background, final int icon, int bgcolor, int tint, boolean always, boolean compactColoringEnabled ) {
    if (always || !CommunicationFragmentImpl.layoutConfig.visible) {
      if (!CommunicationFragmentImpl.layoutConfig.visible) {
        button.setImageResource(icon);
      }
      // A background of 0 keeps the current background resource, as the end-call press styling
      // relies on.
      if (background != 0) {
        button.setBackgroundResource(background);
      }
      if (!CommunicationFragmentImpl.layoutConfig.visible || compactColoringEnabled) {
        ChatUtils.applyBackgroundColor(button, bgcolor, always);
      }
      ChatUtils.applyImageTint(button, tint, always);
    }
  }

  /**
   * Uses layoutConfig.iconPadding and buttonSpacing as the background colour and tint pair, the
   * same pair setMoreButtonState uses for the collapsed compact state.
   */
  private void applyDefaultButtonStyle(ImageButton button, final int background, final int icon, boolean always, boolean compactColoring) {
    applyButtonStyle(button, background, icon, CommunicationFragmentImpl.layoutConfig.iconPadding, CommunicationFragmentImpl.layoutConfig.buttonSpacing, always, compactColoring);
  }

  /**
   * Applies the uiOptions hide flags first and then reconciles the panel. If it is visible with
   * nothing to show it hides; if it is GONE with something to show it reappears, unless there is
   * no service or either screen-mode query reports FULL_SCREEN.
   */
  private void updateVisibilities() {
    if (LiveFragment.uiOptions.hideAll) {
      avatarContainer.setVisibility(View.GONE);
      endCallContainer.setVisibility(View.GONE);
      setSpeakerVisibility(View.GONE);
      setMicMuteVisibility(View.GONE);
      cameraContainer.setVisibility(View.GONE);
      actionContainer.setVisibility(View.GONE);
      moreContainer.setVisibility(View.GONE);
    }
    if (LiveFragment.uiOptions.hideEndCall) {
      endCallContainer.setVisibility(View.GONE);
    }
    if (LiveFragment.uiOptions.hideActions) {
      actionContainer.setVisibility(View.GONE);
    }
    // The avatar is hidden here explicitly because hasVisibleControls does not count it, and a
    // lone avatar would otherwise stay behind.
    if (panelView.getVisibility() == View.VISIBLE && !hasVisibleControls()) {
      avatarContainer.setVisibility(View.GONE);
      showPanel(false);
    } else if (panelView.getVisibility() == View.GONE && hasVisibleControls()) {
      // Without a service the screen mode cannot be checked, so a GONE panel stays hidden; this is
      // the case during setupViews(true).
      if(service == null ) return;
      BaseVideoView.ScreenMode mode = service.getLayoutMode();
      if (mode == BaseVideoView.ScreenMode.FULL_SCREEN
          || service.getCurrentState() == BaseVideoView.ScreenMode.FULL_SCREEN) {
        return;
      }
      showPanel(true);
    }
  }

  /**
   * Checking first avoids a no-op setPanelVisible call and its waitForCall gate when the panel is
   * already shown.
   */
  private void showPanelIfHidden() {
    if (panelView.getVisibility() != View.VISIBLE) {
      showPanel(true);
    }
  }

  /**
   * Ends annotation in a set order: unlock and clear the service flag, then detach, clear and hide
   * the spotlight, and finally restyle the screen-share button as off and clickable. Does nothing
   * without a service.
   */
  private void resetScreenShareButton() {
    if (service == null) return;
    spotlightView.setLocked(false);
    service.setAnnotationActive(false);
    spotlightView.setAttached(false);
    spotlightView.clearSpotlight();
    spotlightView.setVisibility(View.GONE);
    if (CommunicationFragmentImpl.layoutConfig.visible) {
      screenShareButton.setImageResource(DrawableIds.screenShareIconOff);
      screenShareButton.clearColorFilter();
      screenShareButton.setBackgroundResource(DrawableIds.defaultBackground);
    } else {
      styleButton(screenShareButton,
          DrawableIds.defaultBackground, DrawableIds.screenShareIcon);
    }
    screenShareButton.setClickable(true);
  }

  /**
   * Reports VISIBLE if either camera control is currently shown. Passing this back to
   * setLocalCameraVisibility keeps the camera present but lets the container and the options
   * button re-decide which of them holds it.
   */
  private int computeCameraVisibility() {
    if (cameraContainer.getVisibility() == View.VISIBLE ||
        optionsButton.getVisibility() == View.VISIBLE) {
      return View.VISIBLE;
    } else {
      return View.GONE;
    }
  }

  /**
   * Only GONE counts as hidden, so an INVISIBLE container still keeps the panel up. The avatar
   * container is not part of the check.
   */
  private boolean hasVisibleControls() {
    return !(endCallContainer.getVisibility() == View.GONE
        && cameraContainer.getVisibility() == View.GONE
        && actionContainer.getVisibility() == View.GONE
        && speakerContainer.getVisibility() == View.GONE
        && micMuteContainer.getVisibility() == View.GONE
        && moreContainer.getVisibility() == View.GONE
        );
  }

  /**
   * True only when every link down to endUserView exists and that view is VISIBLE; the SHARE_VIDEO
   * and CONNECTED_SCREEN_SHARE branches use it to pick the STOPPED camera style.
   */
  private boolean isLocalPreviewShown() {
    return (callFragment != null
      && callFragment.videoFragment != null
      && callFragment.videoFragment.endUserView != null
      && callFragment.videoFragment.endUserView.getVisibility() == View.VISIBLE);
  }

  /**
   * Does nothing without a service. Listeners are only told about the camera while the call is
   * active and not reconnecting.
   */
  private void notifyListeners() {
    if (service == null) return;
    if (service.isCallActive()) {
      if (service.getCallState3() == CommunicationService.CallState2.RECONNECTING) {
        return;
      }
      for (CallControlsListener l : listeners) {
        l.onCameraRequested();
      }
    }
  }

  /**
   * Redraws both audio buttons from the cached router values, with the speaker drawn through
   * styleVideoButton and the mic through styleAudioButton.
   */
  private void refreshSpeakerAndMic() {
    ChatUtils.styleVideoButton(speakerButton, speakerEnabled, screenShareActive);
    ChatUtils.styleAudioButton(micMuteButton, micMuted, screenShareActive);
  }

  /**
   * viewId is a string resource id used as the dialog body. Without a fragment, or while it
   * reports busy, no dialog opens and pendingRequestState is left unchanged.
   */
  private void showPermissionDialog(final int viewId) {
    if (callFragment == null || callFragment.isBusy()) return;
    boolean lowQuality = !ConnectionQualityMonitor.getInstance().shouldCheckQuality();

    // The extra message is appended, after a separating space, only when shouldCheckQuality
    // returns false; otherwise nothing is added.
    String qualityMessage = lowQuality ? " " + resourceStrings.getString(StringResourceIds.application_universal_message_limited_connectivity) : "";

    // Stored before the dialog is built, because the body text is read back from this field and
    // the REQUEST branch checks it to avoid a second dialog.
    pendingRequestState = viewId;
    final LiveAlertDialog dialog = new LiveAlertDialog(
        host,
        resourceStrings.getString(StringResourceIds.application_universal_title_share_screen),
        resourceStrings.getString(pendingRequestState) + qualityMessage,
        resourceStrings.getString(StringResourceIds.application_universal_button_yes),
        resourceStrings.getString(StringResourceIds.application_universal_button_cancel)
    );

    dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        Log.d(TAG, "User allowed.Start to share screen.");
        // The timing mark is recorded only when both the session and its client exist.
        if (service.session != null && service.session.sessionClient != null) {
          service.session.sessionClient.recordTime("ssAddStreamRequestAllowed");
        }
        // From API 25 on, overlay permission is requested first whenever it is not yet granted;
        // the fragment then handles the capture request. Older levels go straight to screen
        // capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
          if (!Settings.canDrawOverlays(host.getApplicationContext())) {
            callFragment.requestOverlayPermission();
          } else {
            callFragment.requestScreenCapture();
          }
        } else {
          callFragment.requestScreenCapture();
        }
        dialog.dismiss();
      }
    });
    dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        // Declining clears the pending id and asks the service to drop its request, so a later
        // REQUEST state can open a fresh dialog.
        pendingRequestState = 0;
        Log.d(TAG, "User disallowed. Stay on current state.");
        service.resetScreenShareRequest();
        permissionDialog = null;
        dialog.dismiss();
      }
    });
    dialog.show();
    // Kept so DISCONNECTED can dismiss a dialog still on screen when the call drops.
    permissionDialog = dialog;
  }

  /**
   * Replays the service's screen-share state, restyles the share button from the annotation flag,
   * and re-applies speaker styling from the router's isNormalMode. onCallStateChanged calls it
   * first so every state starts from current share state.
   */
  private void refreshScreenShareState() {
    CommunicationService.ScreenShareState screenShareState = service.getVideoShareState();
    if (screenShareState != null) {
      onScreenShareStateChanged(screenShareState);
    }
    boolean me = service.isAnnotationActive();
    if (me) {
      applyButtonStyle(screenShareButton,
          DrawableIds.activeBackground, DrawableIds.screenShareIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
    } else {
      // Visible layouts keep the current icon and only reset background and tint here; the off
      // icon is set by resetScreenShareButton and refreshScreenShareButton.
      if (CommunicationFragmentImpl.layoutConfig.visible) {
        screenShareButton.setBackgroundResource(DrawableIds.defaultBackground);
        screenShareButton.clearColorFilter();
      } else {
        styleButton(screenShareButton,
            DrawableIds.defaultBackground,
            DrawableIds.screenShareIcon);
      }
    }
    onReadyChanged(AudioRouter.getInstance(getContext()).isNormalMode());
  }

  /**
   * Every tap collapses the bottom bar first. While the call is active and annotation is not
   * locked, a tap during sharing toggles annotation and tells the service the new state; otherwise
   * it asks listeners to start a share.
   */
  private void bindScreenShareClick() {
    screenShareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean annotating = false;
        setMoreButtonState(false);
        if (service != null && service.isCallActive()) {
          if (service.isAnnotationLocked()) {
            return;
          }
          if (service.isScreenSharing()) {
            // while sharing, the button toggles annotation on and off
            if (service.isAnnotationActive()) {
              resetScreenShareButton();
              callFragment.annotationController.onAnnotationsCleared();
            } else {
              annotating = true;
              startAnnotation(true);
            }
            // Reports false after ending annotation and true after starting it, so the service and
            // the spotlight view agree.
            service.sendAnnotationState(annotating);
          } else {
            for (CallControlsListener l : listeners) {
              l.onScreenShareRequested();
            }
          }
        }
      }
    });
  }

  /**
   * Both camera controls trigger the same listener request; the options button also closes the
   * bottom bar it lives in.
   */
  private void bindCameraClicks() {
    cameraButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        notifyListeners();
      }
    });
    optionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        notifyListeners();
        setMoreButtonState(false);
      }
    });
  }

  /**
   * Styles the bar camera, the bar options button and the local camera button for one state and
   * decides whether the camera stays shown. When uiOptions.videoEnabled is false every state
   * breaks out of the switch and the camera controls are hidden.
   */
  private void updateCameraButtonState(CameraButtonState cameraButtonState) {
    Log.d(TAG, "setCameraButton : " + cameraButtonState);
    if (callFragment.videoFragment.endUserView != null) {
      Log.d(TAG, "Finding local_camera_btn");
      localCameraButton = callFragment.videoFragment.endUserView.findViewById(IdRes.localCameraButtonId);
    } else {
      Log.d(TAG, "Cannot find local_camera_btn because local video view is not available");
    }
    // Each handled state returns early when video is enabled; only the break paths reach the GONE
    // call after the switch.
    switch (cameraButtonState) {
      case NORMAL:
        if (LiveFragment.uiOptions.videoEnabled) {
          if (CommunicationFragmentImpl.layoutConfig.visible) {
            cameraButton.setImageResource(DrawableIds.cameraIconActive);
            optionsButton.setImageResource(DrawableIds.cameraIconActive);
            if (localCameraButton != null) {
              localCameraButton.setImageResource(DrawableIds.cameraIconActive);
              setLocalCameraVisibility(View.VISIBLE);
            } else {
              setLocalCameraVisibility(View.VISIBLE);
            }
          } else {
            styleButton(cameraButton,
                DrawableIds.defaultBackground, DrawableIds.cameraIcon);
            styleButton(optionsButton,
                DrawableIds.defaultBackground, DrawableIds.cameraIcon);
            if (localCameraButton != null) {
              styleButton(localCameraButton,
                  DrawableIds.defaultBackground, DrawableIds.cameraIcon);
            }
            setLocalCameraVisibility(View.VISIBLE);
          }
          return;
        }
        break;
      case STOPPED:
        if (LiveFragment.uiOptions.videoEnabled) {
          // The stopped style is applied only when a local track exists and is enabled; otherwise
          // the buttons keep their previous style but are still shown.
          if (service.getLocalVideoTrack() != null && service.getLocalVideoTrack().enabled()) {
            if (CommunicationFragmentImpl.layoutConfig.visible) {
              cameraButton.setImageResource(DrawableIds.cameraIconStopped);
              optionsButton.setImageResource(DrawableIds.cameraIconStopped);
              if (localCameraButton != null) {
                localCameraButton.setImageResource(DrawableIds.cameraIconStopped);
              }
            } else {
              styleButtonCompact(cameraButton,
                  DrawableIds.activeBackground, DrawableIds.cameraIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth);
              styleButtonCompact(optionsButton,
                  DrawableIds.activeBackground, DrawableIds.cameraIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth);
              if (localCameraButton != null) {
                styleButtonCompact(localCameraButton,
                    DrawableIds.activeBackground, DrawableIds.cameraIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth);
              }
            }
          }
          setLocalCameraVisibility(View.VISIBLE);
          return;
        }
        break;
      case DISABLED:
        // Disabled keeps the camera wherever it is already shown rather than forcing it VISIBLE,
        // so a hidden camera stays hidden.
        if (LiveFragment.uiOptions.videoEnabled) {
          if (CommunicationFragmentImpl.layoutConfig.visible) {
            cameraButton.setImageResource(DrawableIds.cameraIconDisabled);
            optionsButton.setImageResource(DrawableIds.cameraIconDisabled);
            if (localCameraButton != null) {
              localCameraButton.setImageResource(DrawableIds.cameraIconDisabled);
            }
          } else {
            styleButtonCompact(cameraButton,
                DrawableIds.disabledBackground, DrawableIds.cameraIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
            styleButtonCompact(optionsButton,
                DrawableIds.disabledBackground, DrawableIds.cameraIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
            if (localCameraButton != null) {
              styleButtonCompact(localCameraButton,
                  DrawableIds.disabledBackground, DrawableIds.cameraIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
            }
          }
          updateLocalCameraVisibility();
          return;
        }
        break;
      default:
        Log.d(TAG, "No special handling for state = " + cameraButtonState);
        return;
    }
    // camera options are turned off
    setLocalCameraVisibility(View.GONE);
  }

  private void updateLocalCameraVisibility() {
    setLocalCameraVisibility(computeCameraVisibility());
  }

  /**
   * The camera container is shown only when VISIBLE is asked for and neither the video nor the
   * screen-share button is on screen. Otherwise the options button in the bottom bar takes its
   * place. For example, asking for VISIBLE while the video button is visible gives container GONE
   * and options VISIBLE. The local camera button follows the argument and the preview button
   * follows the video button.
   */
  private void setLocalCameraVisibility(int visibility) {
    if (visibility == View.VISIBLE) {
      if (videoButton.getVisibility() == View.VISIBLE || screenShareButton.getVisibility() == View.VISIBLE) {
        cameraContainer.setVisibility(View.GONE);
      } else {
        cameraContainer.setVisibility(View.VISIBLE);
      }
    } else {
      cameraContainer.setVisibility(View.GONE);
    }
    // The options button takes the requested visibility only when the container is hidden. Asking
    // for GONE hides both; asking for VISIBLE with no video or share button showing gives
    // container VISIBLE and options GONE.
    optionsButton.setVisibility(cameraContainer.getVisibility() == View.VISIBLE? View.GONE : visibility);
    if (localCameraButton != null) {
      localCameraButton.setVisibility(visibility);
    }
    if(previewButton!= null ) {
      previewButton.setVisibility(videoButton.getVisibility());
    }
    // The options button's visibility may have just changed, so the more container is
    // re-evaluated.
    updateMoreContainer();
  }

  /**
   * Holds or resumes the call only while it is active. The button is disabled at once so repeated
   * taps cannot toggle hold twice; the next call state branch enables it again.
   */
  private void bindCallButton() {
    voiceButton.setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        if (service != null && service.isCallActive()) {
          if (CommunicationFragmentImpl.layoutConfig.visible) {
            voiceButton.setImageResource(DrawableIds.voiceIconToggled);
            voiceButton.setBackgroundResource(DrawableIds.accentBackground);
          } else {
            styleButtonCompact(voiceButton,
                DrawableIds.disabledBackground, DrawableIds.voiceIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
          }
          voiceButton.setEnabled(false);
          service.toggleHold();
        }
      }
    });
  }

  /**
   * Two phases share this method. With true it finds every view, registers with the audio router
   * and applies the hide flags; with false it anchors, styles and binds the views found earlier,
   * so the true phase must run first.
   */
  private void setupViews(boolean compact) {
    viewsSetUp = compact;
    if (compact) {
      gradientView = panelView.findViewById(IdRes.gradientViewId);
      logoImage = panelView.findViewById(IdRes.logoImageId);
      avatarContainer = panelView.findViewById(IdRes.avatarContainerId);
      avatarImage = avatarContainer.findViewById(IdRes.avatarImageId);
      endCallContainer = panelView.findViewById(IdRes.endCallContainerId);
      endCallButton = endCallContainer.findViewById(IdRes.endCallButtonId);
      speakerContainer = panelView.findViewById(IdRes.speakerContainerId);
      speakerButton = speakerContainer.findViewById(IdRes.speakerButtonId);
      micMuteContainer = panelView.findViewById(IdRes.micMuteContainerId);
      micMuteButton = micMuteContainer.findViewById(IdRes.micMuteButtonId);
      cameraContainer = panelView.findViewById(IdRes.cameraContainerId);
      cameraButton = cameraContainer.findViewById(IdRes.cameraButtonId);
      actionContainer = panelView.findViewById(IdRes.actionContainerId);
      voiceButton = actionContainer.findViewById(IdRes.voiceButtonId);
      moreContainer = panelView.findViewById(IdRes.moreContainerId);
      moreButton = moreContainer.findViewById(IdRes.moreButtonId);
      bottomBar = panelView.findViewById(IdRes.bottomBarId);
      barBackground = bottomBar.findViewById(IdRes.barBackgroundId);
      statusImage = bottomBar.findViewById(IdRes.statusImageId);
      videoButton = bottomBar.findViewById(IdRes.videoButtonId);
      optionsButton = bottomBar.findViewById(IdRes.optionsButtonId);
      screenShareButton = bottomBar.findViewById(IdRes.screenShareButtonId);
      indicatorImage = bottomBar.findViewById(IdRes.indicatorImageId);
      // The bar starts collapsed. moreContainer is still in its inflated state here, so the bar is
      // forced GONE if that container is hidden.
      setMoreButtonState(false);

      // getContext returns the host set by attachViews just before, so the router singleton is
      // created with or reused for the activity.
      AudioRouter.getInstance(getContext()).addAudioListener(this);
      AudioRouter.getInstance(getContext()).addStateListener(this);
      updateVisibilities();
    } else {
      updateBackgrounds();
      // Every cast assumes the views sit directly in a RelativeLayout; a different parent type
      // would throw here.
      RelativeLayout.LayoutParams gradientParams = (RelativeLayout.LayoutParams) gradientView.getLayoutParams();
      RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
      RelativeLayout.LayoutParams avatarContainerParams = (RelativeLayout.LayoutParams) avatarContainer.getLayoutParams();
      RelativeLayout.LayoutParams endCallParams = (RelativeLayout.LayoutParams) endCallContainer.getLayoutParams();
      RelativeLayout.LayoutParams speakerParams = (RelativeLayout.LayoutParams) speakerContainer.getLayoutParams();
      RelativeLayout.LayoutParams micMuteParams = (RelativeLayout.LayoutParams) micMuteContainer.getLayoutParams();
      RelativeLayout.LayoutParams cameraParams = (RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();
      RelativeLayout.LayoutParams actionParams = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
      RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) moreContainer.getLayoutParams();
      RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
      RelativeLayout.LayoutParams barBackgroundParams = (RelativeLayout.LayoutParams) barBackground.getLayoutParams();
      RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoButton.getLayoutParams();
      RelativeLayout.LayoutParams optionsParams = (RelativeLayout.LayoutParams) optionsButton.getLayoutParams();
      RelativeLayout.LayoutParams screenShareParams = (RelativeLayout.LayoutParams) screenShareButton.getLayoutParams();
      RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicatorImage.getLayoutParams();
      RelativeLayout.LayoutParams statusParams = (RelativeLayout.LayoutParams) statusImage.getLayoutParams();
      // Locked mode anchors the row right-to-left: avatar at the parent's right, then end call,
      // mic, speaker, action, camera and more each to the left of the previous. The logo sits left
      // of the more button, and the gradient runs from the logo to the right edge.
      if (CommunicationFragmentImpl.layoutConfig.isLocked()) {
        // Each opposite rule is removed before the new one is added, because RelativeLayout keeps
        // every rule set on the params; leaving both RIGHT_OF and LEFT_OF would pin a view between
        // two anchors.
        avatarContainerParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        avatarContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        endCallParams.removeRule(RelativeLayout.RIGHT_OF);
        endCallParams.addRule(RelativeLayout.LEFT_OF, IdRes.avatarContainerId);

        micMuteParams.removeRule(RelativeLayout.RIGHT_OF);
        micMuteParams.addRule(RelativeLayout.LEFT_OF, IdRes.endCallContainerId);

        speakerParams.removeRule(RelativeLayout.RIGHT_OF);
        speakerParams.addRule(RelativeLayout.LEFT_OF, IdRes.micMuteContainerId);

        actionParams.removeRule(RelativeLayout.RIGHT_OF);
        actionParams.addRule(RelativeLayout.LEFT_OF, IdRes.speakerContainerId);

        cameraParams.removeRule(RelativeLayout.RIGHT_OF);
        cameraParams.addRule(RelativeLayout.LEFT_OF, IdRes.actionContainerId);

        moreParams.removeRule(RelativeLayout.RIGHT_OF);
        moreParams.addRule(RelativeLayout.LEFT_OF, IdRes.cameraContainerId);

        bottomBarParams.removeRule(RelativeLayout.RIGHT_OF);
        // The bottom bar hangs off the camera container, so it starts where the camera control is
        // in either direction.
        bottomBarParams.addRule(RelativeLayout.LEFT_OF, IdRes.cameraContainerId);

        logoParams.removeRule(RelativeLayout.RIGHT_OF);
        logoParams.addRule(RelativeLayout.LEFT_OF, IdRes.moreContainerId);

        gradientParams.removeRule(RelativeLayout.LEFT_OF);
        gradientParams.addRule(RelativeLayout.RIGHT_OF, IdRes.logoImageId);

        gradientParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        gradientParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      } else {
        // The default order mirrors the locked one: avatar at the left edge, then end call, mic,
        // speaker, action, camera and more to the right. The logo follows, and the gradient spans
        // from the left edge up to the logo.
        avatarContainerParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        avatarContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        endCallParams.removeRule(RelativeLayout.LEFT_OF);
        endCallParams.addRule(RelativeLayout.RIGHT_OF, IdRes.avatarContainerId);

        micMuteParams.removeRule(RelativeLayout.LEFT_OF);
        micMuteParams.addRule(RelativeLayout.RIGHT_OF, IdRes.endCallContainerId);

        speakerParams.removeRule(RelativeLayout.LEFT_OF);
        speakerParams.addRule(RelativeLayout.RIGHT_OF, IdRes.micMuteContainerId);

        actionParams.removeRule(RelativeLayout.LEFT_OF);
        actionParams.addRule(RelativeLayout.RIGHT_OF, IdRes.speakerContainerId);

        cameraParams.removeRule(RelativeLayout.LEFT_OF);
        cameraParams.addRule(RelativeLayout.RIGHT_OF, IdRes.actionContainerId);

        moreParams.removeRule(RelativeLayout.LEFT_OF);
        moreParams.addRule(RelativeLayout.RIGHT_OF, IdRes.cameraContainerId);

        bottomBarParams.removeRule(RelativeLayout.LEFT_OF);
        bottomBarParams.addRule(RelativeLayout.RIGHT_OF, IdRes.cameraContainerId);

        logoParams.removeRule(RelativeLayout.LEFT_OF);
        logoParams.addRule(RelativeLayout.RIGHT_OF, IdRes.moreContainerId);

        gradientParams.removeRule(RelativeLayout.RIGHT_OF);
        gradientParams.addRule(RelativeLayout.LEFT_OF, IdRes.logoImageId);

        gradientParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        gradientParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      }
      // Compact mode pins the row to the bottom and stacks the bottom bar above the more button.
      // Inside the bar, from the bottom up, come indicator, screen share, options, video and
      // status, with the background spanning from below the status image to the bottom.
      if (CommunicationFragmentImpl.layoutConfig.isCompact()) {
        gradientParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        gradientParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        endCallParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        endCallParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        micMuteParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        micMuteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        speakerParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        speakerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        actionParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        actionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        cameraParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        cameraParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        moreParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        moreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        logoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        barBackgroundParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        barBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        barBackgroundParams.removeRule(RelativeLayout.ABOVE);
        barBackgroundParams.addRule(RelativeLayout.BELOW, IdRes.statusImageId);

        bottomBarParams.removeRule(RelativeLayout.BELOW);
        bottomBarParams.addRule(RelativeLayout.ABOVE, IdRes.moreContainerId);

        statusParams.removeRule(RelativeLayout.BELOW);
        statusParams.addRule(RelativeLayout.ABOVE, IdRes.videoButtonId);

        videoParams.removeRule(RelativeLayout.BELOW);
        videoParams.addRule(RelativeLayout.ABOVE, IdRes.optionsButtonId);

        optionsParams.removeRule(RelativeLayout.BELOW);
        optionsParams.addRule(RelativeLayout.ABOVE, IdRes.screenShareButtonId);

        screenShareParams.removeRule(RelativeLayout.BELOW);
        screenShareParams.addRule(RelativeLayout.ABOVE, IdRes.indicatorImageId);

        indicatorParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      } else {
        // Otherwise the row hangs from the top and the bar sits below the more button. Inside it,
        // from the top down, come indicator, video, options, screen share and status, with the
        // background spanning from the top to above the status image.
        gradientParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gradientParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        endCallParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        endCallParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        micMuteParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        micMuteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        speakerParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        speakerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        actionParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        actionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        cameraParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cameraParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        moreParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        moreParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        logoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        barBackgroundParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        barBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        barBackgroundParams.removeRule(RelativeLayout.BELOW);
        barBackgroundParams.addRule(RelativeLayout.ABOVE, IdRes.statusImageId);

        bottomBarParams.removeRule(RelativeLayout.ABOVE);
        bottomBarParams.addRule(RelativeLayout.BELOW, IdRes.moreContainerId);

        indicatorParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        videoParams.removeRule(RelativeLayout.ABOVE);
        videoParams.addRule(RelativeLayout.BELOW, IdRes.indicatorImageId);

        optionsParams.removeRule(RelativeLayout.ABOVE);
        optionsParams.addRule(RelativeLayout.BELOW, IdRes.videoButtonId);

        screenShareParams.removeRule(RelativeLayout.ABOVE);
        screenShareParams.addRule(RelativeLayout.BELOW, IdRes.optionsButtonId);

        statusParams.removeRule(RelativeLayout.ABOVE);
        statusParams.addRule(RelativeLayout.BELOW, IdRes.screenShareButtonId);
      }

      // Changed params take effect only once they are set back on each view.
      avatarContainer.setLayoutParams(avatarContainerParams);
      endCallContainer.setLayoutParams(endCallParams);
      micMuteContainer.setLayoutParams(micMuteParams);
      speakerContainer.setLayoutParams(speakerParams);
      actionContainer.setLayoutParams(actionParams);
      cameraContainer.setLayoutParams(cameraParams);
      moreContainer.setLayoutParams(moreParams);
      logoImage.setLayoutParams(logoParams);
      indicatorImage.setLayoutParams(indicatorParams);
      videoButton.setLayoutParams(videoParams);
      optionsButton.setLayoutParams(optionsParams);
      screenShareButton.setLayoutParams(screenShareParams);
      statusImage.setLayoutParams(statusParams);
      barBackground.setLayoutParams(barBackgroundParams);
      bottomBar.setLayoutParams(bottomBarParams);
      gradientView.setLayoutParams(gradientParams);

      avatarContainer.requestLayout();
      endCallContainer.requestLayout();
      micMuteContainer.requestLayout();
      speakerContainer.requestLayout();
      actionContainer.requestLayout();
      cameraContainer.requestLayout();
      moreContainer.requestLayout();
      logoImage.requestLayout();
      indicatorImage.requestLayout();
      videoButton.requestLayout();
      optionsButton.requestLayout();
      screenShareButton.requestLayout();
      statusImage.requestLayout();
      barBackground.requestLayout();
      bottomBar.requestLayout();
      gradientView.requestLayout();

      // The panel wraps its content, so it is re-laid out after its children to pick up the new
      // positions.
      panelView.requestLayout();

      avatarImage.setClickable(false);
      endCallButton.setClickable(false);
      cameraButton.setClickable(false);
      optionsButton.setClickable(false);
      videoButton.setClickable(false);
      voiceButton.setClickable(false);

      // In compact layouts every button gets its icon and default colour pair; end call uses its
      // own background and the buttonWidth and dialogPadding pair, which is also its released
      // style.
      if (!CommunicationFragmentImpl.layoutConfig.visible) {

        applyButtonStyle(endCallButton,
            DrawableIds.endCallBackground, DrawableIds.endCallIcon,
            CommunicationFragmentImpl.layoutConfig.buttonWidth, CommunicationFragmentImpl.layoutConfig.dialogPadding, false, true);

        applyDefaultButtonStyle(cameraButton,
            DrawableIds.defaultBackground, DrawableIds.cameraIcon, false, true);
        applyDefaultButtonStyle(optionsButton,
            DrawableIds.defaultBackground, DrawableIds.cameraIcon, false, true);
        applyDefaultButtonStyle(voiceButton,
            DrawableIds.defaultBackground, DrawableIds.voiceIcon, false, true);
        applyDefaultButtonStyle(videoButton,
            DrawableIds.defaultBackground, DrawableIds.videoIcon, false, true);
        applyDefaultButtonStyle(speakerButton,
            DrawableIds.defaultBackground, DrawableIds.speakerIcon, false, true);
        applyDefaultButtonStyle(micMuteButton,
            DrawableIds.defaultBackground, DrawableIds.micMuteIcon, false, true);
        applyDefaultButtonStyle(screenShareButton,
            DrawableIds.defaultBackground, DrawableIds.screenShareIcon, false, true);
      }
      // The video button is hidden when screen sharing is off in uiOptions or the service reports
      // video disabled; this dereferences the service, so applyLayout expects one to be connected.
      if (!LiveFragment.uiOptions.screenShareEnabled || service.isVideoDisabled()) {
        videoButton.setVisibility(View.GONE);
      }
      // The share button starts hidden; applyShareState shows it for the ENABLED and PAUSED share
      // states and for the screen-share call state.
      screenShareButton.setVisibility(View.GONE);
      // Runs after the two visibility changes above so the more button reflects which bottom-bar
      // buttons remain.
      updateMoreContainer();
      bindEndCallTouch();
      bindCameraClicks();
      bindCallButton();
      bindVideoClick();
      bindSpeakerClick();
      bindMicMuteClick();
      bindScreenShareClick();
      bindMoreClick();
    }
    transitionIdle = true;
  }

  /**
   * A latched missing mic button wins over everything; next, no service, a view-only service or
   * restricted media force GONE; only then is the requested visibility applied.
   */
  private void setMicMuteVisibility(int visibility) {
    Log.d(TAG, "setMicMuteBtnVisibility: "+visibility);
    if (noMicMuteButton) {
      Log.d(TAG, "No mic mute button, so ignoring any further mic mute button visibility");
    } else if (service == null || service.isViewOnly() || service.isMediaRestricted()) {
      Log.d(TAG, "Setting visibility to: View.GONE");
      micMuteContainer.setVisibility(View.GONE);
    } else {
      Log.d(TAG, "Setting visibility to: "+visibility);
      micMuteContainer.setVisibility(visibility);
    }

  }

  private void bindMicMuteClick() {
    micMuteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Muting is left to the router; the button is restyled when the router reports back
        // through onMuteChanged.
        AudioRouter.getInstance(getContext()).toggleMute();
      }
    });
  }

  /**
   * The more button is needed only while at least one of the video, screen-share or options
   * buttons is visible. When none is, the bar is collapsed before the container is hidden.
   */
  private void updateMoreContainer() {
    if (videoButton.getVisibility() == View.VISIBLE ||
        screenShareButton.getVisibility() == View.VISIBLE ||
        optionsButton.getVisibility() == View.VISIBLE
        ) {
      moreContainer.setVisibility(View.VISIBLE);
    } else {
      setMoreButtonState(false);
      moreContainer.setVisibility(View.GONE);
    }
  }

  private void bindMoreClick() {
    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleBottomBar();
      }
    });
  }

  private void bindVideoClick() {
    videoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Listeners are asked for video only during an active call while the button is enabled;
        // the bar is collapsed in every case.
        if (service != null && service.isCallActive() && videoButton.isEnabled()) {
          for (CallControlsListener l : listeners) {
            l.onVideoRequested();
          }
        }
        setMoreButtonState(false);
      }
    });
  }

  /**
   * The speaker is shown only when the service supports it and the router reports no device
   * connected; otherwise the request is replaced by GONE.
   */
  private void setSpeakerVisibility(int visibility) {
    if (service != null && service.isSpeakerSupported() && AudioRouter.getInstance(getContext()).isNoDeviceConnected()) {
      speakerContainer.setVisibility(visibility);
    } else {
      speakerContainer.setVisibility(View.GONE);
    }
  }

  private void bindSpeakerClick() {
    speakerButton.setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        // The router switches route; the new state returns through onReadyChanged, which restyles
        // this button.
        AudioRouter.getInstance(getContext()).switchAudioMode();
      }
    });
  }
  /**
   * Returning true consumes the touch, so the click fires only through performClick on release. A
   * background of 0 keeps the background resource and changes only the colours.
   */
  private void bindEndCallTouch() {
    // Press styling uses the buttonHeight and dialogMargin pair, release restores buttonWidth and
    // dialogPadding. Any other action, including cancel, leaves the colours as they are.
    endCallButton.setOnTouchListener(new View.OnTouchListener() {
      @Override

      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN: {
            applyButtonStyle(endCallButton, 0, DrawableIds.endCallIcon,
                CommunicationFragmentImpl.layoutConfig.buttonHeight, CommunicationFragmentImpl.layoutConfig.dialogMargin, true, true);
            break;
          }
          case MotionEvent.ACTION_UP: {
            // performClick runs the click listener below, which applies the pressed colours, so
            // the released colours set next are the ones that remain.
            if (null != view) view.performClick();
            applyButtonStyle(endCallButton, 0, DrawableIds.endCallIcon,
                CommunicationFragmentImpl.layoutConfig.buttonWidth, CommunicationFragmentImpl.layoutConfig.dialogPadding, true, true);
            break;
          }
          default:
        }

        return true;
      }
    });
    // Applies the pressed colours and then tells every listener to end the call.
    endCallButton.setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        applyButtonStyle(endCallButton, 0, DrawableIds.endCallIcon,
            CommunicationFragmentImpl.layoutConfig.buttonHeight, CommunicationFragmentImpl.layoutConfig.dialogMargin, true, true);
        for (CallControlsListener l : listeners) {
          l.onEndCallRequested();
        }
      }
    });
  }

  /**
   * Actions are hidden for view-only services or when uiOptions hides them, and shown otherwise.
   */
  private void updateActionContainer() {
    if (service.isViewOnly() || LiveFragment.uiOptions.hideActions) {
      actionContainer.setVisibility(View.GONE);
    } else {
      actionContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The order of the two steps matters. For screen share the GONE request is applied before the
   * latch is set, so it is not ignored; otherwise the latch is cleared before VISIBLE is asked
   * for, so the request gets through.
   */
  private void updateMicMuteInitial() {
    if (CallMode.SCREEN_SHARE.equals(LiveFragment.uiOptions.currentMode)) {
      Log.d(TAG, "End user's initial media is screen share, so don't display mic mute button");
      setMicMuteVisibility(View.GONE);
      noMicMuteButton = true;
    } else {
      noMicMuteButton = false;
      setMicMuteVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onParticipantNameChanged(String s) {

  }

  @Override
  public void onCallConnected() {

  }

  protected void showPanel(final boolean visible) {
    setPanelVisible(visible, true);
  }

  /**
   * With uiOptions.waitForCall, nothing changes until the service reports the call established; a
   * null service lets the call through. Hiding animates width to 0 and alpha to 0 and then sets
   * the panel GONE; showing goes to showPanelAnimated.
   */
  protected void setPanelVisible(final boolean visible, final boolean animated) {
    if (LiveFragment.uiOptions.waitForCall) {
      if (service != null && !service.isCallEstablished()) {
        return;
      }
    }
    if (!visible) {
      if (panelView.getVisibility() == View.GONE) {
        return;
      }
      // Shrinks from the current width, for example 480 to 0; the params keep width 0 afterwards
      // until the next grow animation resets them.
      final ValueAnimator widthAnimator = ValueAnimator.ofInt(panelView.getWidth(), 0);
      widthAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          super.onAnimationEnd(animator);
          // The panel becomes GONE only once the shrink finishes, and transitionIdle lets the next
          // show animate again.
          updatePanelVisibility(false);
          transitionIdle = true;
        }
        @Override
        public void onAnimationStart(Animator animator) {
          // Done at the start so a lone avatar does not stay visible while the rest of the panel
          // shrinks.
          if (!hasVisibleControls()) {
            avatarContainer.setVisibility(View.GONE);
          }
          super.onAnimationStart(animator);
          transitionIdle = false;
        }
      });
      widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override

        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
          params.width = (Integer) valueAnimator.getAnimatedValue();
          panelView.setLayoutParams(params);
        }
      });
      final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(panelView, "alpha", 0.0f);
      final AnimatorSet set = new AnimatorSet();
      if (!animated) {
        set.setDuration(0);
      }
      // Only starting the set is sent to the UI thread; the animators are built on the calling
      // thread.
      ChatUtils.runOnUiThread(host, new Runnable() {
        @Override
        public void run() {
          set.play(widthAnimator).with(alphaAnimator);
          set.start();
        }
      });

    } else {
      if (panelView.getVisibility() == View.VISIBLE) {
        return;
      }
      showPanelAnimated(animated);
    }

  }

  @Override
  public void onLocalVideoTrack(VideoTrack videoTrack) { }

  /**
   * Restyles the whole bar for a new call state on the UI thread: share state and speaker first,
   * then the per-state branch, then re-enabled controls, visibilities, panel updates, and finally
   * the annotation-lock and media-restriction overrides.
   */
  @Override
  public void onCallStateChanged(final CommunicationService.CallState3 state) {
    Log.d(TAG, "Changing to state " + state);
    ChatUtils.runOnUiThread(host, new Runnable() {
      @Override

      public void run() {
        refreshScreenShareState();
        // Each state starts with the voice button clickable; HELD without a resumable call is the
        // one branch that turns it off again.
        voiceButton.setClickable(true);
        // the connected audio, preview and video states re-enable the shared controls after the switch
        boolean enableControls = false;
        switch (state) {
          case DISCONNECTED: {
            showPanelIfHidden();
            resetScreenShareButton();
            // Once the call is gone, automatic audio routing is off and the speaker button is
            // drawn in its active style.
            AudioRouter.getInstance(getContext()).setRouteAutomatically(false);
            if (speakerButton != null) {
              if (CommunicationFragmentImpl.layoutConfig.visible) {
                speakerButton.setImageResource(DrawableIds.speakerIconOff);
              }
              // applyButtonStyle does not set the icon in visible layouts, so the off icon is set
              // separately just above.
              applyButtonStyle(speakerButton,
                  DrawableIds.activeBackground, DrawableIds.speakerIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);

            }
            if (permissionDialog != null) {
              permissionDialog.dismiss();
              permissionDialog = null;
            }
            pendingRequestState = 0;
            // Restores the released end-call colours in case a press left the pressed ones on.
            applyButtonStyle(endCallButton, 0, DrawableIds.endCallIcon,
                CommunicationFragmentImpl.layoutConfig.buttonWidth, CommunicationFragmentImpl.layoutConfig.dialogPadding, true, true);
            break;
          }
          case CONNECTING: {
            AudioRouter audioRouter = AudioRouter.getInstance(getContext());
            // Automatic routing turns on as soon as connecting starts, whether or not the service
            // asks for an explicit route below.
            audioRouter.setRouteAutomatically(true);
            if (service.shouldRouteAudio()) {
              // With automatic routing, every default media other than video-only and audio+video
              // goes to the earpiece, and those two go to the speaker. Nothing is rerouted unless
              // the service asks for it.
              if (!CallMode.VIDEO_ONLY.equals(LiveFragment.uiOptions.currentMode) && !CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode)) {
                audioRouter.routeToEarpiece();
              } else {
                audioRouter.routeToSpeaker();
              }
            }
            break;
          }
          // Audio connected: camera shown normally, the voice button set to its pause action, and
          // the speaker, mic and action visibility reworked for the current mode.
          case CONNECTED_AUDIO: {
            AudioRouter.getInstance(getContext()).setRouteAutomatically(true);
            updateCameraButtonState(CameraButtonState.NORMAL);
            voiceButton.setBackgroundResource(DrawableIds.defaultBackground);
            if (CommunicationFragmentImpl.layoutConfig.visible) {
              voiceButton.setImageResource(DrawableIds.voiceIconActive);
              voiceButton.clearColorFilter();
            } else {
              styleButton(voiceButton,
                  DrawableIds.defaultBackground, DrawableIds.voiceIcon);
            }
            voiceButton.setContentDescription(host.getResources().getText(StringResourceIds.application_universal_button_pause));
            voiceButton.setEnabled(true);
            updateSharingControls();
            updateMicMuteInitial();
            updateActionContainer();
            videoButton.setClickable(true);
            enableControls = true;
            break;
          }
          // Held: the camera is drawn disabled, and the camera, options and share controls stop
          // taking taps until a later state re-enables them.
          case HELD: {
            AudioRouter.getInstance(getContext()).setRouteAutomatically(true);
            updateCameraButtonState(CameraButtonState.DISABLED);
            // The resume control is offered only when the held call is the current call, compared
            // by title. getConversationId must not return null here.
            final boolean voiceEnabled =
                (service.getConversationId().equals(service.getCurrentCall().getTitle()));
            if (voiceEnabled) {
              applyButtonStyle(voiceButton,
                  DrawableIds.activeBackground, DrawableIds.voiceIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
              voiceButton.setContentDescription(host.getResources().getText(StringResourceIds.application_universal_button_resume));
              voiceButton.setEnabled(true);
            } else {
              applyButtonStyle(voiceButton,
                  DrawableIds.disabledBackground, DrawableIds.voiceIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
              // Only this branch makes the voice button unclickable; in the resumable branch it
              // stays clickable from the start of the run.
              voiceButton.setClickable(false);

            }
            cameraButton.setClickable(false);
            optionsButton.setClickable(false);
            screenShareButton.setClickable(false);
            if(callFragment.videoFragment.endUserView !=null) {
              previewButton = callFragment.videoFragment.endUserView.findViewById(IdRes.previewButtonId);
              previewButton.setClickable(false);
            }
            // Greys out the video, share and preview controls for the hold and locks the
            // spotlight; the share state decides whether the share button stays visible.
            applyShareState(state, service.getVideoShareState());
            updateActionContainer();
            break;
          }
          // Video preview: the panel is brought back if hidden. The voice button gets its pause
          // style only when audio is also connected, and the camera is shown normally.
          case PREVIEW_VIDEO: {
            showPanelIfHidden();
            AudioRouter.getInstance(getContext()).setRouteAutomatically(true);
            if (service != null && service.isAudioConnected()) {
              if (CommunicationFragmentImpl.layoutConfig.visible) {
                voiceButton.setBackgroundResource(DrawableIds.defaultBackground);
                voiceButton.setImageResource(DrawableIds.voiceIconActive);
                voiceButton.clearColorFilter();
              } else {
                styleButton(voiceButton, DrawableIds.defaultBackground,
                    DrawableIds.voiceIcon);
              }
              voiceButton.setEnabled(true);
              voiceButton.setContentDescription(host.getResources().getText(StringResourceIds.application_universal_button_pause));
            }
            updateCameraButtonState(CameraButtonState.NORMAL);
            videoButton.setClickable(true);
            enableControls = true;
            break;
          }
          // Video sharing: voice set to pause, the camera marked stopped while the local preview
          // is on screen, and the preview button made clickable again.
          case SHARE_VIDEO: {
            AudioRouter.getInstance(getContext()).setRouteAutomatically(true);
            if (CommunicationFragmentImpl.layoutConfig.visible) {
              voiceButton.setBackgroundResource(DrawableIds.defaultBackground);
              voiceButton.setImageResource(DrawableIds.voiceIconActive);
              voiceButton.clearColorFilter();
            } else {
              styleButton(voiceButton,
                  DrawableIds.defaultBackground, DrawableIds.voiceIcon);
            }
            voiceButton.setContentDescription(host.getResources().getText(StringResourceIds.application_universal_button_pause));
            voiceButton.setEnabled(true);
            updateCameraButtonState((isLocalPreviewShown()? CameraButtonState.STOPPED :  CameraButtonState.NORMAL));
            updateSharingControls();
            updateMicMuteInitial();
            updateActionContainer();
            videoButton.setClickable(true);
            if(callFragment.videoFragment.endUserView !=null) {
              previewButton = callFragment.videoFragment.endUserView.findViewById(IdRes.previewButtonId);
              previewButton.setClickable(true);
            }
            enableControls = true;
            break;
          }
          // Screen share connected: the speaker is reported unavailable to the service.
          // enableControls stays false, so camera and share clickability are left as the previous
          // state set them.
          case CONNECTED_SCREEN_SHARE: {
            if (CommunicationFragmentImpl.layoutConfig.visible) {
              voiceButton.setBackgroundResource(DrawableIds.defaultBackground);
              voiceButton.setImageResource(DrawableIds.voiceIconActive);
              voiceButton.clearColorFilter();
            } else {
              styleButton(voiceButton,
                  DrawableIds.defaultBackground, DrawableIds.voiceIcon);
            }
            voiceButton.setContentDescription(host.getResources().getText(StringResourceIds.application_universal_button_pause));
            voiceButton.setEnabled(true);
            updateCameraButtonState((isLocalPreviewShown()? CameraButtonState.STOPPED :  CameraButtonState.NORMAL));
            service.setSpeakerAvailable(false);
            updateSharingControls();
            updateMicMuteInitial();
            updateActionContainer();
            break;
          }
          default: {
            Log.d(TAG, "No special handling for state = " + String.valueOf(state));
            break;
          }
        }
        // Only the audio, preview-video and share-video branches re-enable these controls and
        // unlock the spotlight; HELD leaves them off.
        if (enableControls) {
          cameraButton.setClickable(true);
          optionsButton.setClickable(true);
          screenShareButton.setClickable(true);
          speakerButton.setClickable(true);
          spotlightView.setLocked(false);
        }
        // Visibilities, the service's state controller, and then the lock and restriction overrides
        // run after the per-state styling. This order lets a locked annotation or restricted media
        // win over whatever style the state branch just applied.
        updateVisibilities();
        // The text and audio panel follow the new state; the video panel is not pushed from
        // here, because showing it replays the call state on this bar.
        service.getEventHandler().applyText(service);
        service.getEventHandler().applyAudio(service);
        // A locked annotation overrides whatever the branch applied: the share button shows its on
        // style and stops taking taps.
        if (service.isAnnotationLocked()) {
          if (CommunicationFragmentImpl.layoutConfig.visible) {
            screenShareButton.setImageResource(DrawableIds.screenShareIconOn);
            screenShareButton.setBackgroundResource(DrawableIds.accentBackground);
            screenShareButton.clearColorFilter();
          } else {
            styleButtonCompact(screenShareButton,
                DrawableIds.disabledBackground, DrawableIds.screenShareIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
          }
          screenShareButton.setClickable(false);
        }
        // Restricted media overrides the video and preview buttons with the connecting look and
        // disables the video button, whatever the branch chose.
        if (service.isMediaRestricted()) {
          videoButton.setEnabled(false);
          if (CommunicationFragmentImpl.layoutConfig.visible) {
            videoButton.setImageResource(DrawableIds.videoIconConnecting);
            videoButton.setBackgroundResource(DrawableIds.accentBackground);
            if (previewButton != null) {
              previewButton.setImageResource(
                  DrawableIds.videoIconConnecting);
              previewButton.setBackgroundResource(
                  DrawableIds.accentBackground);
            }
          } else {
            styleButtonCompact(videoButton,
                DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
            if (previewButton != null) {
              styleButtonCompact(previewButton,
                  DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
            }
          }

        }
      }
    });
  }

  @Override
  public void onCallEnded() {

  }

  /**
   * Hides the speaker and tells the service it is unavailable before visibilities are reconciled.
   */
  @Override
  public void onConnected() {
    setSpeakerVisibility(View.GONE);
    if (service != null) {
      service.setSpeakerAvailable(false);
    }
    updateVisibilities();
  }

  /**
   * Clears the pending request without dismissing the dialog, so a later REQUEST share state can
   * open a new one.
   */
  protected void resetPermissionRequest() {
    pendingRequestState = 0;
    permissionDialog = null;
  }

  @Override
  public void onRoomJoined() {

  }

  @Override
  public void onNetworkLost() {

  }

  /**
   * host is set first because setupViews(true) calls getContext. bottomBar is still null when the
   * panel is hidden here, so updatePanelVisibility skips collapsing the bar.
   */
  public void attachViews(FragmentActivity activity, View panel, View spotlight) {
    host = activity;
    panelView = panel;
    spotlightView = (AnnotationSpotlightView) spotlight;
    spotlightView.setup(true);
    updatePanelVisibility(false);
    setupViews(true);
  }

  @Override
  public void onRinging() {

  }

  @Override
  public void onMuteChanged(boolean muted) {
    micMuted = muted;
    setMicMuteVisibility(View.VISIBLE);
    ChatUtils.styleAudioButton(micMuteButton, muted, screenShareActive);
  }

  @Override
  public void onStatsUpdated(AnnotateStreamType annotateStreamType, AnnotateType annotateType) {

  }

  @Override
  public void onMessageReceived(String s, String s1, String s2) {

  }

  protected boolean isTransitionIdle() {
    return transitionIdle;
  }

  @Override
  public void onVideoEnabled() { }

  /**
   * Leaves the button alone while annotation is locked or no service is connected; otherwise draws
   * it off or active from the annotation flag.
   */
  protected void refreshScreenShareButton() {
    if (service != null && !service.isAnnotationLocked()) {
      if (!service.isAnnotationActive()) {
        if (CommunicationFragmentImpl.layoutConfig.visible) {
          screenShareButton.setBackgroundResource(DrawableIds.defaultBackground);
          screenShareButton.setImageResource(DrawableIds.screenShareIconOff);
          screenShareButton.clearColorFilter();
        } else {
          styleButton(screenShareButton, DrawableIds.defaultBackground, DrawableIds.screenShareIcon);
        }
      } else {
        applyButtonStyle(screenShareButton,
            DrawableIds.activeBackground, DrawableIds.screenShareIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
      }
    }
  }

  /**
   * Reverses onConnected: the speaker is reported available again and asked for in audio-only and
   * audio+video modes, then redrawn from the cached router state.
   */
  @Override
  public void onDisconnected() {
    if (service != null) {
      service.setSpeakerAvailable(true);
    }
    if (CallMode.AUDIO_ONLY.equals(LiveFragment.uiOptions.currentMode) || CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode)) {
      setSpeakerVisibility(View.VISIBLE);
    }
    ChatUtils.styleVideoButton(speakerButton, speakerEnabled, screenShareActive);
    updateVisibilities();
  }

  /**
   * Resumes annotation, without centering, when the service is sharing with an active, unlocked
   * annotation. Automatic routing is on unless the service is DISCONNECTED, and the current call
   * state is replayed unless a FULL_SCREEN mode is reported.
   */
  public void onServiceConnected(CommunicationService communicationService) {
    service = communicationService;
    if (communicationService.isAnnotationActive() && !communicationService.isAnnotationLocked() && communicationService.isScreenSharing()) {
      startAnnotation(false);
    }
    boolean routeAutomatically = CommunicationService.CallState3.DISCONNECTED != communicationService.getCallState();
    AudioRouter.getInstance(getContext()).setRouteAutomatically(routeAutomatically);
    BaseVideoView.ScreenMode mode = communicationService.getLayoutMode();
    if (mode != BaseVideoView.ScreenMode.FULL_SCREEN
        && communicationService.getCurrentState() != BaseVideoView.ScreenMode.FULL_SCREEN) {
      onCallStateChanged(communicationService.getCallState());
    }
  }

  @Override
  public void onVideoStarted(VideoTrack videoTrack) {
    ChatUtils.runOnUiThread(host, new Runnable() {
      @Override
      public void run() {
        videoButton.setVisibility(View.GONE);
        updateLocalCameraVisibility();
      }
    });
  }

  /**
   * The router's mute is restored before the service reference is dropped; afterwards the
   * null-checked paths do nothing.
   */
  public void onServiceDisconnected() {
    Log.d(TAG, "MUTE: call restoreMute from onServiceDisconnected");
    AudioRouter.getInstance(getContext()).restoreMute();
    service = null;
  }

  @Override
  public void onTrackStateChanged(MediaConfig mediaConfig, boolean b) {

  }

  /**
   * Told after the widget expands or collapses; the bar keeps its own state, so there is nothing
   * to redraw.
   */
  @Override
  public void refresh() {

  }

  /**
   * Enables or disables every button of the bar, for example while a confirmation is shown over
   * it. Does nothing before attachViews.
   */
  protected void setButtonsEnabled(boolean enabled) {
    if (endCallButton == null) {
      return;
    }
    endCallButton.setEnabled(enabled);
    speakerButton.setEnabled(enabled);
    micMuteButton.setEnabled(enabled);
    cameraButton.setEnabled(enabled);
    voiceButton.setEnabled(enabled);
    moreButton.setEnabled(enabled);
    videoButton.setEnabled(enabled);
    optionsButton.setEnabled(enabled);
    screenShareButton.setEnabled(enabled);
  }

  /**
   * Puts back the released end-call colours, the same pair the touch release and DISCONNECTED use.
   */
  protected void resetEndCallButton() {
    applyButtonStyle(endCallButton, 0, DrawableIds.endCallIcon,
        CommunicationFragmentImpl.layoutConfig.buttonWidth, CommunicationFragmentImpl.layoutConfig.dialogPadding, true, true);
  }

  @Override
  public void onReconnected() {

  }

  /**
   * Only records whether the panel is visible now; it changes no visibility itself.
   */
  protected void hidePanelIfHidden() {
    wasVisible = (panelView.getVisibility() == View.VISIBLE);
  }

  public void addListener(CallControlsListener listener) {
    listeners.add(listener);
  }

  @Override
  public void onCallAccepted() {

  }

  /**
   * Stores the flag and redraws the speaker and mic, whose styles depend on it.
   */
  @Override
  public void onScreenShareActiveChanged(boolean active) {
    screenShareActive = active;
    refreshSpeakerAndMic();
  }

  @Override
  public void onCallRejected() {

  }

  @Override
  public void onChatOpened() {

  }

  @Override
  public void onQueuePositionChanged(int position) {

  }

  @Override
  public void onTypingChanged(boolean typing) {

  }

  @Override
  public void onChatClosed() {

  }

  /**
   * Colours the gradient view, picks the bar background for compact or other layouts, and tints
   * that drawable's gradient and icon layers with layoutConfig.iconSize. The casts assume the
   * background resources are a LayerDrawable with a GradientDrawable and a VectorDrawable layer.
   */
  protected void updateBackgrounds() {
    ChatUtils.setViewBackgroundColor(gradientView, CommunicationFragmentImpl.layoutConfig.iconSize);
    LayerDrawable background;
    int iconLayerId;
    if (CommunicationFragmentImpl.layoutConfig.isCompact()) {
      barBackground.setBackgroundResource(DrawableIds.barBackgroundBottom);
      background = (LayerDrawable) barBackground.getBackground();
      ChatUtils.tintGradient((GradientDrawable) background.findDrawableByLayerId(IdRes.bottomGradientLayerId), CommunicationFragmentImpl.layoutConfig.iconSize);
      iconLayerId = IdRes.bottomIconLayerId;
    } else {
      barBackground.setBackgroundResource(DrawableIds.barBackgroundTop);
      background = (LayerDrawable) barBackground.getBackground();
      ChatUtils.tintGradient((GradientDrawable) background.findDrawableByLayerId(IdRes.topGradientLayerId), CommunicationFragmentImpl.layoutConfig.iconSize);
      iconLayerId = IdRes.topIconLayerId;
    }
    ChatUtils.tintVector((VectorDrawable) background.findDrawableByLayerId(iconLayerId), CommunicationFragmentImpl.layoutConfig.iconSize);
  }

  @Override
  public void onRemoteHold() {

  }

  /**
   * Shows a locked annotation as on and unclickable, or an unlocked one as off and clickable;
   * without a service nothing changes.
   */
  @Override
  public void setAnnotating(final boolean locked, AnnotateType annotateType) {
    if (service == null) {
      return;
    }
    ChatUtils.runOnUiThread(host, new Runnable() {
      @Override
      public void run() {
        if (locked) {
          if (CommunicationFragmentImpl.layoutConfig.visible) {
            screenShareButton.setImageResource(DrawableIds.screenShareIconOn);
            screenShareButton.setBackgroundResource(DrawableIds.accentBackground);
            screenShareButton.clearColorFilter();
          } else {
            styleButtonCompact(screenShareButton,
                DrawableIds.disabledBackground, DrawableIds.screenShareIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
          }
          screenShareButton.setClickable(false);
        } else {
          if (CommunicationFragmentImpl.layoutConfig.visible) {
            screenShareButton.setImageResource(DrawableIds.screenShareIconOff);
            screenShareButton.setBackgroundResource(DrawableIds.defaultBackground);
            screenShareButton.clearColorFilter();
          } else {
            styleButton(screenShareButton, DrawableIds.defaultBackground, DrawableIds.screenShareIcon);
            screenShareButton.setBackgroundResource(DrawableIds.defaultBackground);
          }
          screenShareButton.setClickable(true);
        }
      }
    });
  }

  @Override
  public void onRemoteResume() {

  }

  /**
   * The host activity, handed to the audio router; null until attachViews.
   */
  @Override
  public Context getContext() {
    return host;
  }

  @Override
  public void onQueueUpdated() {

  }

  /**
   * The video button returns only when screen sharing is enabled in uiOptions; the camera
   * placement follows it.
   */
  @Override
  public void onVideoStopped() {
    if (LiveFragment.uiOptions.screenShareEnabled) {
      ChatUtils.runOnUiThread(host, new Runnable() {
        @Override
        public void run() {
          videoButton.setVisibility(View.VISIBLE);
          updateLocalCameraVisibility();
        }
      });
    }
  }

  @Override
  public void onAgentJoined() {

  }

  public void setCallFragment(CommunicationFragmentImpl fragment) {
    callFragment = fragment;
  }

  @Override
  public void onEventReceived(CallNotice callEvent) {

  }

  /**
   * Stores the router flag as speakerEnabled, asks for the speaker button and restyles it;
   * refreshScreenShareState calls this with isNormalMode.
   */
  @Override
  public void onReadyChanged(boolean enabled) {
    speakerEnabled = enabled;
    setSpeakerVisibility(View.VISIBLE);
    ChatUtils.styleVideoButton(speakerButton, enabled, screenShareActive);
  }

  /**
   * Second setup phase; attachViews must have run, since this reuses the views it found.
   */
  protected void applyLayout() {
    setupViews(false);
  }

  /**
   * Video and preview buttons appear only when screen sharing is enabled and a connected service
   * has video available; camera placement is recomputed afterwards.
   */
  @Override
  public void onVideoAvailabilityChanged() {
    if (LiveFragment.uiOptions.screenShareEnabled && service != null && !service.isVideoDisabled()) {
      videoButton.setVisibility(View.VISIBLE);
      if (previewButton != null) {
        previewButton.setVisibility(View.VISIBLE);
      }
    } else {
      videoButton.setVisibility(View.GONE);
      if (previewButton != null) {
        previewButton.setVisibility(View.GONE);
      }
    }
    updateLocalCameraVisibility();
  }

  @Override
  public void onAgentLeft() {

  }

  @Override
  public void onRecordingStarted() {

  }

  @Override
  public void onCallDurationChanged(long duration) {

  }

  /**
   * On the UI thread, syncs the spotlight with the service's annotation position and then styles
   * the video, preview and share buttons. The screen-share call state and HELD take priority over
   * the share state; any other call state switches on shareState.
   */
  public void applyShareState(final CommunicationService.CallState3 state, final CommunicationService.ScreenShareState shareState) {
    ChatUtils.runOnUiThread(host, new Runnable() {
      @Override
      public void run() {
        if (service != null) {
          if (service.isAnnotationActive()) {
            PointF position = service.getSpotlightPosition();
            if (position != null) {
              spotlightView.showSpotlightAt(position.x, position.y);
            }
          } else {
            spotlightView.clearSpotlight();
          }
        }
        if (callFragment.videoFragment.endUserView != null) {
          previewButton = callFragment.videoFragment.endUserView.findViewById(IdRes.previewButtonId);
        }
        // During a screen-share call the share state is ignored: speaker hidden, share button
        // shown, clickable and unlocked.
        if (CommunicationService.CallState3.CONNECTED_SCREEN_SHARE.equals(state)) {
          setSpeakerVisibility(View.GONE);
          screenShareButton.setVisibility(View.VISIBLE);
          screenShareButton.setClickable(true);
          spotlightView.setLocked(false);
        } else if (CommunicationService.CallState3.HELD.equals(state)) {
          videoButton.setClickable(false);
          applyButtonStyle(videoButton,
              DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
          applyButtonStyle(screenShareButton,
              DrawableIds.disabledBackground, DrawableIds.screenShareIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
          spotlightView.setLocked(true);
          if (previewButton != null) {
            previewButton.setClickable(false);
            applyButtonStyle(previewButton,
                DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
          }
          // ENABLED and PAUSED show the share button and DISABLED hides it; other share states,
          // including null, leave it as it is.
          if (!CommunicationService.ScreenShareState.ENABLED.equals(shareState) && !CommunicationService.ScreenShareState.PAUSED.equals(shareState)) {
            if (CommunicationService.ScreenShareState.DISABLED.equals(shareState)) {
              screenShareButton.setVisibility(View.GONE);
            }
          } else {
            screenShareButton.setVisibility(View.VISIBLE);
          }
          screenShareButton.setClickable(false);
        } else {
          // Switching on a null shareState throws, so callers reaching this branch must pass a
          // non-null state.
          switch (shareState) {
            // Enabled: video drawn active and enabled, share button shown and clickable, and the
            // preview button enabled and shown when endUserView exists.
            case ENABLED: {
              applyButtonStyle(videoButton,
                  DrawableIds.activeBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
              videoButton.setEnabled(true);
              screenShareButton.setVisibility(View.VISIBLE);
              screenShareButton.setClickable(true);
              if (callFragment.videoFragment.endUserView != null) {
                previewButton = callFragment.videoFragment.endUserView.findViewById(IdRes.previewButtonId);
                previewButton.setEnabled(true);
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setClickable(true);
              }
              break;
            }
            // Disabled: video and preview set to their inactive style and enabled, annotation torn
            // down unless locked, and the share button hidden.
            case DISABLED: {
              if (CommunicationFragmentImpl.layoutConfig.visible) {
                videoButton.setBackgroundResource(DrawableIds.defaultBackground);
                videoButton.setImageResource(DrawableIds.videoIconInactive);
                videoButton.clearColorFilter();
                if (previewButton != null) {
                  previewButton.setBackgroundResource(DrawableIds.defaultBackground);
                  previewButton.setImageResource(DrawableIds.videoIconInactive);
                  previewButton.clearColorFilter();
                }
              } else {
                styleButton(videoButton, DrawableIds.defaultBackground, DrawableIds.videoIcon);
                if (previewButton != null) {
                  styleButton(previewButton, DrawableIds.defaultBackground, DrawableIds.videoIcon);
                }
              }
              videoButton.setEnabled(true);
              if (previewButton != null) {
                previewButton.setEnabled(true);
              }
              if (service != null && !service.isAnnotationLocked()) {
                resetScreenShareButton();
              }
              screenShareButton.setVisibility(View.GONE);
              break;
            }
            // Opens the permission dialog only when none is pending and the call did not start in
            // screen-share mode.
            case REQUEST: {
              if (pendingRequestState == 0 && !CallMode.SCREEN_SHARE.equals(LiveFragment.uiOptions.currentMode)) {
                showPermissionDialog(StringResourceIds.application_universal_message_start_screen_share);
              }
              break;
            }
            // Connecting: video and preview disabled. The break inside the visible branch skips
            // the compact styling below.
            case CONNECTING: {
              videoButton.setEnabled(false);
              if (previewButton != null) {
                previewButton.setEnabled(false);
              }
              if (CommunicationFragmentImpl.layoutConfig.visible) {
                videoButton.setImageResource(DrawableIds.videoIconConnecting);
                videoButton.setBackgroundResource(DrawableIds.accentBackground);
                if (previewButton != null) {
                  previewButton.setImageResource(DrawableIds.videoIconConnecting);
                  previewButton.setBackgroundResource(DrawableIds.accentBackground);
                }
                break;
              }
              styleButtonCompact(videoButton,
                  DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
              if (previewButton != null) {
                styleButtonCompact(previewButton,
                    DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
              }
              break;
            }
            // Paused: video disabled and greyed, with the preview button looked up again and given
            // the same treatment.
            case PAUSED: {
              videoButton.setEnabled(false);
              applyButtonStyle(videoButton,
                  DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
              if (callFragment.videoFragment.endUserView != null) {
                previewButton = callFragment.videoFragment.endUserView.findViewById(IdRes.previewButtonId);
                previewButton.setEnabled(false);
                applyButtonStyle(previewButton,
                    DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
              }
              break;
            }
            default: {
              Log.d(TAG, "No special handling for screen share state = " + String.valueOf(shareState));
              break;
            }
          }
        }
        // Runs after every branch, since the video and share buttons decide where the camera
        // control goes.
        updateLocalCameraVisibility();
      }
    });
  }

  @Override
  public void onScreenShareStateChanged(CommunicationService.ScreenShareState screenShareState) {
    Log.d(TAG, "Changing to screen share state " + screenShareState);
    applyShareState(service.getCallState(), screenShareState);
  }

  @Override
  public void onRemoteVideoTrack(VideoTrack videoTrack) { }

  @Override
  public void onRecordingStopped() {

  }

  @Override
  public void onSessionExpired() {

  }

  /**
   * Shows the panel only when setup is in its second phase, it was visible before, visibility is
   * asked for and some control is shown. For example, after applyLayout with wasVisible true and
   * the end-call container visible, VISIBLE wins; any missing condition collapses the bar and
   * hides the panel.
   */
  protected void updatePanelVisibility(boolean visible) {
    if (!viewsSetUp && wasVisible && visible && hasVisibleControls()) {
      panelView.setVisibility(View.VISIBLE);
    } else {
      if (bottomBar != null) {
        setMoreButtonState(false);
      }
      panelView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onConnectionChanged(final SessionClient.ConnectionState connectionState, SessionClient.ConnectionState connectionState2) {
    ChatUtils.runOnUiThread(host, new Runnable() {
      @Override
      public void run() {
        switch (connectionState) {
          case RECONNECTING:
            // grey out the call controls while the connection recovers
            if (voiceButton != null) {
              applyButtonStyle(voiceButton,
                  DrawableIds.disabledBackground, DrawableIds.voiceIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            }
            if (videoButton != null) {
              applyButtonStyle(videoButton,
                  DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            }
            if (previewButton != null) {
              applyButtonStyle(previewButton,
                  DrawableIds.disabledBackground, DrawableIds.videoIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            }
            if (screenShareButton != null) {
              applyButtonStyle(screenShareButton,
                  DrawableIds.disabledBackground, DrawableIds.screenShareIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight, true, false);
            }
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * Makes the spotlight visible, marks annotation active, styles the share button active and
   * clickable, then hands the service to the spotlight and attaches it. Centering is only ever
   * turned on here, never off.
   */
  protected void startAnnotation(boolean centered) {
    if (service == null) {
      return;
    }
    if (centered) {
      spotlightView.setCentered(centered);
    }
    spotlightView.setVisibility(View.VISIBLE);
    service.setAnnotationActive(true);
    applyButtonStyle(screenShareButton,
        DrawableIds.activeBackground, DrawableIds.screenShareIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
    screenShareButton.setClickable(true);
    spotlightView.setCommunication(service);
    spotlightView.setAttached(true);
  }

  @Override
  public void onTransferStarted() {

  }

  @Override
  public void onTransferCompleted() {

  }

  /**
   * Camera looks chosen by updateCameraButtonState: NORMAL for live audio or video, STOPPED while
   * the local preview is shown, DISABLED while held.
   */
  private enum CameraButtonState {
    NORMAL,
    DISABLED,
    STOPPED
  }
}
