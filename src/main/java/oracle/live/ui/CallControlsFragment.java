/*
 * Runs the control panel of a call screen. It inflates the control views, wires their touch and
 * click handlers to the CommunicationService and the AudioRouter, and restyles, shows or hides the
 * buttons as call, mute and duration events arrive. onCallStateChanged is the central switch that
 * lays the panel out for each CallState3. Several callbacks post their view work through
 * ChatUtils.runOnUiThread. The fields remoteAudioOn, localMuted and sharingEnabled keep the last
 * flags received, so any later restyle uses the same state. The service must be attached before
 * events that use it arrive, and pendingConfirmation carries an open end-call dialog across save
 * and restore.
 */
package oracle.live.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.webrtc.VideoTrack;

import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.WindowManager2;
import app.call.audio.AudioRouter;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.live.view.StatusProvider;
import app.resource.ui.ids.AppResources;

/**
 * A UI controller for managing audio call.
 */
public class CallControlsFragment extends Fragment implements CallEventListener2, ShareListener, AudioRouter.AudioStateListener {

    /**
     * Log tag: the class's canonical name.
     */
    private static final String TAG = CallControlsFragment.class.getCanonicalName();

    /**
     * Fetched once from Localisation.getInstance() when the class loads and shared by every
     * instance. It turns dialog and status resource ids into strings.
     */
    protected static Localisation uiHelper = Localisation.getInstance();

    /**
     * Holds the end-call dialog once showEndCallConfirmation has shown it. onEventReceived cancels
     * and clears it when the live session ends.
     */
    private Dialog activeDialog;

    /**
     * Set by attachService and cleared by detachService. Paths that test it for null skip their
     * service work while it is detached. The state branches in onCallStateChanged,
     * updateConnectingButton, updateWindowSize, updateParticipantsVisibility and the audio button
     * click need it attached.
     */
    private CommunicationService communicationService;

    /**
     * The end/cancel button. Its touch listener swaps between a pressed look (buttonHeight,
     * dialogMargin) and a released look (buttonWidth, dialogPadding).
     */
    private AccessibleImageButton callButton;

    /**
     * Clicking it calls updateWindowSize(false), which asks the service for the small window.
     */
    private ImageButton expandButton;

    /**
     * Shown while the service reports the big window. Its visibility is also one of the conditions
     * for the video panel's top margin.
     */
    private ViewGroup audioPanel;

    /**
     * A child of a RelativeLayout. updateLocalVideoMargin adjusts its top margin.
     */
    private ViewGroup videoPanel;

    /**
     * Its background and padding switch between the active and the idle layouts.
     */
    private LinearLayout controlBar;
    /**
     * Visible only while the service is screen sharing (see updateParticipantsVisibility).
     */
    private ViewGroup participantsPanel;

    /**
     * Clicking it toggles hold and disables it. The next onCallStateChanged makes it clickable
     * again, because that method resets clickable first.
     */
    private ImageButton audioButton;
    /**
     * Clicking it calls AudioRouter.switchAudioMode. onReadyChanged styles it and decides whether
     * it is visible.
     */
    private ImageButton holdButton;

    /**
     * Clicking it toggles mute through the AudioRouter. onMuteChanged styles it and hides it in
     * test mode and on PSTN calls.
     */
    private ImageButton cameraButton;
    private TextView statusText;

    /**
     * CONNECTED_AUDIO fills it with the service's formatted caller name.
     */
    private TextView remoteNameText;

    /**
     * Null until onCreateView runs. onDurationChanged fills it and makes it visible.
     */
    private TextView durationText;

    // icons shown by the connecting button
    private int idleIconRes;
    /**
     * onMuteChanged swaps between activeIconRes and idleIconRes. updateConnectingButton uses
     * connectedIconRes in test mode, connectingIconRes for a held call and ringingIconRes while
     * connecting.
     */
    private int activeIconRes;
    private int connectedIconRes;
    private int connectingIconRes;
    private int ringingIconRes;

    /**
     * Its getResId() is compared with the icon ids, so the image it currently shows also serves as
     * the state that onMuteChanged reads.
     */
    private ConnectingImageButton connectingButton;

    /**
     * 0 means no confirmation is pending. Otherwise it holds the resource id of the confirmation
     * message, endCallConfirmation. It survives recreation through the saved instance state.
     */
    private int pendingConfirmation = 0;

    /**
     * Set by setBigWindowMode. The video panel gets its top margin only when this is true and two
     * other conditions also hold.
     */
    private boolean bigWindowMode = false;

