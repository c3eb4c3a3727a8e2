/*
 * Drives the audio-call panel of a live session. It inflates the panel, wires its end, pause,
 * speaker, microphone and minimize buttons to the CommunicationService, and redraws those controls
 * when the call state, mute, speaker or recording state changes. setCommunicationService must run
 * before state events arrive, because most handlers use the service without a null check.
 * onCallStateChanged is the main path: it posts one runnable to the UI thread that sets
 * visibility, icons and clickability for each CallState2 value, reusing updateConnectingButton,
 * onMuteChanged and onSpeakerChanged. Ending a call may go through a confirmation dialog whose
 * pending state survives instance-state saving and closes when the live session ends.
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

import app.signaling.IncomingRequest;
import app.signaling.MediaState;
import app.signaling.SignalingConnection;
import app.signaling.StreamController;
import app.call.audio.CallUiHelper;
import app.call.audio.HeadsetAudioRouter;
import app.call.audio.LocaleManager;
import app.stream.AudioVideoStream;
import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.Layout;
import app.res.ids.StringResourceIds;
import oracle.live.api.SessionEvents.CallEndReason;

import org.webrtc.VideoTrack;

import static oracle.live.ui.CommunicationFragmentImpl.layoutConfig;

/**
 * Acts on only some of its listener callbacks; the rest have empty bodies.
 */
public class AudioPanelFragment extends Fragment implements CommunicationListener,MaximizeListener, HeadsetAudioRouter.AudioStateListener {

    private static final String TAG = AudioPanelFragment.class.getCanonicalName();

    /**
     * Static, so every instance shares it. It supplies the dialog texts and the connecting label,
     * while the other labels are read through getResources().
     */
    protected static LocaleManager strings = LocaleManager.getInstance();

    /**
     * Holds the string resource id of the confirmation being shown, or 0 when there is none.
     * showExitConfirmation opens a dialog only while this is 0, so a second tap cannot stack
     * dialogs. onSaveInstanceState saves the value so the dialog can be reopened after the
     * fragment is recreated.
     */
    private int pendingConfirmation  = 0;

    private CommunicationService communicationService;
    private ViewGroup fullContainer;
    private ViewGroup topBar;
    private LinearLayout bottomBar;
    private ImageButton minScreenButton;
    private ConnectingImageButton progressButton;
    private ImageButton pauseButton;
    private ImageButton speakerButton;
    private ImageButton microphoneMuteButton;

    private AccessibleImageButton quitButton;
    private TextView durationLabel;
    private ViewGroup recordStatus;
    private TextView calleeNameLabel;
    private TextView connectingLabel;
    /**
     * Holds the last exit dialog shown, so that onCallEvent can cancel it when a LIVE_ENDED event
     * arrives.
     */
    private Dialog confirmDialog;

    /**
     * Drawable ids for progressButton, filled in onCreateView. onMuteChanged compares
     * progressButton.getIcon() with the two microphone ids to tell whether the button shows the
     * microphone or another icon.
     */
    private int microphoneIcon;
    private int microphoneIconMuted;
    private int externalCallIcon;
    private int pausedIcon;
    private int connectingIcon;

    /**
     * Set through setVideoPanelShown. It is one of the three conditions updateTopBarLayout needs
     * before it pushes the top bar down.
     */
    private boolean videoPanelShown = false;

    /**
     * refreshAudioButtons redraws the speaker and microphone buttons from these three flags.
     * setControlsDisabled and setButtonsDisabled both write buttonsDisabled.
     */
    private boolean microphoneMuted = false;
    private boolean speakerOn = false;
    private boolean buttonsDisabled = false;

