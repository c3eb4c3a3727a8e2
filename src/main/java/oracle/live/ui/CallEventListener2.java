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

    default void onConnectionChanged(SessionClient.ConnectionState state, SessionClient.ConnectionState previousState) {}

    default void onDurationChanged(long duration) {}

    default void onHideControls() {}

    default void onHoldReset() {}

    default void onIceStateChanged(CallMessenger messenger) {}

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

    default void onVideoAdded(MediaConfig config, CallMessenger messenger) {}

    default void onVideoEnabled() {}

    default void onVideoRemoved(MediaConfig config, CallMessenger messenger) {}

    default void freezeCustomerStream() {}

    default void unfreezeCustomerStream() {}

    default void setAnnotating(boolean annotating, AnnotateType type) {}

    default void setNetworkDisconnected(WindowManager2 participant, boolean disconnected) {}

    default void showLocalVideo(VideoTrack track) {}

    default void startAuthPolling(String code, String type, String signature) {}

    default void startScreenShare(String participantId) {}
}