    /**
     * The last value passed to onMuteChanged. It picks the active or idle connecting icon and
     * styles the camera button in refreshButtonStates.
     */
    private boolean remoteAudioOn = false;

    /**
     * The last value passed to onReadyChanged. refreshButtonStates uses it to restyle the hold
     * button.
     */
    private boolean localMuted = false;

    /**
     * The last value from onAudioEnabledChanged. Both button styling calls receive it.
     */
    private boolean sharingEnabled = false;

    @Override
    public void onStatusMessage(String message) {

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume...");
        super.onResume();
    }

    /**
     * Saves a pending end-call confirmation so the dialog can be shown again after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);

        // Only a non-zero value is written; onViewStateRestored reads it back with a default of 0,
        // so a missing key means nothing to restore.
        if (toSave != null && this.pendingConfirmation != 0) {
            toSave.putInt("audioPanelPendingConfirmation", this.pendingConfirmation);
        }
    }

    @Override
    public void onCallStarted() {
    }

    @Override
    public void onLocalVideoTrack(VideoTrack track) {

    }

    /**
     * Shows the end-call dialog again if one was pending when state was saved. Only
     * endCallConfirmation is recognised, and any other non-zero value is ignored. A freshly
     * created instance starts with pendingConfirmation at 0, so the guard in
     * showEndCallConfirmation lets the dialog open. If the field is already non-zero, no second
     * dialog appears.
     */
    @Override
    public void onViewStateRestored(Bundle saved) {
        super.onViewStateRestored(saved);

        if (saved != null) {
            int field = saved.getInt("audioPanelPendingConfirmation", 0);
            if (field != 0) {
                if (field == AppResources.LargeResourceIdSet.endCallConfirmation) {
                    // show confirmation dialog
                    showEndCallConfirmation();
                }
            }
        }
    }

