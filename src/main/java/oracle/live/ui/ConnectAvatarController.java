/*
 * Keeps a circular avatar button and a status text panel in step with a call service. Call-state
 * and screen-share callbacks store the new state, then on the UI thread set the button's image,
 * ring colour, spinner and overlay icons. bindViews chooses the icon resources and must come
 * before attachService, which stores the service, restores any connecting or reconnecting style
 * and replays the current call state. refreshAvatarIcon combines the stored callState,
 * screenShareState and micMuted flag with service queries to pick the main and overlay icons, and
 * handleDisconnected sets the status title through the service's event handler. Many of the
 * listener callbacks are empty.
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

import org.webrtc.VideoTrack;

import app.live.view.LiveFragment;
import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.WindowManager2;
import app.call.audio.AudioRouter;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.resource.ids.DrawableIds;
import app.res.ids.StringResourceIds;
import app.resource.ids.IdRes;

/**
 * callState and screenShareState are written on the calling thread before the UI work is posted. A
 * runnable switches on the state it captured, but refreshAvatarIcon and handleDisconnected read
 * the fields as they stand when the runnable runs.
 */
class ConnectAvatarController implements CallEventListener2, CallViewMarker, AudioRouter.AudioStateListener {
    private static final String TAG = ConnectAvatarController.class.getName();
    private FragmentActivity host = null;
    private CircleImageButton avatarButton = null;
    /**
     * Icon resource ids set by bindViews from the palette; refreshAvatarIcon chooses among them.
     */
    private int idleIconRes;
    private int sharingIconRes;
    private int activeIconRes;
    private int audioIconRes;
    private int muteIconRes;
    private int heldIconRes;
    private int heldAltIconRes;
    /**
     * Set only by updateIconRes, which runs when DISCONNECTED is handled;
     * showDisconnectedOrConnecting uses whatever value it holds, which is 0 before any
     * DISCONNECTED state.
     */
    private int avatarIconRes;
    private int connectingIconRes;
    private int connectedBadgeRes;
    /**
     * Last state passed to onCallStateChanged; null until the first call, which attachService
     * makes.
     */
    private CommunicationService.CallState3 callState;
    /**
     * Null until onScreenShareStateChanged first runs; the ENABLED tests in refreshAvatarIcon are
     * then simply false.
     */
    private CommunicationService.ScreenShareState screenShareState;
    /**
     * Null before attachService and after detachService; refreshAvatarIcon,
     * onScreenShareStateChanged and the tail of onCallStateChanged check for this.
     */
    private CommunicationService service;
    private View container;
    private boolean micMuted = false;
    private TextView label = null;
    /**
     * Filled by addListener and refreshed in insertion order by notifyListeners; a listener added
     * twice is refreshed twice.
     */
    private List<Refreshable> listeners = new ArrayList<>();

    static {
        // Obtains the Localisation singleton when the class is loaded, ahead of any string lookup.
        Localisation.getInstance();
    }

    /**
     * Ready unless uiOptions.screenShareHeld is set; in that case a non-empty preCallCheckId from
     * the device info is needed. A null or empty id gives false, which handleDisconnected turns
     * into the support-unavailable title and onCallStateChanged into a gray background.
     */
    private boolean isSessionReady() {
        if (!LiveFragment.uiOptions.screenShareHeld) {
            return true;
        }
        String configuredId = LiveFragment.getDeviceInfo("preCallCheckId");
        return configuredId != null && !configuredId.isEmpty();
    }

    /**
     * Priority order: screen-share mode, then audio-video mode, then the audioOverride flag, then
     * the plain avatar. With mode AUDIO_VIDEO and audioOverride true the result is iconAudioVideo,
     * because the mode test comes first.
     */
    private void updateIconRes() {
        avatarIconRes = LiveFragment.uiOptions.currentMode == CallMode.SCREEN_SHARE ? DrawableIds.iconScreenShare :
                LiveFragment.uiOptions.currentMode == CallMode.AUDIO_VIDEO ? DrawableIds.iconAudioVideo :
                        LiveFragment.uiOptions.audioOverride ? DrawableIds.iconAvatarAlternate :
                                DrawableIds.iconAvatar;
    }