    /**
     * The arguments Bundle is empty, so nothing is passed this way; the service has to be supplied
     * afterwards with setCommunicationService.
     */
    public static AudioPanelFragment newInstance() {
        
        AudioPanelFragment fragment = new AudioPanelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts to the UI thread, so callers on any thread may use it. The fields are read when the
     * runnable runs, so a change made before then is the one that gets drawn.
     */
    private void refreshAudioButtons() {
        CallUiHelper.runOnUiThread(getActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        CallUiHelper.updateLoudspeakerButton(speakerButton, speakerOn, buttonsDisabled);
                        CallUiHelper.updateMicrophoneButton(microphoneMuteButton, microphoneMuted, buttonsDisabled);
                    }
                });
    }

    /**
     * Chooses the icon and accessibility label for progressButton. When the feature is enabled,
     * the external-call icon is used whatever the flags say. Otherwise paused wins over status:
     * (status=true, paused=true) shows the paused icon, and (false, false) shows the microphone
     * icon that matches microphoneMuted. The button ends up visible in every case.
     */
    private void updateConnectingButton(boolean status, boolean paused) {
        View button;
        CharSequence label;
        if (!communicationService.isFeatureEnabled() ) {
            if (paused) {
                progressButton.setIcon(pausedIcon);
                button = progressButton;

                label = getResources().getText(StringResourceIds.application_universal_label_paused);
            }
            else
            if (status) {
                progressButton.setIcon(connectingIcon);
                button = progressButton;

                label = getResources().getText(StringResourceIds.application_universal_label_connecting);
            }
            else {
                progressButton.setIcon(microphoneMuted ? microphoneIconMuted : microphoneIcon);
                button = progressButton;

                label = getResources().getText(StringResourceIds.application_universal_tooltip_audio_call);
            }

        }
        else {
            progressButton.setIcon(externalCallIcon);
            button = progressButton;

            label = getResources().getText(StringResourceIds.application_universal_tooltip_audio_external);
        }

        button.setContentDescription(label);
        progressButton.setVisibility(View.VISIBLE);
    }

    /**
     * Padding and margins are raw pixel values. CONNECTED_AUDIO and PREVIEW_VIDEO use this wide
     * bar. The cast needs quitButton's parent to hand out LinearLayout params, or it throws
     * ClassCastException.
     */
    private void setLargeBottomBar() {
        bottomBar.setBackgroundResource(DrawableResources.rounded_rectangle);
        bottomBar.setPadding(30, 0, 30, 0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) quitButton.getLayoutParams();
        params.setMargins(15, 15, 0, 15);
        quitButton.setLayoutParams(params);
    }

    /**
     * Compact variant used by showConnectingState, which hides the speaker, microphone, pause and
     * minimize buttons. It uses the same pixel units and the same cast as setLargeBottomBar.
     */
    private void setSmallBottomBar() {
        bottomBar.setBackgroundResource(DrawableResources.rounded_rectangle_single);
        bottomBar.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) quitButton.getLayoutParams();
        params.setMargins(5, 5, 5, 5);
        quitButton.setLayoutParams(params);
    }

    /**
     * Moves the top bar down by VideoPanelFragment.sharedOrientation only while three things are
     * true: the video panel is shown, this panel's container is visible, and the service reports
     * BIG_WINDOW. Any other combination resets the top margin to 0. The background colour is
     * applied on every call.
     */
    private void updateTopBarLayout() {
        RelativeLayout.LayoutParams topBarParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();

        if (videoPanelShown
                && fullContainer.getVisibility() == View.VISIBLE
                && communicationService.getSmallWindowLayout() == VideoPanelView.WindowSize.BIG_WINDOW) {
            // The params are changed only when the margin differs from the target. For example,
            // with a margin of 0 and all conditions true, the margin becomes sharedOrientation; a
            // second call then finds it non-zero and leaves it alone, so repeated calls do not
            // request new layouts.
            if (topBarParams.topMargin == 0) {
                topBarParams.setMargins(0, VideoPanelFragment.sharedOrientation, 0, 0);
                topBar.setLayoutParams(topBarParams);
            }
        }
        else {
            if (topBarParams.topMargin > 0) {
                topBarParams.setMargins(0, 0, 0, 0);
                topBar.setLayoutParams(topBarParams);
            }
        }
        CallUiHelper.setViewBackgroundColor(topBar, layoutConfig.maxWidth);
    }

    /**
     * The container's visibility comes from isBigWindowCall after the size is set, not from the
     * maximize flag, so the service decides whether the panel is really shown. updateTopBarLayout
     * runs last because it reads the visibility just set.
     */
    private void switchWindowSize(boolean maximize) {

        if (maximize) {
            communicationService.setWindowSize(VideoPanelView.WindowSize.BIG_WINDOW);
        }
        else {
            communicationService.setWindowSize(VideoPanelView.WindowSize.SMALL_WINDOW);
        }

        fullContainer.setVisibility(communicationService.isBigWindowCall() ? View.VISIBLE : View.GONE);
        communicationService.pauseController();
        updateTopBarLayout();
    }

    /**
     * Does nothing while another confirmation is pending. Yes ends the call through endCall.
     * Cancel puts back the quit button's normal colours, which the click handler may have left in
     * the pressed style, and restores the fragment's state view. Both handlers reset
     * pendingConfirmation before dismissing, so a later tap can open a new dialog.
     */
    private void showExitConfirmation() {
        if ( pendingConfirmation == 0 ) {
            pendingConfirmation = StringResourceIds.application_universal_message_exit_session;
            final LiveAlertDialog dialog = new LiveAlertDialog(
                    getActivity(), null,
                    strings.getResourceString(StringResourceIds.application_universal_message_exit_session),
                    strings.getResourceString(StringResourceIds.application_universal_button_yes),
                    strings.getResourceString(StringResourceIds.application_universal_button_cancel));

            dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    pendingConfirmation = 0;
                    Log.d(TAG,"User allowed. End call");
                    endCall();
                    dialog.dismiss();
                }
            });
            dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    pendingConfirmation = 0;
                    Log.d(TAG, "User cancelled. Stay on current state.");
                    AccessibleImageButton button = quitButton;
                    CallUiHelper.applyIconButtonStyle(button, 0, DrawableResources.mce_custom_end, layoutConfig.endButtonColor, layoutConfig.endIconColor, true, true);
                    communicationService.getCommunicationFragment().controls.stateView.restore();
                    dialog.dismiss();
                }
            });

            // When the call is already DISCONNECTED, the communication fragment's confirm view is
            // set inactive before this dialog appears.
            if (communicationService.getCallState2().equals(CommunicationService.CallState2.DISCONNECTED))
                communicationService.getCommunicationFragment().controls.confirmView.setActive(false);

            // Kept so that the end of the live session closes it.
            confirmDialog = dialog;
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause...");
        super.onPause();
    }


    @Override
    public void onResume() {
        Log.d(TAG,"onResume...");
        super.onResume();
    }

    @Override
    public void onMaximize() {
        switchWindowSize(true);
    }

    /**
     * Does nothing once clearCommunicationService has run. The controls are switched to the call
     * panel before the service ends the call.
     */
    public void endCall() {
        if (communicationService != null) {
            communicationService.getCommunicationFragment().controls.callPanel();
            communicationService.endCallService();
        }
    }

    /**
     * True only for a big-window call in CONNECTING, CONNECTED_AUDIO or HELD; isBigWindowCall and
     * getSmallWindowLayout must both agree. For example, a connected call in the small window, or
     * any call in DISCONNECTED, PREVIEW_VIDEO or SHARE_VIDEO, gives false. This method needs a
     * non-null service.
     */
    public boolean isAudioCallActive() {
        CommunicationService.CallState2 status = communicationService.getCallState2();
        return communicationService.isBigWindowCall() &&
                VideoPanelView.WindowSize.BIG_WINDOW == communicationService.getSmallWindowLayout()
                && ( status == CommunicationService.CallState2.CONNECTING
                        || status == CommunicationService.CallState2.CONNECTED_AUDIO
                        || status == CommunicationService.CallState2.HELD );
    }

    /**
     * After this, endCall and the quit button's click do nothing, and onMuteChanged and
     * onSpeakerChanged fall back to their no-service branches.
     */
    public void clearCommunicationService() {
        communicationService = null;
    }

    /**
     * Visibility follows isRecording at the moment the posted runnable runs, which is why
     * onRecordStatusChanged can ignore its argument.
     */
    public void updateRecordStatus() {
        CallUiHelper.runOnUiThread(getActivity(),
                new Runnable() {
                    @Override
                    public void run()
                    {
                        recordStatus.setVisibility(communicationService.isRecording() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Has no effect when the feature is enabled. Otherwise it forces BIG_WINDOW and hides the
     * speaker, microphone, pause and minimize buttons and the callee name. It shows the connecting
     * text and starts the progress animation; CONNECTED_AUDIO, HELD, DISCONNECTED, PREVIEW_VIDEO
     * and SHARE_VIDEO stop that animation later.
     */
    public void showConnectingState() {

        if (!communicationService.isFeatureEnabled()) {

            communicationService.setWindowSize(VideoPanelView.WindowSize.BIG_WINDOW);
            fullContainer.setVisibility(View.VISIBLE);

            speakerButton.setVisibility(View.GONE);
            microphoneMuteButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            minScreenButton.setVisibility(View.GONE);
            connectingLabel.setText(strings.getResourceString(StringResourceIds.application_universal_label_connecting));
            connectingLabel.setVisibility(View.VISIBLE);
            calleeNameLabel.setVisibility(View.GONE);

            updateConnectingButton(true,false);
            progressButton.setVisibility(View.VISIBLE);
            progressButton.start();
            recordStatus.setVisibility(View.GONE);
            setSmallBottomBar();
        }
    }

    /**
     * durationLabel stays null until onCreateView has run, so any duration tick that arrives
     * earlier is dropped.
     */
    @Override
    public void updateDuration(final long duration) {
        CallUiHelper.runOnUiThread(getActivity(),
                new Runnable() {
                    @Override
                    public void run()
                    {
                        if ( durationLabel != null ) {

                            CallUiHelper.setDurationText(durationLabel, duration, getResources());
                            durationLabel.setVisibility(View.VISIBLE);
                            CallUiHelper.setTextColor(durationLabel, layoutConfig.durationTextColor);
                        }
                    }
                });
    }

    public void setCommunicationService(CommunicationService service) {
        communicationService = service;
    }

    /**
     * The flag is written on the calling thread. The layout update is posted to the UI thread,
     * where it reads the flag.
     */
    public void setVideoPanelShown(boolean shown) {
        videoPanelShown = shown;
        CallUiHelper.runOnUiThread(getActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        updateTopBarLayout();
                    }
                });
    }

    /**
     * Shares buttonsDisabled with setButtonsDisabled, so whichever of the two is called last
     * decides how the speaker and microphone buttons are drawn.
     */
    @Override
    public void setControlsDisabled(boolean disabled) {
        buttonsDisabled = disabled;
        refreshAudioButtons();
    }

    /**
     * Has the same effect as setControlsDisabled.
     */
    @Override
    public void setButtonsDisabled(boolean disabled) {
        buttonsDisabled = disabled;
        refreshAudioButtons();
    }

    /**
     * Only a pending confirmation is stored. With none, the key is absent, and onViewStateRestored
     * reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {

            if (pendingConfirmation != 0) {
                outState.putInt("audioPanelPendingConfirmation", pendingConfirmation);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        // The panel starts hidden. CONNECTING, CONNECTED_AUDIO, HELD, PREVIEW_VIDEO or a window
        // switch can make it visible.
        View viewPport = inflater.inflate(Layout.audio_panel_fragment, container, false);

        fullContainer = (ViewGroup) viewPport.findViewById(IdResources.audio_full_container);
        fullContainer.setVisibility(View.GONE);

        topBar = (ViewGroup) viewPport.findViewById(IdResources.audio_top_bar);
        bottomBar = (LinearLayout) viewPport.findViewById(IdResources.audio_bottom_bar);
        minScreenButton = (ImageButton) viewPport.findViewById(IdResources.audio_min_screen_btn);
        calleeNameLabel = (TextView) viewPport.findViewById(IdResources.audio_panel_callee_name);
        connectingLabel = (TextView) viewPport.findViewById(IdResources.audio_panel_connecting_label);
        durationLabel = (TextView) viewPport.findViewById(IdResources.audio_duration);
        recordStatus = (ViewGroup) viewPport.findViewById(IdResources.record_status);
        speakerButton = (ImageButton) viewPport.findViewById(IdResources.audio_speaker_btn);
        microphoneMuteButton = (ImageButton) viewPport.findViewById(IdResources.audio_microphone_mute_btn);
        pauseButton = (ImageButton) viewPport.findViewById(IdResources.audio_pause_btn);
        quitButton = (AccessibleImageButton) viewPport.findViewById(IdResources.audio_quit_btn);
        microphoneIcon = DrawableResources.microphone_icon;
        microphoneIconMuted = DrawableResources.microphone_icon_muted;
        externalCallIcon = DrawableResources.external_call_rings;
        pausedIcon = DrawableResources.paused_circles;
        connectingIcon = DrawableResources.audio_connecting;
        progressButton = (ConnectingImageButton) viewPport.findViewById(IdResources.audio_progress_bar);

        // Consumes every touch on the container and turns each release into a click. Because the
        // container takes the whole gesture, touches stop at the panel and do not reach the views
        // behind it.
        fullContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null && event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // Sets the quit button's starting colours. The same normal colours are applied again on
        // release and when the exit dialog is cancelled.
        CallUiHelper.setIconColor(quitButton, DrawableResources.round_pure_red, DrawableResources.mce_custom_end, layoutConfig.endButtonColor, layoutConfig.endIconColor);
        quitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press and release are consumed here, so the button's own touch handling does not
                // click a second time. Other actions are left to it. This listener also repaints
                // the button for press and release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        AccessibleImageButton button = quitButton;
                        CallUiHelper.applyIconButtonStyle(button, 0, DrawableResources.mce_custom_end, layoutConfig.endButtonPressedColor, layoutConfig.endIconPressedColor, true, true);
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        AccessibleImageButton button = quitButton;
                        if (v != null) {
                            v.performClick();
                        }

                        CallUiHelper.applyIconButtonStyle(button, 0, DrawableResources.mce_custom_end, layoutConfig.endButtonColor, layoutConfig.endIconColor, true, true);
                    }
                    break;
                    default:
                        return false;
                }
                return true;
            }
        });

        // Ignored when there is no service or while rehydration is RECONNECTING. A call that is
        // still CONNECTING is cancelled without asking. An established call ends at once when
        // screen share is allowed, with autoResume turned off and transferring set; otherwise the
        // confirmation dialog is shown.
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((communicationService!= null) && (communicationService.getRehydrationState() != CommunicationService.CallState.RECONNECTING)) {
                    if (communicationService.getCallState2() == CommunicationService.CallState2.CONNECTING) {
                        communicationService.setCancelled(true);
                        communicationService.endCallService();
                    }
                    else {
                        if(communicationService.isScreenShareAllowed()) {
                            CommunicationFragmentImpl.autoResume = false;
                            communicationService.setTransferring(true);
                            communicationService.finishCall();
                        }
                        else {
                            showExitConfirmation();
                        }
                    }
                    // Applies the pressed style. For a tap, the touch listener applies the normal
                    // style right after performClick returns. For clicks from other sources, the
                    // pressed style stays until the dialog's Cancel restores it.
                    AccessibleImageButton button = quitButton;
                    CallUiHelper.applyIconButtonStyle(button, 0, DrawableResources.mce_custom_end, layoutConfig.endButtonPressedColor, layoutConfig.endIconPressedColor, true, true);
                }
            }
        });

        CallUiHelper.setIconResources(pauseButton, DrawableResources.round_blue, DrawableResources.mce_custom_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored unless the call is connected. The button is greyed and made unclickable
                // before hold is toggled, so a second tap cannot toggle again. onCallStateChanged
                // makes it clickable again on the next state change, and HELD may disable it once
                // more.
                if (communicationService.isConnected()) {
                    // With layoutConfig.visible a fixed grey image is used; otherwise the disabled
                    // colours are tinted onto the pause icon.
                    if ( layoutConfig.visible )
                        pauseButton.setImageResource(DrawableResources.pausegrey);
                    else
                        CallUiHelper.setIconColor(pauseButton, DrawableResources.round_disabled, DrawableResources.mce_custom_pause, layoutConfig.disabledButtonColor, layoutConfig.disabledIconColor);
                    pauseButton.setClickable(false);

                    communicationService.toggleHold();
                }
            }
        });

        CallUiHelper.setIconResources(speakerButton, DrawableResources.round_blue, DrawableResources.mce_custom_loudspeaker);
        // The speaker and mute buttons only ask HeadsetAudioRouter to toggle. Their appearance is
        // updated in onSpeakerChanged and onMuteChanged, not here.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsetAudioRouter.getInstance(getContext()).toggleSpeaker();
            }
        });

        CallUiHelper.setIconResources(microphoneMuteButton, DrawableResources.round_blue, DrawableResources.mce_custom_microphone_mute);
        microphoneMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsetAudioRouter.getInstance(getContext()).toggleMute();
            }
        });

        minScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchWindowSize(false);
            }
        });

        // Registers this fragment as a router listener each time the view is created; onDestroy
        // removes it.
        HeadsetAudioRouter.getInstance(getContext()).addStateListener(this);
        return viewPport;
    }

    @Override
    public void onBackPressed() {
        // NA
    }

    @Override
    public void onEvent(String source, String type, String details) {
        // NA
    }


    /**
     * Callers may be on any thread, because all the work is posted to the UI thread. pauseButton
     * is made clickable first, undoing the lock set by the pause click, and then each state sets
     * its own layout. States without a case only log.
     */
    @Override
    public void onCallStateChanged(CommunicationService.CallState2 state) {
        Log.d(TAG, "Changing to state " + state);

        CallUiHelper.runOnUiThread(getActivity(),
                new Runnable() {
                    @Override
                    public void run() {

                        HeadsetAudioRouter audioRouter = HeadsetAudioRouter.getInstance(getContext());
                        pauseButton.setClickable(true);

                        switch(state)
                        {
                            case CONNECTING: {
                                // This is the only place in the switch that checks the service for
                                // null. With the feature enabled the condition passes, but
                                // showConnectingState returns without changing anything. So the
                                // connecting layout appears only when isConnecting is true and the
                                // feature is off.
                                if (communicationService != null &&
                                        (communicationService.isConnecting() || communicationService.isFeatureEnabled()))
                                    showConnectingState();
                                break;
                            }
                            case CONNECTED_AUDIO: {
                                if (communicationService.isBigWindowCall()) {
                                    fullContainer.setVisibility(View.VISIBLE);
                                }
                                else
                                    fullContainer.setVisibility(View.GONE);

                                connectingLabel.setVisibility(View.GONE);
                                calleeNameLabel.setVisibility(View.VISIBLE);
                                calleeNameLabel.setText(communicationService.getMaskedCallerName());
                                minScreenButton.setVisibility(View.VISIBLE);
                                // (false, false) replaces the connecting icon with the microphone
                                // icon that matches microphoneMuted, and then the animation is
                                // stopped.
                                updateConnectingButton(false,false);
                                progressButton.stop();
                                setLargeBottomBar();
                                pauseButton.setVisibility(View.VISIBLE);
                                updateRecordStatus();
                                // With layoutConfig.visible, the background is set and any tint is
                                // cleared, undoing the grey from the pause click. Otherwise the
                                // resource helper redraws both the icon and the background.
                                if ( layoutConfig.visible ) {
                                    pauseButton.setBackgroundResource(DrawableResources.round_blue);
                                    pauseButton.clearColorFilter();
                                }
                                else
                                    CallUiHelper.setIconResources(pauseButton, DrawableResources.round_blue, DrawableResources.mce_custom_pause);
                                pauseButton.setContentDescription(getResources().getText(StringResourceIds.application_universal_button_pause));
                                pauseButton.setClickable(true);
                                speakerButton.setClickable(true);

                                // The speaker button is offered only when audio is enabled, the
                                // route is the earpiece and local video is enabled; in every other
                                // case it is hidden, and onSpeakerChanged is not called.
                                if (communicationService.isAudioEnabled() &&
                                        (audioRouter.isEarpieceRoute()) && communicationService.isLocalVideoEnabled2()) {
                                    speakerButton.setVisibility(View.VISIBLE);
                                    onSpeakerChanged(audioRouter.isSpeakerOn());
                                } else
                                    speakerButton.setVisibility(View.GONE);

                                // The mute update also decides whether the microphone button,
                                // which showConnectingState hid, is shown again.
                                onMuteChanged(audioRouter.isMuted());
                                break;
                            }
                            case HELD:
                                speakerButton.setVisibility(View.VISIBLE);
                                onSpeakerChanged(audioRouter.isSpeakerOn());
                                onMuteChanged(audioRouter.isMuted());

                                pauseButton.setVisibility(View.VISIBLE);
                                // (false, true) shows the paused icon whatever the mute state is.
                                updateConnectingButton(false, true);
                                progressButton.stop();
                                calleeNameLabel.setVisibility(View.VISIBLE);
                                updateRecordStatus();

                                if (communicationService.isBigWindowCall()) {
                                    fullContainer.setVisibility(View.VISIBLE);
                                } else
                                    fullContainer.setVisibility(View.GONE);

                                // When the conference id equals the local user id, the pause
                                // button becomes an enabled resume button. Otherwise it is drawn
                                // disabled and made unclickable, which overrides the
                                // setClickable(true) at the top of the runnable.
                                if (communicationService.getConferenceId().equals(communicationService.getActiveConfig().getLocalUserId())) {
                                    CallUiHelper.applyIconButtonStyle(pauseButton, DrawableResources.round_white_with_border, DrawableResources.mce_custom_pause,
                                            layoutConfig.resumeButtonColor, layoutConfig.resumeIconColor, true,false);
                                    pauseButton.setContentDescription(getResources().getText(StringResourceIds.application_universal_button_resume));
                                } else {
                                    if (layoutConfig.visible) {
                                        pauseButton.setBackgroundResource(DrawableResources.round_disabled);
                                        pauseButton.clearColorFilter();
                                    }
                                    else
                                        CallUiHelper.setIconColor(pauseButton, DrawableResources.round_disabled, DrawableResources.mce_custom_pause, layoutConfig.disabledButtonColor, layoutConfig.disabledIconColor);
                                    pauseButton.setClickable(false);
                                }
                                break;
                            // Hides the panel container and the progress indicator, but still
                            // redraws the speaker and microphone buttons from the router's current
                            // state.
                            case DISCONNECTED:
                                recordStatus.setVisibility(View.GONE);
                                durationLabel.setVisibility(View.GONE);
                                connectingLabel.setVisibility(View.VISIBLE);
                                calleeNameLabel.setVisibility(View.GONE);

                                speakerButton.setVisibility(View.VISIBLE);
                                onSpeakerChanged(audioRouter.isSpeakerOn());

                                onMuteChanged(audioRouter.isMuted());

                                pauseButton.setVisibility(View.VISIBLE);
                                fullContainer.setVisibility(View.GONE);
                                progressButton.setVisibility(View.GONE);
                                progressButton.stop();
                                break;

                            // Unlike SHARE_VIDEO, preview applies the wide bottom bar, and the
                            // container follows the big-window setting instead of always being
                            // hidden.
                            case PREVIEW_VIDEO:
                                connectingLabel.setVisibility(View.VISIBLE);
                                speakerButton.setVisibility(View.VISIBLE);
                                onSpeakerChanged(audioRouter.isSpeakerOn());
                                onMuteChanged(audioRouter.isMuted());
                                setLargeBottomBar();
                                pauseButton.setVisibility(View.VISIBLE);
                                speakerButton.setClickable(true);

                                recordStatus.setVisibility(View.GONE);
                                progressButton.setVisibility(View.GONE);
                                progressButton.stop();
                                calleeNameLabel.setVisibility(View.GONE);

                                if (communicationService.isBigWindowCall()) {
                                    fullContainer.setVisibility(View.VISIBLE);

                                } else
                                    fullContainer.setVisibility(View.GONE);

                                break;

                            case SHARE_VIDEO:
                                connectingLabel.setVisibility(View.VISIBLE);
                                speakerButton.setVisibility(View.VISIBLE);
                                onSpeakerChanged(audioRouter.isSpeakerOn());
                                onMuteChanged(audioRouter.isMuted());
                                pauseButton.setVisibility(View.VISIBLE);
                                fullContainer.setVisibility(View.GONE);
                                speakerButton.setClickable(true);
                                recordStatus.setVisibility(View.GONE);
                                progressButton.setVisibility(View.GONE);
                                progressButton.stop();
                                calleeNameLabel.setVisibility(View.GONE);
                                break;

                            default:
                                Log.d(TAG, "No special handling for state = " + state);
                        }
                    }
                });
    }

    @Override
    public void onMuteChanged(final boolean muted) {
        CallUiHelper.runOnUiThread(getActivity(),
                new Runnable() {
                    @Override
                    public void run() {

                        microphoneMuted = muted;

                        if ( communicationService!= null && !communicationService.isFeatureEnabled() ) {
                            if (muted && progressButton.getIcon() == microphoneIcon) {
                                progressButton.setIcon(microphoneIconMuted);
                                progressButton.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_call));
                            } else
                            if ( !muted && progressButton.getIcon() == microphoneIconMuted ) {
                                progressButton.setIcon(microphoneIcon);
                                progressButton.setContentDescription(getResources().getText(StringResourceIds.application_universal_tooltip_audio_call));
                            }
                        }
                        CallUiHelper.updateMicrophoneButton(microphoneMuteButton, muted, buttonsDisabled);

                        // The microphone button is visible when there is no service, or when the
                        // feature is off and the call is not paused. A paused call hides it,
                        // though its muted look is still updated.
                        microphoneMuteButton.setVisibility((communicationService == null || (!communicationService.isFeatureEnabled()  && !communicationService.isCallPaused()))
                                ? View.VISIBLE: View.GONE);
                    }});
    }

    /**
     * Unlike onMuteChanged, this runs on the caller's thread without posting; from
     * onCallStateChanged it is already on the UI thread. The speaker button is visible when there
     * is no service or when audio is enabled.
     */
    @Override
    public void onSpeakerChanged(final boolean on) {
        speakerOn = on;
        CallUiHelper.updateLoudspeakerButton(speakerButton, on, buttonsDisabled);
        speakerButton.setVisibility((communicationService == null || communicationService.isAudioEnabled()) ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onRecordStatusChanged(final boolean isRecording) {
        updateRecordStatus();
    }

    @Override
    public void onServiceAction(CommunicationService.DrawPath action) {
        // NA
    }

    @Override
    public void onVideoTrackAdded(VideoTrack videoTrack) {
        // NA
    }

    @Override
    public void onVideoTrackStopped(VideoTrack videoTrack) {
        // NA
    }

    @Override
    public void onVideoTrackRemoved(VideoTrack videoTrack) {
        // NA
    }

    @Override
    public void onScreenShareStateChanged(CommunicationService.ScreenShareState state) {
        // NA
    }

    @Override
    public void onScreenShareAvailable() {
        // NA
    }

    @Override
    public void onLayout() {
        // NA
    }

    @Override
    public void onAnnotationModeChanged(boolean active, CallViewListener callView) {
        // NA
    }

    @Override
    public void onAnnotationEvent(CallEventListener eventListener, CallViewListener callView) {
        // NA
    }

    @Override
    public void onStateChanged(SignalingConnection.ConnectionState oldState, SignalingConnection.ConnectionState newState) {
        // NA
    }

    @Override
    public void onPeerUpdated(MediaState mediaState, IncomingRequest request) {
        // NA
    }

    @Override
    public void onPeerRemoved(MediaState mediaState, IncomingRequest request) {
        // NA
    }

    @Override
    public void onStatusChanged(StreamController streamController, boolean isMuted) {
        // NA
    }

    @Override
    public void onCallbackAccepted() {
        // NA
    }

    @Override
    public void onCallbackRejected() {
        // NA
    }

    @Override
    public void onMessage(String message) {
        // NA
    }

    @Override
    public void onRequestAccepted(IncomingRequest incomingRequest) {
        // NA
    }

    @Override
    public void onRequestDismissed(IncomingRequest incomingRequest) {
        // NA
    }
    
    @Override
    public void onReset() {
        // NA
    }
    
    @Override
    public void onCleared() {
        // NA
    }
    
    @Override
    public void onVisibilityChanged() {
         // NA
    }
    
    @Override
    public void onPanelDetached() {
        // NA
    }
    
    @Override
    public void onDismiss() {
        // NA
    }

    @Override
    public void onHide() {
        // NA
    }

    @Override
    public void onCallEnded() {
        // NA
    }

    @Override
    public void onCallResumed() {
        // NA
    }

    @Override
    public void onConnectionLost() {
        // NA
    }

    @Override
    public void onConnectionRestored() {
        // NA
    }

    @Override
    public void onSessionClosed() {
        // NA
    }

    @Override
    public void onParticipantLeft() {
        // NA
    }
    
    /**
     * Acts only on LIVE_ENDED. A pending exit confirmation is dropped and its dialog is cancelled,
     * so no prompt is left on screen after the session ends.
     */
    @Override
    public void onCallEvent(CallEvent ce) {
        if ( CallEndReason.LIVE_ENDED.equals(ce.reason) ) {
            if ( pendingConfirmation == StringResourceIds.application_universal_message_exit_session ) {
                pendingConfirmation = 0;
            }
            if ( confirmDialog != null ) {
                confirmDialog.cancel();
                confirmDialog = null;
            }
        }
    }

    @Override
    public void onProgress(int i) {
        // NA
    }

    @Override
    public void onEventReceived(AudioVideoStream.RemoteKind remoteKind) {
        // NA
    }

    /**
     * Reopens the exit dialog recorded by onSaveInstanceState; any other non-zero value is
     * ignored. pendingConfirmation starts at 0 in the new instance, so the guard in
     * showExitConfirmation lets the dialog open.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            int pending = savedInstanceState.getInt("audioPanelPendingConfirmation", 0);
            if (pending != 0 && pending == StringResourceIds.application_universal_message_exit_session) {
                showExitConfirmation();
            }
        }
    }

    /**
     * Removes the router listener that onCreateView registered.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy...");
        super.onDestroy();
        HeadsetAudioRouter.getInstance(getContext()).removeStateListener(this);
    }

    @Override
    public void onPanelRemoved() {
        // NA
    }

    @Override
    public void onCallStarted() {
        // NA
    }

    @Override
    public void onRestart() {
        // NA
    }

    @Override
    public void onCallStopped() {
        // NA
    }

    @Override
    public void onHeadsetConnected() {  // No action for audio panel when the headset is connected
    }

    @Override
    public void onHeadsetDisconnected() { // No action for audio panel when the headset is disconnected
    }
}
