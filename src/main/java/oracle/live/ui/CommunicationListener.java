/*
 * Callback contract through which the call service reports to its UI side: call lifecycle, local,
 * remote and screen-share video tracks, signaling connection state, incoming requests and media
 * start and stop, annotations, mute and video toggles, and terminal outcomes such as expiry,
 * timeout or denied permission. getContext lets the service reach an Android context through
 * whichever listener it holds.
 */
package oracle.live.ui;

import android.content.Context;

import org.webrtc.VideoTrack;

import app.signaling.IncomingRequest;
import app.signaling.MediaState;
import app.signaling.SignalingConnection;
import app.signaling.StreamController;
import app.stream.AudioVideoStream;

public interface CommunicationListener {
    void onCallAccepted();
    void onCallBusy();
    void onCallHeld();
    void onCallResumed();
    void onCallRejected();
    void onCallStarted();
    void onMessage(String s);
    /**
     * Hands the listener the view callback and the current zoom-fit setting when a view attaches.
     */
    void onViewAttached(CallViewListener listener, ZoomFit zoomFit);
    void onVisibilityChanged(boolean show);
    void onLocalVideoTrackAdded(VideoTrack videoTrack);
    void onCallEvent(CallEvent event);
    void onZoomFitChanged(boolean remote, ZoomFit zoomFit);
    void onDrawPath(CommunicationService.DrawPath path);
    void onCallButtonsChanged(int i);
    void onNotification(String caller, String title, String content);
    void onRemoteKindChanged(AudioVideoStream.RemoteKind kind);
    /**
     * Both arguments share the ConnectionState type: the new state and the state given as its
     * reason.
     */
    void onConnectionStateChanged(SignalingConnection.ConnectionState state, SignalingConnection.ConnectionState reason);
    /**
     * Media start and stop events each carry the media state together with the request they belong
     * to, which may pair them with onRequestReceived and onRequestCancelled.
     */
    void onMediaStarted(MediaState mediaState, IncomingRequest request);
    void onRequestReceived(IncomingRequest request);
    void onScreenShareStateChanged(CommunicationService.ScreenShareState state);
    void onStreamControllerChanged(StreamController controller, boolean isActive);
    void onDurationChanged(long duration);
    void onServiceStateChanged(CommunicationService.CallStatus callStatus);
    void onCallActiveChanged(boolean isActive);
    void onCallEnded();
    void onMediaStopped(MediaState mediaState, IncomingRequest request);
    void onRequestCancelled(IncomingRequest request);
    void onScreenShareTrackAdded(VideoTrack videoTrack);
    void onRemoteVideoTrackAdded(VideoTrack videoTrack);
    void onConnecting();
    void onControlsVisibilityChanged(boolean show);
    void onRemoteVideoRemoved();
    /**
     * May return null when the implementer has no context to give.
     */
    Context getContext();
    void onReconnecting();
    void onReconnected();
    void onMuted();
    void onUnmuted();
    void onVideoStarted();
    void onVideoStopped();
    void onScreenShareStarted();
    void onScreenShareStopped();
    void onAnnotationsCleared();
    void reset();
    void onSessionExpired();
    void onTimedOut();
    void onPermissionDenied();
    void onDismissed();
}