    /**
     * Lays the panel out for the new state on the UI thread. Each branch sets only the views it
     * names and leaves the rest as they were, so the result also depends on the state before. Most
     * branches call onReadyChanged and onMuteChanged with the router's current values to bring the
     * hold and camera buttons back in step. onMuteChanged posts its own runnable, so its view
     * changes land after this one finishes.
     */
    @Override
    public void onCallStateChanged(final CommunicationService.CallState3 state) {
        Log.d(TAG, "Changing to state " + state);
        ChatUtils.runOnUiThread(getActivity(), new Runnable() {
            public void run() {
                AudioRouter router = AudioRouter.getInstance(getContext());

                // reset for now
                audioButton.setClickable(true);

                // and set up accordingly
                switch (state) {
                    // Only a recovering call or a test call reaches showConnectingState. That
                    // method does nothing in test mode, so in effect only a recovering call that
                    // is not a test call changes the views here. Otherwise CONNECTING leaves the
                    // panel as it is.
                    case CONNECTING: {
                        if (communicationService != null) {
                            boolean inRecovery = communicationService.isRecovering();
                            if (inRecovery || communicationService.isTestMode()) {
                                showConnectingState();
                            }
                        }
                        break;
                    }

                    case PREVIEW_VIDEO: {
                        statusText.setVisibility(View.VISIBLE);
                        // The hold button is made visible here, but onReadyChanged on the next
                        // line hides it again when the service cannot render remote video.
                        holdButton.setVisibility(View.VISIBLE);
                        onReadyChanged(router.isNormalMode());

                        onMuteChanged(router.isMuted());

                        // Switches the control bar to the active background and padding.
                        // SHARE_VIDEO below leaves the bar layout as it was.
                        applyActiveButtonLayout();
                        audioButton.setVisibility(View.VISIBLE);

                        holdButton.setClickable(true);
                        participantsPanel.setVisibility(View.GONE);

                        connectingButton.setVisibility(View.GONE);
                        connectingButton.stopSpinner();
                        remoteNameText.setVisibility(View.GONE);

                        // The audio panel follows whether the service actually shows the big
                        // window, not the bigWindowMode field.
                        if (communicationService.isBigWindowShown()) {
                            audioPanel.setVisibility(View.VISIBLE);
                        } else {
                            audioPanel.setVisibility(View.GONE);
                        }
                        break;
                    }
                    // Same as PREVIEW_VIDEO, except that the audio panel is always hidden and the
                    // control bar layout is not changed.
                    case SHARE_VIDEO: {
                        statusText.setVisibility(View.VISIBLE);
                        holdButton.setVisibility(View.VISIBLE);
                        onReadyChanged(router.isNormalMode());
                        onMuteChanged(router.isMuted());

                        audioButton.setVisibility(View.VISIBLE);
                        audioPanel.setVisibility(View.GONE);
                        holdButton.setClickable(true);
                        participantsPanel.setVisibility(View.GONE);

                        connectingButton.setVisibility(View.GONE);
                        connectingButton.stopSpinner();
                        remoteNameText.setVisibility(View.GONE);
                        break;
                    }
                    case CONNECTED_AUDIO: {
                        if (communicationService.isBigWindowShown()) {
                            audioPanel.setVisibility(View.VISIBLE);
                        } else {
                            audioPanel.setVisibility(View.GONE);
                        }
                        statusText.setVisibility(View.GONE);
                        remoteNameText.setVisibility(View.VISIBLE);
                        remoteNameText.setText(communicationService.getFormattedCallerName());
                        expandButton.setVisibility(View.VISIBLE);

                        // With (false, false) and no test mode, the icon follows remoteAudioOn:
                        // true gives the active icon and false the idle one. The call also makes
                        // the connecting button visible.
                        updateConnectingButton(false, false);
                        connectingButton.stopSpinner();
                        applyActiveButtonLayout();
                        audioButton.setVisibility(View.VISIBLE);
                        updateParticipantsVisibility();

                        // layoutConfig.visible picks a plain background with no colour filter.
                        // Otherwise ChatUtils applies the default icon styling.
                        if (CommunicationFragmentImpl.layoutConfig.visible) {
                            audioButton.setBackgroundResource(AppResources.DrawableIds.roundButtonBackground);
                            audioButton.clearColorFilter();
                        } else {
                            ChatUtils.applyIconDefault(audioButton, AppResources.DrawableIds.roundButtonBackground, AppResources.DrawableIds.audioButtonIcon);
                        }
                        audioButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.audioButtonDescription));
                        audioButton.setClickable(true);
                        holdButton.setClickable(true);

                        // The hold button needs all three: remote rendering possible, no audio
                        // device connected and local video enabled. When they hold, onReadyChanged
                        // keeps it visible, since canRenderRemote is already true.
                        if (communicationService.canRenderRemote() && router.isNoDeviceConnected() && communicationService.isLocalVideoEnabled()) {
                            holdButton.setVisibility(View.VISIBLE);
                            onReadyChanged(router.isNormalMode());
                        } else {
                            holdButton.setVisibility(View.GONE);
                        }

                        onMuteChanged(router.isMuted());

                        break;
                    }
                    // Shows the status, hold and audio controls and hides the call details. A
                    // later onDurationChanged tick still makes durationText visible again.
                    case DISCONNECTED: {
                        participantsPanel.setVisibility(View.GONE);
                        durationText.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                        remoteNameText.setVisibility(View.GONE);
                        holdButton.setVisibility(View.VISIBLE);

                        onReadyChanged(router.isNormalMode());
                        onMuteChanged(router.isMuted());

                        audioButton.setVisibility(View.VISIBLE);
                        audioPanel.setVisibility(View.GONE);

                        connectingButton.setVisibility(View.GONE);
                        connectingButton.stopSpinner();
                        break;
                    }

                    case HELD: {
                        holdButton.setVisibility(View.VISIBLE);
                        onReadyChanged(router.isNormalMode());
                        onMuteChanged(router.isMuted());
                        audioButton.setVisibility(View.VISIBLE);


                        // forceOff wins over intercom, so a held call shows connectingIconRes with
                        // the held description.
                        updateConnectingButton(false, true);
                        connectingButton.stopSpinner();
                        remoteNameText.setVisibility(View.VISIBLE);
                        updateParticipantsVisibility();

                        if (communicationService.isBigWindowShown()) {
                            audioPanel.setVisibility(View.VISIBLE);
                        } else {
                            audioPanel.setVisibility(View.GONE);
                        }
                        // The audio button keeps the held style, stays clickable and gets the held
                        // description only when the conversation id equals the current call's
                        // title. For any other call it gets the disabled background and stops
                        // taking clicks until the next state change.
                        if (communicationService.getConversationId().equals(communicationService.getCurrentCall().getTitle())) {
                            ChatUtils.applyIconStyle(audioButton, AppResources.DrawableIds.heldButtonBackground, AppResources.DrawableIds.audioButtonIcon, CommunicationFragmentImpl.layoutConfig.titleSize, CommunicationFragmentImpl.layoutConfig.dialogWidth, true, false);
                            audioButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.audioButtonHeldDescription));
                        } else {
                            if (CommunicationFragmentImpl.layoutConfig.visible) {
                                audioButton.setBackgroundResource(AppResources.DrawableIds.disabledButtonBackground);
                                audioButton.clearColorFilter();
                            } else {
                                ChatUtils.applyIconStyleDefault(audioButton, AppResources.DrawableIds.disabledButtonBackground, AppResources.DrawableIds.audioButtonIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
                            }
                            audioButton.setClickable(false);
                        }
                        break;
                    }
                    // Any other state leaves the views untouched and is only logged.
                    default: {
                        Log.d(TAG, "No special handling for state = " + String.valueOf(state));
                    }
                }
            }

        });

    }

    @Override
    public void onCallEnded() {

    }

    @Override
    public void onCallRejected() {

    }

    @Override
    public void onCallTimedOut() {

    }

    @Override
    public void onCameraSwitched() {

    }

    /**
     * Stores the flag and swaps the connecting icon only when it shows the idle or active icon.
     * The held, ringing and test icons are left alone. For example, muted=true while idle gives
     * the active icon, while muted=true during ringing leaves it unchanged. The camera button is
     * then restyled. It is hidden in test mode or on PSTN calls and shown whenever the service is
     * detached.
     */
    @Override
    public void onMuteChanged(final boolean muted) {
        ChatUtils.runOnUiThread(getActivity(), new Runnable() {
            public void run() {
                remoteAudioOn = muted;
                if (communicationService != null && !communicationService.isTestMode()) {
                    if (muted && connectingButton.getResId() == idleIconRes) {
                        connectingButton.setImage(activeIconRes);
                        connectingButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.connectingButtonDescription));
                    } else if (!muted && connectingButton.getResId() == activeIconRes) {
                        connectingButton.setImage(idleIconRes);
                        connectingButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.connectingButtonDescription));
                    }
                }
                ChatUtils.styleAudioButton(cameraButton, muted, sharingEnabled);
                if (communicationService != null && (communicationService.isTestMode() || communicationService.isPstnCall())) {
                    cameraButton.setVisibility(View.GONE);
                } else {
                    cameraButton.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onStatsUpdated(AnnotateStreamType annotateStreamType, AnnotateType annotateType) {

    }

    @Override
    public void onCallInfo(final String title, final String subtitle, final String status) {

    }

    @Override
    public void onIceStateChanged(CallMessenger messenger) {

    }

    @Override
    public void onScreenShareStarted() {

    }

    /**
     * The status strip's maximise button: shows the big window.
     */
    @Override
    public void onClick2() {
        updateWindowSize(true);
    }

    /**
     * Stores the flag and restyles both buttons, using the last ready and mute flags this fragment
     * received.
     */
    @Override
    public void onAudioEnabledChanged(boolean enabled) {

        this.sharingEnabled = enabled;

        refreshButtonStates();
    }

    /**
     * Only stores the reference. Call events and clicks that use the service must come after this.
     */
    public void attachService(CommunicationService communicationService) {
        this.communicationService = communicationService;
    }

    /**
     * After this, the paths that test for null skip their service work: the CONNECTING branch,
     * onMuteChanged, onReadyChanged, endCall and the call button click.
     */
    public void detachService() {
        this.communicationService = null;
    }

    @Override
    public void onRemoteVideoTrack(VideoTrack back) {

    }

    @Override
    public void setNetworkDisconnected(WindowManager2 manager, boolean trackPlayable) {

    }

    @Override
    public void onScreenShareStopped() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoStopped() {
    }

    @Override
    public void onRemoteVideoPaused() {

    }

    @Override
    public void onProgressChanged(int progress) {

    }

    /**
     * The speaker flag is not used. The participants panel is simply checked again against the
     * screen-sharing state.
     */
    @Override
    public void onSpeakerChanged(boolean isSpeakerPhone) {
        updateParticipantsVisibility();
    }

    /**
     * Shows the participants panel only while the service is screen sharing. It posts to the UI
     * thread, so any thread may call it.
     */
    public void updateParticipantsVisibility() {

        ChatUtils.runOnUiThread(getActivity(), new Runnable() {
            public void run() {
                if (communicationService.isScreenSharing()) {
                    participantsPanel.setVisibility(View.VISIBLE);
                } else {
                    participantsPanel.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onRemoteVideoResumed() {

    }

    @Override
    public void onChatOpened() {

    }

    /**
     * The field is set at once on the caller's thread, and the margin update is posted to the UI
     * thread.
     */
    public void setBigWindowMode(boolean bigWindow) {

        this.bigWindowMode = bigWindow;

        ChatUtils.runOnUiThread(getActivity(), new Runnable() {
            public void run() {
                updateLocalVideoMargin();
            }
        });
    }

    @Override
    public void setAnnotating(boolean incoming, AnnotateType sharedMode) {

    }

    /**
     * Does nothing in test mode. Otherwise it forces the big window, shows the audio panel with a
     * spinning connecting button and hides the other controls. It touches views directly, so
     * callers must be on the UI thread, as onCallStateChanged's runnable is.
     */
    public void showConnectingState() {

        if (!communicationService.isTestMode()) {
            // The big window is requested first so that the audio panel shown next matches the
            // window mode.
            communicationService.setSmallWindowMode(BaseVideoView.WindowSize.BIG_WINDOW);
            audioPanel.setVisibility(View.VISIBLE);

            holdButton.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);

            audioButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
            statusText.setText(uiHelper.getString(AppResources.LargeResourceIdSet.connectingText));
            statusText.setVisibility(View.VISIBLE);
            remoteNameText.setVisibility(View.GONE);

            // intercom=true gives the ringing icon with the connecting text, unless test mode
            // takes priority.
            updateConnectingButton(true, false);
            connectingButton.setVisibility(View.VISIBLE);
            connectingButton.startSpinner();

            participantsPanel.setVisibility(View.GONE);
            applyIdleButtonLayout();
        }
    }

    @Override
    public void onChatClosed() {

    }

    @Override
    public void onAnnotationStarted() {

    }

    /**
     * Chooses the icon in this order: test mode, then forceOff, then intercom, then the mute
     * state. Examples: HELD passes (false, true) and gets connectingIconRes; showConnectingState
     * passes (true, false) and gets ringingIconRes. The button is always left visible.
     */
    private void updateConnectingButton(boolean intercom, boolean forceOff) {

        if (communicationService.isTestMode()) {
            connectingButton.setImage(connectedIconRes);
            connectingButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.testCallText));
        } else {
            if (forceOff) {
                connectingButton.setImage(connectingIconRes);
                connectingButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.heldText));
            } else if (intercom) {
                connectingButton.setImage(ringingIconRes);
                connectingButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.connectingText));
            } else {
                // match the mute state
                connectingButton.setImage(remoteAudioOn ? activeIconRes : idleIconRes);
                connectingButton.setContentDescription(getResources().getText(AppResources.LargeResourceIdSet.connectingButtonDescription));
            }
        }
        connectingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Padding and margins are raw pixels. The cast needs callButton to sit in a LinearLayout, and
     * it gets margins of 15 on the left, top and bottom and none on the right.
     */
    private void applyActiveButtonLayout() {

        controlBar.setBackgroundResource(AppResources.DrawableIds.controlBarActiveBackground);
        controlBar.setPadding(30, 0, 30, 0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) callButton.getLayoutParams();
        params.setMargins(15, 15, 0, 15);
        callButton.setLayoutParams(params);
    }

    /**
     * The idle look: 20 px padding on every side and 5 px margins all round the call button.
     */
    private void applyIdleButtonLayout() {

        controlBar.setBackgroundResource(AppResources.DrawableIds.controlBarIdleBackground);
        controlBar.setPadding(20, 20, 20, 20);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) callButton.getLayoutParams();
        params.setMargins(5, 5, 5, 5);
        callButton.setLayoutParams(params);
    }

    /**
     * Asks the service for the window size, then sets the audio panel from what the service
     * reports as shown, not from the requested size. It then releases the video source and
     * recomputes the video margin. It is called from click handlers, so it runs on the UI thread.
     */
    private void updateWindowSize(boolean bigWindow) {
        communicationService.setSmallWindowMode(bigWindow ? BaseVideoView.WindowSize.BIG_WINDOW : BaseVideoView.WindowSize.SMALL_WINDOW);

        if (communicationService.isBigWindowShown()) {
            audioPanel.setVisibility(View.VISIBLE);
        } else {
            audioPanel.setVisibility(View.GONE);
        }

        communicationService.releaseVideoSource();
        updateLocalVideoMargin();
    }

    /**
     * The arguments bundle is empty, because the fragment reads no arguments.
     */
    public static CallControlsFragment newInstance() {
        CallControlsFragment frag = new CallControlsFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Sets a top margin only when bigWindowMode is true, the audio panel is visible and the
     * service is in BIG_WINDOW. setLayoutParams is only called when the margin actually changes.
     * For example, a margin of 0 with all three conditions true becomes
     * VideoCallFragment.sessionCounter, and once any condition fails a positive margin goes back
     * to 0. The background colour is reapplied every time.
     */
    private void updateLocalVideoMargin() {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoPanel.getLayoutParams();
        if (bigWindowMode && audioPanel.getVisibility() == View.VISIBLE &&
                communicationService.getSmallWindowMode() == BaseVideoView.WindowSize.BIG_WINDOW) {

            //set margin for audio panel
            if (layoutParams.topMargin == 0) {
                layoutParams.setMargins(0, VideoCallFragment.sessionCounter, 0, 0);
                videoPanel.setLayoutParams(layoutParams);
            }
        } else {
            if (layoutParams.topMargin > 0) {
                layoutParams.setMargins(0, 0, 0, 0);
                videoPanel.setLayoutParams(layoutParams);
            }
        }
        ChatUtils.setViewBackgroundColor(videoPanel, CommunicationFragmentImpl.layoutConfig.maxWidth);
    }

    @Override
    public void onDurationChanged(final long duration) {
        ChatUtils.runOnUiThread(getActivity(), new Runnable() {
            public void run() {
                // durationText is null until onCreateView has run. Each update makes it visible
                // again, even after DISCONNECTED has hidden it. The text's own resources serve a
                // tick that runs after the panel left its host.
                if (durationText != null) {
                    ChatUtils.showDuration(durationText, duration, durationText.getResources());
                    durationText.setVisibility(View.VISIBLE);
                    ChatUtils.tintText(durationText, CommunicationFragmentImpl.layoutConfig.maxHeight);
                }
            }
        });
    }

    /**
     * Directly end call and reset call screen state.
     */
    public void endCall() {
        if (communicationService != null) {
            communicationService.getCallController().callPanel.refresh();
            communicationService.cancelCall();
        }
    }

    /**
     * True only when the big window is shown, the service's mode is BIG_WINDOW and the state is
     * CONNECTING, CONNECTED_AUDIO or HELD. For example, a held call in the small window gives
     * false. The service must be attached.
     */
    public boolean isCallActive() {
        CommunicationService.CallState3 callState = communicationService.getCallState();

        return communicationService.isBigWindowShown() && BaseVideoView.WindowSize.BIG_WINDOW == communicationService.getSmallWindowMode() && (
                callState == CommunicationService.CallState3.CONNECTING || callState == CommunicationService.CallState3.CONNECTED_AUDIO || callState == CommunicationService.CallState3.HELD);
    }

    @Override
    public void onAnnotationStopped() {

    }

    /**
     * Looks up every view, caches the icon ids, sets the initial button styles, wires the
     * listeners and registers this fragment with the AudioRouter. The audio panel starts hidden
     * until a call state shows it.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View root = inf.inflate(AppResources.LayoutIds.callControls, container, false);

        audioPanel = root.findViewById(AppResources.IdRes.audioPanelId);
        audioPanel.setVisibility(View.GONE);

        videoPanel = root.findViewById(AppResources.IdRes.videoPanelId);
        controlBar = root.findViewById(AppResources.IdRes.controlBarId);
        expandButton = root.findViewById(AppResources.IdRes.expandButtonId);

        remoteNameText = root.findViewById(AppResources.IdRes.remoteNameTextId);
        statusText = root.findViewById(AppResources.IdRes.statusTextId);
        durationText = root.findViewById(AppResources.IdRes.durationTextId);

        participantsPanel = root.findViewById(AppResources.IdRes.participantsPanelId);

        holdButton = root.findViewById(AppResources.IdRes.holdButtonId);
        cameraButton = root.findViewById(AppResources.IdRes.cameraButtonId);
        audioButton = root.findViewById(AppResources.IdRes.audioButtonId);

        callButton = root.findViewById(AppResources.IdRes.callButtonId);

        idleIconRes = AppResources.DrawableIds.statusIdleIcon;
        activeIconRes = AppResources.DrawableIds.statusActiveIcon;
        connectedIconRes = AppResources.DrawableIds.statusConnectedIcon;
        connectingIconRes = AppResources.DrawableIds.statusConnectingIcon;
        ringingIconRes = AppResources.DrawableIds.statusRingingIcon;

        connectingButton = root.findViewById(AppResources.IdRes.connectingButtonId);

        // Consumes every touch that reaches the audio panel, so it does not fall through to views
        // underneath. On release the touch also goes through the panel's click handling.
        audioPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null && event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // The released look (buttonWidth, dialogPadding). The touch listener below returns to it
        // after each release.
        ChatUtils.applyIconStyleDefault(callButton, AppResources.DrawableIds.callButtonBackground, AppResources.DrawableIds.callButtonIcon, CommunicationFragmentImpl.layoutConfig.buttonWidth, CommunicationFragmentImpl.layoutConfig.dialogPadding);
        // Only restyles the button between its pressed and released looks; the click logic is in
        // the click listener below. Press and release are consumed here, so the click fires once,
        // through performClick on release.
        callButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Press applies the pressed look (buttonHeight, dialogMargin).
                if (action == MotionEvent.ACTION_DOWN) {
                    ChatUtils.applyIconStyle(callButton, 0, AppResources.DrawableIds.callButtonIcon, CommunicationFragmentImpl.layoutConfig.buttonHeight, CommunicationFragmentImpl.layoutConfig.dialogMargin, true, true);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    if (v != null) {
                        v.performClick();
                    }
                    ChatUtils.applyIconStyle(callButton, 0, AppResources.DrawableIds.callButtonIcon, CommunicationFragmentImpl.layoutConfig.buttonWidth, CommunicationFragmentImpl.layoutConfig.dialogPadding, true, true);
                    return true;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }
        });
        // Ignored while detached or while getCallState3 reports RECONNECTING. While CONNECTING,
        // the sharing flag is set and the call cancelled. Otherwise a call that can be transferred
        // clears autoResume, marks the call incoming and cancels the live session. Any other call
        // asks for confirmation first.
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (communicationService != null && communicationService.getCallState3() != CommunicationService.CallState2.RECONNECTING) {
                    if (communicationService.getCallState() == CommunicationService.CallState3.CONNECTING) {
                        // allows to cancel from there
                        communicationService.setSharing(true);
                        communicationService.cancelCall();
                    } else {
                        if (communicationService.canTransfer()) {
                            CommunicationFragmentImpl.autoResume = false;
                            communicationService.setIncoming(true);
                            communicationService.cancelLive();
                        } else {
                            showEndCallConfirmation();
                        }
                    }
                    // This runs inside performClick from the touch listener, which applies the
                    // released look right afterwards. After a touch the button therefore ends up
                    // released, while a click from any other source leaves the pressed look.
                    ChatUtils.applyIconStyle(callButton, 0, AppResources.DrawableIds.callButtonIcon, CommunicationFragmentImpl.layoutConfig.buttonHeight, CommunicationFragmentImpl.layoutConfig.dialogMargin, true, true);
                }
            }
        });

        ChatUtils.applyIconDefault(audioButton, AppResources.DrawableIds.roundButtonBackground, AppResources.DrawableIds.audioButtonIcon);

        // Acts only while connected. The button is disabled at once, so repeated taps cannot
        // toggle hold again before the next state change makes it clickable.
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (communicationService.isConnected()) {
                    if (CommunicationFragmentImpl.layoutConfig.visible) {
                        audioButton.setImageResource(AppResources.DrawableIds.disabledButtonImage);
                    } else {
                        ChatUtils.applyIconStyleDefault(audioButton, AppResources.DrawableIds.disabledButtonBackground, AppResources.DrawableIds.audioButtonIcon, CommunicationFragmentImpl.layoutConfig.bodySize, CommunicationFragmentImpl.layoutConfig.dialogHeight);
                    }
                    audioButton.setClickable(false);
                    communicationService.toggleHold();
                }
            }
        });

        ChatUtils.applyIconDefault(holdButton, AppResources.DrawableIds.roundButtonBackground, AppResources.DrawableIds.holdButtonIcon);
        // Only switches the audio mode. The button's look is left to onReadyChanged.
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AudioRouter router = AudioRouter.getInstance(getContext());
                router.switchAudioMode();
            }
        });

        ChatUtils.applyIconDefault(cameraButton, AppResources.DrawableIds.roundButtonBackground, AppResources.DrawableIds.cameraButtonIcon);
        // Only toggles mute. The camera button is restyled in onMuteChanged.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioRouter router = AudioRouter.getInstance(getContext());
                router.toggleMute();
            }
        });

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWindowSize(false);
            }
        });

        // Paired with removeStateListener in onDestroy, so the router does not keep calling a
        // destroyed fragment.
        AudioRouter router = AudioRouter.getInstance(getContext());
        router.addStateListener(this);

        return root;
    }

    /**
     * Show confirm dialog and take action if user confirms ending call.
     */
    private void showEndCallConfirmation() {

        // The guard stops a second dialog while one is pending. The stored message id is what
        // onSaveInstanceState persists.
        if (this.pendingConfirmation == 0) {
            int confirm = AppResources.LargeResourceIdSet.endCallConfirmation;
            this.pendingConfirmation = confirm;
            // requireActivity throws if the fragment is not attached to an activity.
            final LiveAlertDialog dialog = new LiveAlertDialog(requireActivity(), null, uiHelper.getString(confirm),
                    uiHelper.getString(AppResources.LargeResourceIdSet.endCallConfirm), uiHelper.getString(AppResources.LargeResourceIdSet.endCallCancel));

            dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared before ending the call, so a state save during the end no longer
                    // reopens the dialog.
                    pendingConfirmation = 0;
                    Log.d(TAG, "User allowed. End call");
                    endCall();
                    dialog.dismiss();
                }
            });

            dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing it lets a later tap on the call button open a new dialog.
                    pendingConfirmation = 0;
                    // do nothing and stay on current screen and action
                    Log.d(TAG, "User cancelled. Stay on current state.");
                    // reset call button proper
                    ChatUtils.applyIconStyle(callButton, 0, AppResources.DrawableIds.callButtonIcon, CommunicationFragmentImpl.layoutConfig.buttonWidth, CommunicationFragmentImpl.layoutConfig.dialogPadding, true, true);
                    // Refreshes the call overlay after the call button's look is reset.
                    communicationService.getCallController().callPanel.callOverlay.refresh();
                    dialog.dismiss();
                }
            });

            // If the call has already disconnected when the dialog opens, the call panel is made
            // inactive behind it.
            if (this.communicationService.getCallState().equals(CommunicationService.CallState3.DISCONNECTED)) {
                this.communicationService.getCallController().callPanel.setActive(false);
            }
            // Kept so that the end of the live session closes it.
            activeDialog = dialog;
            dialog.show();
        }

    }

    /**
     * Restyles the hold and camera buttons on the UI thread.
     */
    private void refreshButtonStates() {
        // Restyles both buttons from the stored flags rather than asking the router again. It
        // posts to the UI thread, so any thread may call it.
        ChatUtils.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {

                ChatUtils.styleVideoButton(holdButton, localMuted, sharingEnabled);

                ChatUtils.styleAudioButton(cameraButton, remoteAudioOn, sharingEnabled);
            }
        });
    }

    /**
     * Event generated from network or local events.
     *
     * @param event UI event generated from network events.
     */
    @Override
    public void onEventReceived(CallNotice event) {

        // reset pending confirmation once the live session has ended
        if (StatusProvider.LiveState.LIVE_ENDED.equals(event.getStatus())) {
            // Only the end-call confirmation is cleared. Cancelling the dialog below does not run
            // either button's handler, so the field has to be reset here.
            if (pendingConfirmation == AppResources.LargeResourceIdSet.endCallConfirmation) {
                pendingConfirmation = 0;
            }
            if (activeDialog != null) {
                activeDialog.cancel();
                activeDialog = null;
            }
        }

    }

    /**
     * Stores the flag and restyles the hold button. Unlike onMuteChanged it touches views
     * directly, so callers must be on the UI thread. The button stays visible while the service is
     * detached or can render remote video.
     */
    @Override
    public void onReadyChanged(boolean ready) {

        localMuted = ready;

        ChatUtils.styleVideoButton(holdButton, ready, sharingEnabled);

        if (communicationService != null && !communicationService.canRenderRemote()) {
            holdButton.setVisibility(View.GONE);
        } else {
            holdButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unregisters from the AudioRouter, matching the registration in onCreateView.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy...");
        super.onDestroy();

        AudioRouter router = AudioRouter.getInstance(getContext());
        router.removeStateListener(this);
    }

    /**
     * No UI change here. The call button instead ignores clicks while getCallState3 reports
     * RECONNECTING.
     */
    @Override
    public void onReconnecting() {

    }

    @Override
    public void onReconnected() {

    }

    @Override
    public void onVideoRemoved(MediaConfig config, CallMessenger messenger) {

    }

    @Override
    public void onVideoAdded(MediaConfig config, CallMessenger messenger) {

    }

    @Override
    public void onRemoteJoined() {

    }

    @Override
    public void onScreenShareStateChanged(CommunicationService.ScreenShareState state) {

    }

    @Override
    public void onRemoteScreenTrack(VideoTrack mainTrack) {

    }

    @Override
    public void onRemoteLeft() {

    }

    @Override
    public void onQueueUpdated() {

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause...");
        super.onPause();
    }

    @Override
    public void onConnectionChanged(SessionClient.ConnectionState previous, SessionClient.ConnectionState current) {

    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onSessionExpired() {

    }
}