    /**
     * Sets the button's main and overlay icons and does nothing without a service. DISCONNECTED
     * and CONNECTING clear the images; PREVIEW_VIDEO leaves them untouched.
     */
    private void refreshAvatarIcon() {
        if (service != null) {
            boolean disconnectedOrConnecting = callState == CommunicationService.CallState3.DISCONNECTED || callState == CommunicationService.CallState3.CONNECTING;
            if (disconnectedOrConnecting) {
                avatarButton.clearImages();
            } else {
                if (callState == CommunicationService.CallState3.PREVIEW_VIDEO) {
                    return;
                }
                // First sharing test: a video-sharing call state, or an enabled screen share.
                boolean sharing = callState == CommunicationService.CallState3.SHARE_VIDEO || callState == CommunicationService.CallState3.CONNECTED_SCREEN_SHARE || screenShareState == CommunicationService.ScreenShareState.ENABLED;
                // The test above counts only while remote video is available; separately, a HELD
                // call counts when the previous state was a sharing state and the service reports
                // paused.
                sharing = (sharing && service.isRemoteVideoAvailable()) || (callState == CommunicationService.CallState3.HELD && (service.getPreviousCallState() == CommunicationService.CallState3.SHARE_VIDEO || service.getPreviousCallState() == CommunicationService.CallState3.CONNECTED_SCREEN_SHARE) && service.isPaused());
                // sharing2 covers screen share with local video enabled, or HELD after
                // CONNECTED_SCREEN_SHARE with screen share paused. Both flags can be true at once;
                // sharing then wins in the choice below.
                boolean sharing2 = (callState == CommunicationService.CallState3.CONNECTED_SCREEN_SHARE || screenShareState == CommunicationService.ScreenShareState.ENABLED) && service.isVideoEnabled() ||
                        (callState == CommunicationService.CallState3.HELD && service.getPreviousCallState() == CommunicationService.CallState3.CONNECTED_SCREEN_SHARE && service.isScreenSharePaused());
                // Base icon: test mode forces sharingIconRes; otherwise the idle icon when unmuted
                // and not held, else muteIconRes. So a HELD call without sharing shows the mute
                // icon even with the mic on.
                int iconToShowId = service.isTestMode() ? sharingIconRes :
                        !micMuted && callState != CommunicationService.CallState3.HELD ? idleIconRes :
                                muteIconRes;
                // While HELD, the held icons replace the active and audio icons used for the two
                // sharing cases.
                int heldIconId = callState == CommunicationService.CallState3.HELD ? heldIconRes : activeIconRes;
                int heldAltIconId = callState == CommunicationService.CallState3.HELD ? heldAltIconRes : audioIconRes;
                if (sharing) {
                    iconToShowId = heldIconId;
                } else if (sharing2) {
                    iconToShowId = heldAltIconId;
                }
                // The mute overlay is drawn only over a sharing icon, and -1 means no overlay.
                // Muted, not held, sharing false and sharing2 true: main icon audioIconRes,
                // overlay muteIconRes. Muted without sharing: main icon muteIconRes and no
                // overlay.
                int overlayIcon = ((micMuted && sharing) || (micMuted && sharing2)) ? muteIconRes : -1;
                avatarButton.setOverlays(iconToShowId, overlayIcon);
            }
        }
    }

    /**
     * Orange ring plus spinner. onCallStateChanged applies this after its own styling, so it
     * replaces the ring colour while reconnecting.
     */
    private void showReconnectingStyle() {
        avatarButton.setRingColor(Color.parseColor("#ff8400"));
        avatarButton.invalidate();
        avatarButton.startSpinner();
    }

