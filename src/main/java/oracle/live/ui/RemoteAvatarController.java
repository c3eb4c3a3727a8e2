/*
 * Keeps a CircleImageButton's image, icons, ring colour, pulse and background in step with call,
 * screen-share and mic-mute events received as a CommunicationListener, and fills a message panel
 * with text and an optional short code. Event handlers store the latest state in fields such as
 * callState, screenShareState and micMuted. They then post view work to the host activity through
 * CallUiHelper.runOnUiThread, where updateAvatarButton derives the icon from all of these fields.
 * attachViews has to run first, since it sets the activity, button, root view and icon ids.
 * setCommunicationService then binds the service, starts pulse or reconnecting styling if needed
 * and replays the current call state. Many listener callbacks are left empty.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.CallUiHelper;
import app.call.audio.HeadsetAudioRouter;
import app.call.audio.LocaleManager;
import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;
import app.signaling.IncomingRequest;
import app.signaling.MediaState;
import app.signaling.StreamController;
import app.signaling.ConnectionState;
import app.signaling.model.events.CallEvent;

import oracle.live.api.CommunicationFragment;

import org.webrtc.VideoTrack;

/***
 * Helper for RemoteAvatar
 */
class RemoteAvatarController implements CommunicationListener, ContextHolder, HeadsetAudioRouter.AudioStateListener
{
    private static final String TAG = RemoteAvatarController.class.getName();
    private FragmentActivity hostActivity = null;
    private CircleImageButton avatarButton = null;
    private View rootView = null;

    /**
     * Null until setCommunicationService runs, and null again after detachService.
     * updateAvatarButton, onScreenShareStateChanged and onMediaRequested check for null, while
     * onMediaAccepted, onVideoTrackChanged, onRemoteStreamReady and the onCallStateChanged
     * runnable expect it to be set.
     */
    private CommunicationService communicationService;

    /**
     * Latest state passed to onCallStateChanged, stored before the UI work is posted so
     * updateAvatarButton and onAvatarReceived read it; null until the first state arrives.
     */
    private CommunicationService.CallState2 callState;

    /*
     *  Resource used in the RemoteAvatar
     * */
    private int audioSdpRes;
    /**
     * Icon ids for each media mode, chosen by attachViews from the tiny or custom drawable set.
     * The two screen-share ids differ only in the tiny set, so holding a call swaps the
     * screen-share icon only there.
     */
    private int externalAudioSdpRes;
    private int videoSdpRes;
    private int screenShareSdpRes;

    private int screenShareTinySdpRes;

    /**
     * connectingSdpRes is recomputed from callSettings by updateSdpResource on each DISCONNECTED
     * state and stays 0 until then; connectingSdpResTiny is the fixed image for the CONNECTING
     * state.
     */
    private int connectingSdpRes;
    private int connectingSdpResTiny;
    /**
     * Avatar drawable id, or -1 when avatarSettings.showAvatar is off.
     */
    private int avatarRes;

    /**
     * Mic-off and video-off icons, picked in updateAvatarButton when the mic is muted or the call
     * is held.
     */
    private int audioDisabledRes;
    private int videoDisabledRes;

    /**
     * Views for displaying text messages on the screen.
     */
    private TextView messageView = null;
    /**
     * Last state from onScreenShareStateChanged; ENABLED can count as video or screen-share mode
     * in updateAvatarButton whatever callState says.
     */
    private CommunicationService.ScreenShareState screenShareState;

    /**
     * Updated only by onMuteChanged; selects the disabled audio icon and, during video or screen
     * share, a non-white icon colour.
     */
    private boolean micMuted = false;

    /*Listeners notified by notifyListeners*/
    private List<Refreshable> listeners = new ArrayList<>();

    static
    {
        // initialises the locale manager
        LocaleManager.getInstance();
    }

