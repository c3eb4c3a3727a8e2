/*
 * Defines the callback surface of a call: one abstract method, getContext, and a long list of
 * event hooks with empty default bodies, so an implementer writes getContext plus only the events
 * it shows. Since getContext is the only abstract method, a lambda returning a Context is a valid
 * listener that ignores every event. Events carry primitive flags, enums nested in
 * CommunicationService, WebRTC VideoTracks and types from app.live.call.
 */
package oracle.live.ui;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import org.webrtc.VideoTrack;

import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.WindowManager2;

/**
 * Told by CommunicationService of everything that happens in a call. The service keeps a stack of
 * these (the communication fragment and the call screens) and calls the active one; each
 * implementer takes the events it shows, so every event does nothing unless overridden.
 */
public interface CallEventListener2 {

    Context getContext();

    /**
     * The fragment manager to show dialogs with; a listener that is not a fragment has none.
     */
    default FragmentManager getFragmentManager() {
        // Any listener that does not override this yields null, so a caller must check for null
        // before showing a dialog with it.
        return null;
    }

    default void onAssociateObtained() {}

    default void onAudioEnabledChanged(boolean enabled) {}

    default void onBackPressed() {}

    default void onCallConnected() {}

    default void onCallEnded() {}

    default void onCallModeChanged(CommunicationService.DrawPath mode) {}

    default void onCallStarted() {}

    default void onCallStateChanged(CommunicationService.CallState3 state) {}

    default void onCameraSwitched() {}

    default void onClose() {}

    /**
     * Passes both the new and the previous state, so an override can act on one particular
     * transition without storing the last state itself.
     */
    default void onConnectionChanged(SessionClient.ConnectionState state, SessionClient.ConnectionState previousState) {}

    /**
     * Separate from onCallDurationChanged further down; an override of one receives nothing sent
     * to the other.
     */
    default void onDurationChanged(long duration) {}

    default void onHideControls() {}

    default void onHoldReset() {}

    default void onIceStateChanged(CallMessenger messenger) {}

    /**
     * Distinct from onLocalVideoTrackAdded and showLocalVideo; each has its own empty default, so
     * overriding one leaves the others doing nothing.
     */
    default void onLocalVideoTrack(VideoTrack track) {}

    default void onLocalVideoTrackAdded(VideoTrack track) {}

    default void onMediaUpdated() {}

    default void onProgressChanged(int progress) {}

    default void onReceiveOnlyAudio() {}

    default void onRemoteScreenTrack(VideoTrack track) {}

    default void onRetry() {}

    default void onRinging() {}

    default void onRoomJoined() {}

    default void onScreenShareHidden() {}

    default void onScreenShareStateChanged(CommunicationService.ScreenShareState state) {}

    default void onShowControls() {}

    default void onSpeakerChanged(boolean speakerOn) {}

    default void onStatsUpdated(AnnotateStreamType streamType, AnnotateType type) {}

    default void onStop() {}

    default void onStreamStarted() {}

    default void onTransferEnded() {}

    default void onTransferStarted() {}

    /**
     * onVideoAdded and onVideoRemoved take the same MediaConfig and CallMessenger pair, so one
     * helper can serve both overrides.
     */
    default void onVideoAdded(MediaConfig config, CallMessenger messenger) {}

    default void onVideoEnabled() {}

    default void onVideoRemoved(MediaConfig config, CallMessenger messenger) {}

    default void freezeCustomerStream() {}

    default void unfreezeCustomerStream() {}

    default void setAnnotating(boolean annotating, AnnotateType type) {}

    default void setNetworkDisconnected(WindowManager2 participant, boolean disconnected) {}

    default void showLocalVideo(VideoTrack track) {}

    /**
     * All three parameters are Strings in the order code, type, signature; a call that swaps them
     * still compiles.
     */
    default void startAuthPolling(String code, String type, String signature) {}

    default void startScreenShare(String participantId) {}

    /**
     * A call event for the host (CallNotice.show): the call ended, was cancelled or failed.
     */
    default void onEventReceived(CallNotice event) {}

    /*
     * Events the call screens take under these names that the service does not send (yet); they
     * do nothing unless overridden, like the rest.
     */

    default void onAbout() {}

    default void onAgentJoined() {}

    default void onAgentLeft() {}

    default void onAnnotationStarted() {}

    default void onAnnotationStopped() {}

    default void onCallAccepted() {}

    /**
     * Three Strings in the order title, description, vmnNumber; a mixed-up order compiles without
     * complaint.
     */
    default void onCallBackDetails(String title, String description, String vmnNumber) {}

    default void onCallDurationChanged(long duration) {}

    default void onCallInfo(String title, String subtitle, String status) {}

    default void onCallRejected() {}

    default void onCallTimedOut() {}

    default void onChatClosed() {}

    default void onChatOpened() {}

    /**
     * A second close hook beside onClose; overriding one does not catch calls to the other.
     */
    default void onClose2() {}

    default void onConfigurationChanged() {}

    /**
     * Its order is message, tag, fromUser, while onMessageReceived starts with label and then
     * message; every parameter is a String, so a swap compiles.
     */
    default void onDataReceived(String message, String tag, String fromUser) {}

    default void onFlip() {}

    default void onHideControlsReset() {}

    default void onLowQuality() {}

    default void onMessageReceived(String label, String message, String sender) {}

    default void onMuteChanged() {}

    default void onNetworkLost() {}

    default void onParticipantNameChanged(String name) {}

    default void onPause() {}

    default void onPermissionDenied() {}

    default void onQueuePositionChanged(int position) {}

    default void onQueueUpdated() {}

    default void onReconnected() {}

    default void onReconnecting() {}

    default void onRecordingStarted() {}

    default void onRecordingStopped() {}

    default void onRemoteHold() {}

    default void onRemoteJoined() {}

    default void onRemoteLeft() {}

    default void onRemoteResume() {}

    default void onRemoteVideoPaused() {}

    default void onRemoteVideoResumed() {}

    default void onRemoteVideoTrack(VideoTrack track) {}

    default void onResume() {}

    default void onScreenShareActiveChanged(boolean active) {}

    default void onScreenShareStarted() {}

    default void onScreenShareStopped() {}

    default void onSessionExpired() {}

    default void onStatusMessage(String message) {}

    default void onTrackStateChanged(MediaConfig config, boolean enabled) {}

    default void onTransferCompleted() {}

    default void onTypingChanged(boolean typing) {}

    default void onVideoAvailabilityChanged() {}

    default void onVideoStarted() {}

    /**
     * Overloads the no-argument onVideoStarted; overriding only one leaves calls to the other on
     * the empty default.
     */
    default void onVideoStarted(VideoTrack track) {}

    default void onVideoStopped() {}

    /**
     * Takes no arguments, so an override learns only that the notice came.
     */
    default void onWindowNotice() {}
}