    /**
     * Status title rules: DISCONNECTED and not remotely paused gives an empty title; DISCONNECTED,
     * remotely paused and session not ready gives the localised support-unavailable text. Every
     * other case, including DISCONNECTED, remotely paused and ready, lets the event handler build
     * the text from the service.
     */
    private void handleDisconnected() {
        if (CommunicationService.CallState3.DISCONNECTED == callState && !service.isRemotelyPaused()) {
            // Disconnected: clear the status text
            service.getEventHandler().setTitle("");
        } else if (CommunicationService.CallState3.DISCONNECTED == callState && !isSessionReady()) {
            String localizedText = Localisation.getInstance().getString(StringResourceIds.application_universal_label_support_unavailable);
            service.getEventHandler().setTitle(localizedText);
        } else {
            service.getEventHandler().applyText(service);
        }
    }

    @Override
    public void onParticipantNameChanged(String participantName) {
    }

    @Override
    public void onCallConnected() {
    }

    @Override
    public void onLocalVideoTrack(VideoTrack localVideoTrack)
    {
    }

    @Override
    public void onCallStateChanged(final CommunicationService.CallState3 state) {
        Log.d(TAG, "Changing to state " + state);
        this.callState = state;
        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                Log.d("MUTE:", "ConnectAvatar.on");
                switch (state) {
                    case CONNECTING: {
                        avatarButton.setImage(false, connectingIconRes, false);
                        refreshAvatarIcon();
                        avatarButton.setRingColor(Color.parseColor("#80ba68"));
                        avatarButton.applyState(state);
                        avatarButton.invalidate();
                        boolean wasStopped = avatarButton.startSpinner();
                        if (wasStopped && service != null) {
                            service.startRingtone();
                        }
                        break;
                    }
                    case DISCONNECTED: {
                        // avatarIconRes is recomputed only here, so the idle avatar follows the
                        // call mode in force at disconnect.
                        updateIconRes();
                        avatarButton.setImage(false, avatarIconRes, false);
                        refreshAvatarIcon();
                        avatarButton.setRingColor(Color.parseColor("#ffe3e3e5"));
                        avatarButton.applyState(state);
                        avatarButton.invalidate();
                        avatarButton.stopSpinner();
                        // A session that is not ready gets a gray background instead of the
                        // state-based colour.
                        if (isSessionReady()) {
                            updateBackgroundColor();
                        } else {
                            setGrayBackground();
                        }
                        break;
                    }
                    // The four connected states share one style; refreshAvatarIcon then adds the
                    // sharing or mute icons.
                    case CONNECTED_AUDIO:
                    case SHARE_VIDEO:
                    case CONNECTED_SCREEN_SHARE:
                    case HELD: {
                        avatarButton.setImage(true, connectedBadgeRes, true);
                        refreshAvatarIcon();
                        avatarButton.setRingColor(Color.parseColor("#80ba68"));
                        avatarButton.applyState(state);
                        avatarButton.invalidate();
                        avatarButton.stopSpinner();
                        break;
                    }
                    // No refreshAvatarIcon call here; it would return without change for
                    // PREVIEW_VIDEO anyway.
                    case PREVIEW_VIDEO: {
                        avatarButton.setImage(true, connectedBadgeRes, true);
                        avatarButton.setRingColor(Color.parseColor("#80ba68"));
                        avatarButton.applyState(state);
                        avatarButton.invalidate();
                        avatarButton.stopSpinner();
                        break;
                    }
                    default:
                        Log.d(TAG, "No special handling for state = " + state);
                }
                // Runs for every state, including those without special handling, while a service
                // is attached.
                if (service == null) {
                    return;
                }
                // handleDisconnected reads the callState field, which a later onCallStateChanged
                // may already have replaced, rather than the captured state.
                handleDisconnected();

                // Show the reconnecting style for any state but DISCONNECTED while reconnecting
                if (!CommunicationService.CallState3.DISCONNECTED.equals(state) &&
                        service.getCallState3() == CommunicationService.CallState2.RECONNECTING) {
                    showReconnectingStyle();
                }
            }
        });
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onMuteChanged() {

    }

    @Override
    public void onCameraSwitched() {

    }

    @Override
    public void onScreenShareStopped() {

    }

    @Override
    public void onStatsUpdated(AnnotateStreamType t, AnnotateType annotateType) {

    }

    @Override
    public void onMessageReceived(String selectedLabel, String message, String s) {

    }

    @Override
    public void onIceStateChanged(CallMessenger service) {

    }

    @Override
    public void onCallEnded() {

    }

    @Override
    public void onRemoteVideoTrack(VideoTrack remoteVideoTrack) {
        // Refreshes the status text on the UI thread, reading service when the runnable runs.
        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                service.getEventHandler().refreshStatus(service);
            }
        });
    }

    @Override
    public void setNetworkDisconnected(WindowManager2 sessionActivity, boolean videoEnabled) {

    }

    @Override
    public void onHoldReset() {

    }

    /**
     * true restores the button's overlays and false clears them; both then redraw.
     */
    protected void setActiveIndicator(boolean active) {
        if (active) {
            avatarButton.reloadOverlays();
        } else {
            avatarButton.clearOverlays();
        }
        avatarButton.invalidate();
    }

    @Override
    public void onVideoEnabled() {

    }

    @Override
    public void onAudioEnabledChanged(boolean enabled) {

    }

    @Override
    public void onShowControls() {

    }

    @Override
    public void onHideControls() {

    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onSpeakerChanged(boolean speakerOn) {

    }

    @Override
    public void onRetry() {

    }

    /**
     * Chooses icon resources by palette and must run before attachService. In the themed palette
     * (the default look, layoutConfig.visible) audioIconRes is the screen-share icon. In the
     * custom look audioIconRes and heldAltIconRes are the same icon, so sharing2 looks the same
     * whether held or not.
     */
    public void bindViews(FragmentActivity title, CircleImageButton avatarButton, View container) {
        this.host = title;
        this.avatarButton = avatarButton;

        // Set default icon states based on palette
        if (CommunicationFragmentImpl.layoutConfig.visible) {
            idleIconRes = DrawableIds.iconIdleThemed;
            sharingIconRes = DrawableIds.iconSharingThemed;
            activeIconRes = DrawableIds.iconActiveThemed;
            audioIconRes = DrawableIds.iconScreenShare;
            muteIconRes = DrawableIds.iconMuteThemed;
            heldIconRes = DrawableIds.iconHeldThemed;
            heldAltIconRes = DrawableIds.iconHeldAltThemed;
        } else {
            idleIconRes = DrawableIds.iconIdle;
            sharingIconRes = DrawableIds.iconSharing;
            activeIconRes = DrawableIds.iconActive;
            audioIconRes = DrawableIds.iconAudio;
            heldAltIconRes = DrawableIds.iconAudio;
            muteIconRes = DrawableIds.iconMute;
            heldIconRes = DrawableIds.iconHeld;
        }
        connectingIconRes = DrawableIds.iconConnecting;
        // -1 means no badge when the session config hides the avatar; the same value reaches
        // setImage in the connected branches and onRoomJoined.
        connectedBadgeRes = !LiveFragment.sessionConfig.hideAvatar ? DrawableIds.iconConnectedBadge : -1;
        // The status panel that showStatusText looks up its title and subtitle views in; it must
        // be bound before showStatusText runs.
        this.container = container;
    }

    @Override
    public void onFlip() {

    }

    @Override
    public void setAnnotating(boolean isForward, AnnotateType annotateType) {

    }

    /**
     * Used by onCallStateChanged for DISCONNECTED when isSessionReady is false.
     */
    public void setGrayBackground() {
        avatarButton.setBackgroundColor(Color.rgb(179, 179, 179));
        avatarButton.invalidate();
    }

    @Override
    public Context getContext() {
        // The activity from bindViews, null before it; showStatusText uses it for the
        // accessibility service and package name.
        return host;
    }

    @Override
    public void onRoomJoined() {
        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                // Requires callState to be set already; attachService sets it through
                // onCallStateChanged.
                Log.d("ConnectAvatar", "onAvatarReceived callState: " + callState.toString());
                // The connected badge appears only once the call is past disconnected and
                // connecting.
                if (CommunicationService.CallState3.DISCONNECTED != callState &&
                        CommunicationService.CallState3.CONNECTING != callState) {
                    avatarButton.setImage(true, connectedBadgeRes, true);
                    avatarButton.invalidate();
                }
            }
        });
    }

    @Override
    public void onCallStarted() {
        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                service.getEventHandler().refreshStatus(service);
            }
        });
    }

    @Override
    public void onEventReceived(CallNotice event)
    {

    }

    @Override
    public void onLowQuality() {

    }

    /**
     * Tests the service's own getCallState, not the stored callState. Without a service it uses
     * the same colour as the ring for connected states.
     */
    public void updateBackgroundColor() {
        if (service != null && CommunicationService.CallState3.DISCONNECTED.equals(service.getCallState())) {
            avatarButton.setBackgroundColor(Color.parseColor("#ffe3e3e5"));
        } else {
            avatarButton.setBackgroundColor(Color.parseColor("#80ba68"));
        }
        avatarButton.invalidate();
    }

    @Override
    public void onCallModeChanged(CommunicationService.DrawPath mode) {

    }

    /**
     * Only sets image and state; the ring colour and spinner stay as they were.
     */
    public void showDisconnectedOrConnecting(boolean disconnected) {
        avatarButton.setImage(false, avatarIconRes, false);
        avatarButton.applyState(disconnected ? CommunicationService.CallState3.DISCONNECTED : CommunicationService.CallState3.CONNECTING);
        avatarButton.invalidate();
    }

    @Override
    public void onReadyChanged(boolean isReady)
    {

    }

    @Override
    public void onBackPressed() {
        // Releases the video source unless releaseOnlyWhileConnecting is set and the call is not
        // connecting. With the option set, release happens only while connecting; with it unset,
        // it happens whenever a service is attached.
        if (!(LiveFragment.uiOptions.releaseOnlyWhileConnecting && service != null && !service.isCallConnecting())) {
            if (service != null) {
                service.releaseVideoSource();
            }
        }
    }

    protected void resetAvatar() {
        avatarButton.stopSpinner();
    }

    @Override
    public void onRinging() {

    }

    /**
     * service must be non-null, because the final onCallStateChanged call reads its state
     * unconditionally.
     */
    public void attachService(CommunicationService service) {
        this.service = service;
        avatarButton.setService(service);

        if (this.service != null && avatarButton != null) {
            // Restores the spinner, ringtone and reconnecting style for a service that is already
            // mid-call. onCallStateChanged then replays the current state.
            if (CommunicationService.CallState3.CONNECTING.equals(this.service.getCallState())) {
                ChatUtils.runOnUiThread(host, new Runnable() {
                    @Override
                    public void run() {
                        boolean wasStopped = avatarButton.startSpinner();
                        if (wasStopped) {
                            ConnectAvatarController.this.service.startRingtone();
                        }
                    }
                });
            }
            if (this.service.getCallState3() == CommunicationService.CallState2.RECONNECTING) {
                ChatUtils.runOnUiThread(host, new Runnable() {
                    @Override
                    public void run() {
                        showReconnectingStyle();
                    }
                });
            }
        }
        onCallStateChanged(this.service.getCallState());
    }

    @Override
    public void onVideoRemoved(MediaConfig remoteCandidate, CallMessenger messenger) {
        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                service.getEventHandler().refreshStatus(service);
            }
        });
    }

    /**
     * After detaching, refreshAvatarIcon and onScreenShareStateChanged do nothing, but handlers that reach
     * service without a check still need one attached.
     */
    public void detachService() {
        service = null;
        avatarButton.clearService();
    }

    @Override
    public void onVideoAdded(MediaConfig candidateEvent, CallMessenger messenger) {
        // Refreshes only with a service and event handler present, and only when the media
        // config's video direction is sendonly or sendrecv.
        if (service != null && service.getEventHandler() != null) {
            if (candidateEvent.getVideoDirection() == MediaConfig.Direction.sendonly || candidateEvent.getVideoDirection() == MediaConfig.Direction.sendrecv) {
                ChatUtils.runOnUiThread(host, new Runnable() {
                    @Override
                    public void run() {
                        service.getEventHandler().refreshStatus(service);
                    }
                });
            }
        }
    }

    public void addListener(Refreshable listener) {
        listeners.add(listener);
    }

    @Override
    public void onClose2() {

    }

    public void resetAvatarView() {
        avatarButton.setDisabled();
    }

    @Override
    public void onDurationChanged(long inconsistentDuration) {

    }

    @Override
    public void onScreenShareStateChanged(final CommunicationService.ScreenShareState state) {
        Log.d(TAG, "Changing to screen share state " + state);
        this.screenShareState = state;
        if (service != null) {
            ChatUtils.runOnUiThread(host, new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case ENABLED:
                        case DISABLED: {
                            refreshAvatarIcon();
                            break;
                        }
                        default:
                            Log.d(TAG, "No special handling for screen share state = " + state);
                    }
                }
            });
        }
    }

    @Override
    public void onRemoteScreenTrack(VideoTrack remoteVideoTrack) {

    }

    protected void setVisible(final boolean visible) {
        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so the hidden button takes no layout space.
                avatarButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onPause() {

    }

    /**
     * Styles the title and its background from layoutConfig on the calling thread, then shows or
     * hides the panel on the UI thread. A null subtitle hides only the subtitle view. The first
     * subtitle shown while accessibility is on is announced once per session.
     */
    protected void showStatusText(final String title, final String subtitle) {
        // Kept in a field so the posted runnable can set its text.
        label = (TextView) container.findViewById(IdRes.statusTitle);
        ChatUtils.setViewBackgroundColor(label, CommunicationFragmentImpl.layoutConfig.leftMargin);
        ChatUtils.setViewBackgroundColor(container.findViewById(IdRes.statusBackground), CommunicationFragmentImpl.layoutConfig.leftMargin);

        ChatUtils.tintText(label, CommunicationFragmentImpl.layoutConfig.rightMargin);

        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                // Only the empty string hides the container; a null title still shows it.
                if (!"".equals(title)) {
                    label.setText(title);
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
                TextView textView = (TextView) container.findViewById(IdRes.statusSubtitle);
                if (subtitle != null) {
                    textView.setText(subtitle);
                    textView.setVisibility(View.VISIBLE);
                    if (service != null && service.session != null && !service.session.announced) {
                        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if (am.isEnabled()) {
                            // The announcement is the title directly followed by the subtitle,
                            // with no separator.
                            String announcementText = title + subtitle;
                            AccessibilityEvent e = AccessibilityEvent.obtain();
                            e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            e.setClassName(getClass().getName());
                            e.setPackageName(getContext().getPackageName());
                            e.getText().add(announcementText);
                            am.sendAccessibilityEvent(e);
                            // Marked only after sending, so while accessibility is off nothing is
                            // marked and a later call can still announce.
                            service.session.announced = true;
                        }
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onWindowNotice() {

    }

    public void notifyListeners() {
        // Refreshes on the calling thread, in the order listeners were added.
        for (Refreshable listener : listeners) {
            listener.refresh();
        }
    }

    @Override
    public void onConnectionChanged(final SessionClient.ConnectionState connectionState, SessionClient.ConnectionState last) {
        ChatUtils.runOnUiThread(host, new Runnable() {
            @Override
            public void run() {
                // Only RECONNECTING changes the view; other states, including the end of
                // reconnecting, leave the button as it is until the next onCallStateChanged
                // restyles it.
                switch (connectionState) {
                    case RECONNECTING: {
                        showReconnectingStyle();
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onMuteChanged(boolean isMicMuted) {
        Log.d("MUTE:", "ConnectAvatar.obLocalMicMuteSet: micMuteState = " + isMicMuted);
        micMuted = isMicMuted;
        refreshAvatarIcon();
        avatarButton.invalidate();
    }
}