    /**
     * Chooses the button's icon and tint from callState, screenShareState, micMuted and the
     * service. It does nothing without a service, clears the icons while disconnected or
     * connecting, and leaves PREVIEW_VIDEO as it is. Otherwise a video icon beats a screen-share
     * icon, which beats the audio icon. Example: with callState HELD, the mic unmuted, the feature
     * off and no video or screen share, the result is audioDisabledRes, because the audio branch
     * excludes HELD.
     */
    private void updateAvatarButton()
    {
        if(communicationService != null)
        {
            if (CommunicationService.CallState2.DISCONNECTED == callState || CommunicationService.CallState2.CONNECTING == callState)
            {
                avatarButton.clearIcons();
                return;
            }

            if(CommunicationService.CallState2.PREVIEW_VIDEO == callState)
                return;

            boolean isVideoState = false;

            // Video mode means sharing video or screen, or screen sharing ENABLED, with remote
            // video present. It also covers a held call whose pending state is SHARE_VIDEO or
            // CONNECTED_SCREEN_SHARE while the service reports the call held.
            if ((((CommunicationService.CallState2.SHARE_VIDEO == callState) || (CommunicationService.CallState2.CONNECTED_SCREEN_SHARE == callState) || (CommunicationService.ScreenShareState.ENABLED == screenShareState)) && communicationService.hasRemoteVideo())
                    || (CommunicationService.CallState2.HELD == callState &&
                    (CommunicationService.CallState2.SHARE_VIDEO == communicationService.getPendingCallState() ||
                            CommunicationService.CallState2.CONNECTED_SCREEN_SHARE == communicationService.getPendingCallState())
                    && communicationService.isCallHeld())
                    )
            {
                isVideoState = true;
            }

            boolean isScreenShareState = false;

            // Because && binds tighter than ||, isPreviewEnabled applies only to the first group;
            // the held branch instead needs a pending CONNECTED_SCREEN_SHARE and
            // isCallTransferred.
            if (((CommunicationService.CallState2.CONNECTED_SCREEN_SHARE == callState) || (CommunicationService.ScreenShareState.ENABLED == screenShareState))
                    && communicationService.isPreviewEnabled()
                    || (CommunicationService.CallState2.HELD == callState &&
                    CommunicationService.CallState2.CONNECTED_SCREEN_SHARE == communicationService.getPendingCallState() &&
                    communicationService.isCallTransferred())
                    )
            {
                isScreenShareState = true;
            }

            int baseIcon = 0;

            // isFeatureEnabled takes precedence over mute and hold and gives the external-audio
            // icon.
            if (communicationService.isFeatureEnabled())
            {
                baseIcon = externalAudioSdpRes;
            }
            else if (!micMuted && CommunicationService.CallState2.HELD != callState)
            {
                baseIcon = audioSdpRes;
            }
            else
            {
                baseIcon = audioDisabledRes;
            }

            int videoRes = videoSdpRes;
            // Holding the call swaps in the disabled video icon and the tiny screen-share stop
            // icon.
            if(CommunicationService.CallState2.HELD == callState) {
                videoRes = videoDisabledRes;
            }

            int screenShareRes = screenShareSdpRes;
            if(CommunicationService.CallState2.HELD == callState) {
                screenShareRes = screenShareTinySdpRes;
            }
            // Example: isVideoState true gives videoRes even if isScreenShareState is also true;
            // both false gives baseIcon.
            int defaultIconRes = isVideoState ? videoRes : (isScreenShareState ? screenShareRes : baseIcon);

            // The tint is white unless the mic is muted while video or screen share is shown.
            int color = Color.WHITE;
            if(micMuted && (isVideoState || isScreenShareState)) {
                color = audioDisabledRes;
            }

            avatarButton.setIcons(defaultIconRes, color);
        }
    }

    /**
     * Displays reconnecting status using an orange colour.
     */
    private void showReconnectingColor()
    {
        // Every caller runs this inside a runnable posted with CallUiHelper.runOnUiThread;
        // onCallStateChanged calls it after its switch so the orange ring overrides the colour set
        // there.
        avatarButton.setRingColor(Color.parseColor("#ff8400"));
        avatarButton.invalidate();
        avatarButton.startPulse();
    }

    /**
     * Called at the end of each onCallStateChanged runnable. When disconnected, the notifier's
     * support message is cleared if support is disabled, or set to the localized unavailable text
     * if isSupportAvailable fails. In every other case, including any connected state, the support
     * action is shown.
     */
    private void updateSupportAction()
    {
        if (CommunicationService.CallState2.DISCONNECTED == callState
                && !communicationService.isSupportEnabled())
        {
            communicationService.getNotifier().setSupportMessage("");
        }
        else if (CommunicationService.CallState2.DISCONNECTED == callState
                && !isSupportAvailable())
        {
            String supportErrorMessage = LocaleManager.getInstance()
                    .getResourceString(StringResourceIds.application_universal_label_support_unavailable);
            communicationService.getNotifier().setSupportMessage(supportErrorMessage);
        }
        else
        {
            communicationService.getNotifier().showSupportAction(communicationService);
        }
    }

    /**
     * Checks that support is available. Support is always available unless a support URL
     * is required, in which case one has to be configured.
     * @return true when support is available.
     */
    private boolean isSupportAvailable()
    {
        if (!CommunicationFragmentImpl.isSupportUrlRequired())
        {
            return true;
        }

        String supportURL = CommunicationFragment.supportSettings.getSupportUrl();
        // A null or empty configured URL makes support unavailable.
        return supportURL != null && !supportURL.isEmpty();
    }

    /**
     * Updates the current SDP resource used in the RemoteAvatar.
     */
    private void updateSdpResource()
    {
        // Picks the idle image by priority: screen share, then audio-video, then external audio,
        // else plain audio. Only the DISCONNECTED branch of onCallStateChanged calls this, right
        // before using the result, and setAvatarDisconnected reuses the last value.
        connectingSdpRes =
                CommunicationFragment.callSettings.mediaType == MediaType.SCREEN_SHARE ? DrawableResources.mce_screenshare_sdp :
                        CommunicationFragment.callSettings.mediaType == MediaType.AUDIO_VIDEO ? DrawableResources.mce_video_sdp :
                                CommunicationFragment.callSettings.externalAudio ? DrawableResources.mce_external_audio_sdp : DrawableResources.mce_audio_sdp;
    }

    /**
     * The empty overrides below take no action for their events.
     */
    @Override
    public void onChatOpened() {

    }

    @Override
    public void onChatClosed() {

    }

    @Override
    public void onSessionPaused() {

    }

    @Override
    public void onSessionResumed() {

    }

    @Override
    public void onCallTransferred() {

    }

    //CommunicationListener implementation
    @Override
    public void onAvatarReceived()
    {
        // Keeps the SDP image set for DISCONNECTED or CONNECTING; in any later state the avatar
        // image replaces it.
        CallUiHelper.runOnUiThread(hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("ConnectAvatar", "onAvatarReceived callState: "+callState.toString());

                if (CommunicationService.CallState2.DISCONNECTED == callState
                        || CommunicationService.CallState2.CONNECTING == callState)
                {
                    return;
                }

                avatarButton.setImage(true, avatarRes, true);
                avatarButton.invalidate();
            }
        });
    }

    @Override
    public void onCallStarted()
    {
    }

    @Override
    public void onError(int code)
    {
    }

    @Override
    public void setDialTimeout(long dialTimeoutTime)
    {

    }

    /**
     * Binds the host activity, the avatar button and the message root view and
     * selects the icon resources to use.
     */
    public void attachViews(FragmentActivity activity,CircleImageButton newAvatarButton,View v)
    {
        // Must run before any other method that touches the button, since avatarButton,
        // hostActivity and the icon ids are only set here. useTinyIcons picks the tiny drawable
        // set; the custom set uses one screen-share icon for both screen-share fields.
        hostActivity = activity;
        avatarButton = newAvatarButton;
        if(CommunicationFragmentImpl.style.useTinyIcons)
        {
            audioSdpRes = DrawableResources.mce_audio_tiny_sdp;
            externalAudioSdpRes = DrawableResources.mce_external_audio_tiny_sdp;
            videoSdpRes = DrawableResources.mce_video_tiny_sdp;
            screenShareTinySdpRes = DrawableResources.mce_screenshare_tiny_stop_sdp;
            screenShareSdpRes = DrawableResources.mce_screenshare_sdp;
            audioDisabledRes = DrawableResources.mce_audio_tiny_stop;
            videoDisabledRes = DrawableResources.mce_video_tiny_stop;
        }
        else
        {
            audioSdpRes = DrawableResources.mce_custom_audio;
            externalAudioSdpRes = DrawableResources.mce_custom_external_audio;
            videoSdpRes = DrawableResources.mce_custom_video;
            screenShareTinySdpRes = DrawableResources.mce_custom_screen_share;
            screenShareSdpRes = DrawableResources.mce_custom_screen_share;
            audioDisabledRes = DrawableResources.mce_custom_audio_disabled;
            videoDisabledRes = DrawableResources.mce_custom_video_disabled;
        }

        // The connecting image is the same in both styles.
        connectingSdpResTiny = DrawableResources.connecting_sdp;
        avatarRes = CommunicationFragment.avatarSettings.showAvatar ? DrawableResources.avatar : -1;
        // Root of the message panel that showMessage fills and shows or hides.
        rootView = v;
    }

    @Override
    public void onStatusMessage(String message)
    {
    }

    /**
     * Shows the message, or hides the message view when it is empty, and shows the
     * optional short code. The combined text is announced once per session when
     * accessibility is enabled.
     *
     * @param message
     * @param shortCode
     */
    protected void showMessage(String message, String shortCode)
    {
        // View lookup and styling run on the calling thread, while text and visibility changes are
        // posted to the UI thread. The message view is looked up again on every call.
        messageView = rootView.findViewById(IdResources.messageView);
        CallUiHelper.setViewBackgroundColor(messageView, CommunicationFragmentImpl.style.messageBackgroundColor);
        CallUiHelper.setViewBackgroundColor(rootView.findViewById(IdResources.messageViewBoder), CommunicationFragmentImpl.style.messageBackgroundColor);

        CallUiHelper.setTextColor(messageView, CommunicationFragmentImpl.style.messageTextColor);

        CallUiHelper.runOnUiThread(hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                // Only an exact empty string hides the panel; a null message is not equal to it
                // and leaves the panel visible.
                if (!"".equals(message))
                {
                    messageView.setText(message);
                    rootView.setVisibility(View.VISIBLE);
                }
                else
                {
                    rootView.setVisibility(View.GONE);
                }

                // The short code view is updated even when the panel is hidden.
                TextView shortCodeMessageView = (TextView) rootView.findViewById(IdResources.shortCodeMessageView);

                if (shortCode != null) {
                    shortCodeMessageView.setText(shortCode);
                    shortCodeMessageView.setVisibility(View.VISIBLE);

                    // Announces at most once per session through session.shortCodeAnnounced. The
                    // flag is set only when accessibility is enabled, so a later call made with
                    // accessibility turned on still announces.
                    if(communicationService != null && communicationService.session != null && !communicationService.session.shortCodeAnnounced) {

                        AccessibilityManager mgr = (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if(mgr.isEnabled()) {
                            // Message and code are joined with no separator, so A and B are
                            // announced as AB.
                            String shortCodeMessage = message + shortCode;

                            AccessibilityEvent event = AccessibilityEvent.obtain();
                            event.setEventType( AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event.setClassName(getClass().getName());
                            event.setPackageName(getContext().getPackageName());
                            event.getText().add(shortCodeMessage);
                            mgr.sendAccessibilityEvent(event);

                            communicationService.session.shortCodeAnnounced = true;
                        }
                    }
                    } else {
                        shortCodeMessageView.setVisibility(View.GONE);
                    }
            }
        });
    }

    @Override
    public void onUrlReceived(String urlFragment, String callbackUrl, String text){

    }

    @Override
    public void onConnectionStateChanged(ConnectionState newState, ConnectionState oldState)
    {
        // Only RECONNECTING changes the button here; other states leave the orange ring until
        // onCallStateChanged sets a new ring colour.
        CallUiHelper.runOnUiThread(hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                switch (newState)
                {
                    case RECONNECTING:
                        showReconnectingColor();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onStreamChanged(StreamController controller, boolean active) {
    }

    @Override
    public void onMediaAccepted(MediaState mediaState, IncomingRequest request)
    {
        // Refreshes the notifier on the UI thread and needs a bound service.
        CallUiHelper.runOnUiThread(hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                communicationService.getNotifier().refresh(communicationService);
            }
        });
    }

    @Override
    public void onRequestReceived(IncomingRequest request)
    {

    }

    @Override
    public void onCallEvent(CallEvent callEvent) {

    }

    /**
     * The state is stored even without a service, so the next updateAvatarButton uses it; only
     * ENABLED and DISABLED repaint the button, and only when a service is bound.
     */
    @Override
    public void onScreenShareStateChanged(CommunicationService.ScreenShareState newState)
    {
        Log.d(TAG, "Changing to screen share state " + newState);
        screenShareState = newState;
        if (communicationService != null)
        {
            CallUiHelper.runOnUiThread(hostActivity, new Runnable()
            {
                @Override
                public void run()
                {
                    switch (newState)
                    {
                        case ENABLED:
                        case DISABLED:
                            updateAvatarButton();
                            break;
                        default:
                            Log.d(TAG, "No special handling for screen share state = " + newState);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Main driver of the button's look. callState is stored on the calling thread before the
     * runnable is posted, so updateAvatarButton inside it reads the stored value. Each branch sets
     * the image, icons, ring colour, call state and pulse. After the switch the support action is
     * updated, and reconnecting styling may override the ring colour.
     */
    @Override
    public void onCallStateChanged(CommunicationService.CallState2 newState)
    {
        Log.d(TAG, "Changing to state " + newState);
        callState = newState;
        CallUiHelper.runOnUiThread(this.hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("MUTE:", "ConnectAvatar.on");
                switch (newState)
                {
                    case DISCONNECTED:
                        // Recomputed before use so the idle image follows the current callSettings
                        // media type.
                        updateSdpResource();
                        avatarButton.setImage(false, connectingSdpRes, false);
                        // With callState DISCONNECTED this clears the icons.
                        updateAvatarButton();
                        avatarButton.setRingColor(Color.parseColor("#ffe3e3e5"));
                        avatarButton.setCallState(newState);
                        avatarButton.invalidate();
                        avatarButton.stopPulse();

                        // The background depends on support availability: updateBackgroundColor
                        // when support is available, grey otherwise.
                        if(isSupportAvailable())
                            updateBackgroundColor();
                        else
                            setGrayBackground();
                        break;

                    case CONNECTING:
                        avatarButton.setImage(false, connectingSdpResTiny, false);
                        updateAvatarButton();
                        avatarButton.setRingColor(Color.parseColor("#80ba68"));
                        avatarButton.setCallState(newState);
                        avatarButton.invalidate();
                        // The ringtone starts only when startPulse returns true and a service is
                        // bound.
                        if (avatarButton.startPulse() && (communicationService != null)) {
                            communicationService.startRingtone();
                        }
                        break;

                    case CONNECTED_AUDIO:
                    case SHARE_VIDEO:
                    case CONNECTED_SCREEN_SHARE:
                    case HELD:
                        // These states show the avatar image and refresh the icons, then continue
                        // into the shared styling below.
                        avatarButton.setImage(true, avatarRes, true);
                        updateAvatarButton();
                        // falls through to the connected styling
                    case PREVIEW_VIDEO:
                        // PREVIEW_VIDEO skipped the lines above, so it sets the avatar image here;
                        // updateAvatarButton would return early for it anyway.
                        if (CommunicationService.CallState2.PREVIEW_VIDEO == newState)
                        {
                            avatarButton.setImage(true, avatarRes, true);
                        }
                        avatarButton.setRingColor(Color.parseColor("#80ba68"));
                        avatarButton.setCallState(newState);
                        avatarButton.invalidate();
                        avatarButton.stopPulse();
                        break;
                    default:
                        Log.d(TAG, "No special handling for state = " + newState);
                        break;
                }
                // Runs for every state, including those handled only by the default branch.
                updateSupportAction();

                // Placed after the switch so the orange reconnecting ring overrides the ring
                // colour just set; DISCONNECTED is excluded.
                if (!CommunicationService.CallState2.DISCONNECTED.equals(newState)
                        && CommunicationService.CallState.RECONNECTING == communicationService.getRehydrationState())
                {
                    showReconnectingColor();
                }
            }
        });
    }

    @Override
    public void onStatusUpdate(CommunicationService.StatusUpdate statusUpdate)
    {
    }

    /**
     * Binds or clears the service. avatarButton.setService runs before the null checks, so
     * attachViews must have been called. With a service bound, a CONNECTING call gets pulse and
     * ringtone, a reconnecting session gets the orange ring, and the current call state is
     * replayed through onCallStateChanged to restyle the button. Passing null stores null and
     * hands it to the button without restyling.
     */
    public void setCommunicationService(CommunicationService service)
    {
        communicationService = service;
        avatarButton.setService(service);
        if(communicationService != null && avatarButton != null) {
            if(CommunicationService.CallState2.CONNECTING.equals(communicationService.getCallState2())) {
                CallUiHelper.runOnUiThread(hostActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (avatarButton.startPulse()) {
                            communicationService.startRingtone();
                        }
                    }
                });
            }

            if(communicationService.getRehydrationState() == CommunicationService.CallState.RECONNECTING) {
                CallUiHelper.runOnUiThread(hostActivity, new Runnable() {
                    @Override
                    public void run() {
                        showReconnectingColor();
                    }
                });
            }
        }

        if (communicationService != null)
            onCallStateChanged(communicationService.getCallState2());
    }

    @Override
    public void onListenersChanged(CallEventListener callEventListener, CallViewListener callViewListener)
    {
    }

    @Override
    public void onSessionInfo(SessionInfo sessionInfo)
    {
    }

    /**
     * There is no duplicate check: a listener added twice gets onRefresh twice from
     * notifyListeners.
     */
    public void addListener(Refreshable listener) {
        listeners.add(listener);
    }

    @Override
    public void onVideoTrackAdded(VideoTrack vt) {

    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    public void onSubscriptionChanged(boolean isSubscribed, CallViewListener callViewListener)
    {

    }

    @Override
    public void onCallEnded()
    {
    }

    @Override
    public void onMediaRequested(MediaState mediaState, IncomingRequest request)
    {
        // Ignored without a service or notifier.
        if(communicationService == null || communicationService.getNotifier() == null)
        {
            return;
        }

        // Only requests whose video direction includes sending, sendonly or sendrecv, refresh the
        // notifier; other directions do nothing.
        if(mediaState.getVideoDirection() == MediaState.Direction.sendonly ||
                mediaState.getVideoDirection() == MediaState.Direction.sendrecv)
        {
            CallUiHelper.runOnUiThread(hostActivity, new Runnable()
            {
                @Override
                public void run()
                {
                    communicationService.getNotifier().refresh(communicationService);
                }
            });
        }
    }

    @Override
    public void onRequestCancelled(IncomingRequest request)
    {

    }

    @Override
    public void onVideoTrackRemoved(VideoTrack vt) {

    }

    @Override
    public void onSpeakerChanged(boolean isSpeakerOn)
    {
    }

    /**
     * Used in the DISCONNECTED branch of onCallStateChanged when isSupportAvailable fails.
     */
    public void setGrayBackground()
    {
        avatarButton.setBackgroundColor(Color.rgb(179, 179, 179));
        avatarButton.invalidate();
    }

    @Override
    public void onVideoTrackChanged(VideoTrack vt) {
        // Like onMediaAccepted and onRemoteStreamReady, this refreshes the notifier on the UI
        // thread and expects a bound service.
        CallUiHelper.runOnUiThread(hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                communicationService.getNotifier().refresh(communicationService);
            }
        });
    }

    @Override
    public void onMuteChanged(boolean muted)
    {
        Log.d("MUTE:", "ConnectAvatar.obLocalMicMuteSet: micMuteState = "+muted);

        // Unlike most handlers, this updates the button directly instead of posting through
        // CallUiHelper.runOnUiThread.
        micMuted = muted;
        updateAvatarButton();
        avatarButton.invalidate();
    }

    @Override
    public void onRingingStarted()
    {
    }

    @Override
    public void onVideoEnabled(boolean enable) {

    }

    public void updateBackgroundColor()
    {
        // A null service falls into the else branch and gets the same colour as a live call.
        if(communicationService != null && CommunicationService.CallState2.DISCONNECTED.equals(communicationService.getCallState2()))
            avatarButton.setBackgroundColor(Color.parseColor("#ffe3e3e5"));
        else
            avatarButton.setBackgroundColor(Color.parseColor("#80ba68"));

        avatarButton.invalidate();
    }

    @Override
    public void onAudioEnabled(boolean enable) {

    }

    protected void resetAvatarButton()
    {
        // Stops the pulse only; the icons, ring colour and image stay.
        avatarButton.stopPulse();
    }

    protected void setAvatarActive(boolean activate)
    {
        if (activate)
            avatarButton.activate();
        else
            avatarButton.deactivate();

        avatarButton.invalidate();
    }

    @Override
    public void onRemoteStreamReady()
    {
        CallUiHelper.runOnUiThread(hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                communicationService.getNotifier().refresh(communicationService);
            }
        });
    }

    public void setAvatarDisconnected(boolean disconnected)
    {
        // Uses the idle image last computed by updateSdpResource; the flag picks DISCONNECTED or
        // CONNECTING as the button's call state.
        avatarButton.setImage(false, connectingSdpRes, false);

        if (disconnected)
        {
            avatarButton.setCallState(CommunicationService.CallState2.DISCONNECTED);
        }
        else
        {
            avatarButton.setCallState(CommunicationService.CallState2.CONNECTING);
        }

        avatarButton.invalidate();
    }

    @Override
    public Context getContext()
    {
        // Returns hostActivity, which is null until attachViews runs; showMessage uses it to reach
        // the AccessibilityManager.
        return hostActivity;
    }

    @Override
    public void onRingingStopped()
    {
    }

    protected void setAvatarVisible(boolean isVisible)
    {
        CallUiHelper.runOnUiThread(hostActivity, new Runnable()
        {
            @Override
            public void run()
            {
                // Uses GONE rather than INVISIBLE, so the hidden button takes no layout space.
                avatarButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void toggleScreenShare()
    {
        // When callSettings.requireConnecting is set, the controller is paused only while the
        // service reports connecting; otherwise any bound service is paused.
        if(true == CommunicationFragment.callSettings.requireConnecting && communicationService != null && !communicationService.isConnecting())
        {
            return;
        }

        if (communicationService != null)
            communicationService.pauseController();

    }

    @Override
    public void onWhiteboardOpened() {

    }

    @Override
    public void onWhiteboardClosed() {

    }

    @Override
    public void onSupportRequested()
    {
    }

    @Override
    public void onCameraSwitched() {

    }

    @Override
    public void onVideoPaused() {

    }

    @Override
    public void onVideoResumed() {

    }

    public void detachService()
    {
        // After this, null-checking handlers such as updateAvatarButton do nothing, and the
        // handlers that expect a service must not run.
        communicationService = null;
        avatarButton.clearService();
    }

    public void resetAvatarView()
    {
        avatarButton.reset();
    }

    @Override
    public void onRecordingStarted() {

    }

    public void notifyListeners() {
        // Calls onRefresh on each listener in the order added.
        for(Refreshable listener: listeners) {
            listener.onRefresh();
        }
    }

    @Override
    public void onRecordingStopped() {

    }

    @Override
    public void onPermissionsGranted() {

    }

    @Override
    public void onPermissionsDenied()
    {

    }

    @Override
    public void onViewReset() {

    }
}
