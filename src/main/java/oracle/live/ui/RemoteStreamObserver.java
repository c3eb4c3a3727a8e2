package oracle.live.ui;

import android.util.Log;

import java.util.Map;

import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import app.signaling.CallError;
import app.signaling.IncomingRequest;
import app.signaling.ManagedMediaCall;
import app.signaling.MediaCall;
import app.signaling.MediaState;
import app.callbacks.MediaListener;
import app.relay.PauseState;

/**
 * Routes remote stream events to the remote video controller and the state listener. Each event is
 * handled on the service's executor rather than the calling thread.
 */
class RemoteStreamObserver implements MediaListener {

    private static final String TAG = "oracle.live.ui.l0";

    static String getTag()
    {
        return TAG;
    }

    private final CommunicationService communicationService;
    private MediaStream remoteStream;

    RemoteStreamObserver(CommunicationService communicationService, ManagedMediaCall managedMediaCall) {
        this.communicationService = communicationService;
    }

    /**
     * Wires a stream stored while remote video was deferred. remoteStream must be non-null here,
     * and only the first video track is used.
     */
    protected void attachVideoTrack() {
        if (!this.remoteStream.videoTracks.isEmpty()) {
            final VideoTrack videoTrack = this.remoteStream.videoTracks.get(0);
            videoTrack.addSink(this.communicationService.getRemoteViewSizes());
            this.communicationService.getRemoteVideoController().setVideoTrack(videoTrack);
            final CommunicationListener stateListener = this.communicationService.getStateListener();
            if (stateListener != null) {
                stateListener.onRemoteVideoTrackAdded(videoTrack);
            }
        }
    }

    @Override
    public void onMediaError(CallError error) {
    }

    @Override
    public void onStreamClosed(MediaCall mediaCall, IncomingRequest incomingRequest) {
    }

    @Override
    public void onStreamEvent(MediaCall mediaCall, PauseState pauseState, IncomingRequest request) {
    }

    @Override
    public void onStreamOpened(MediaCall mediaCall, MediaState mediaState, IncomingRequest request) {
    }

    @Override
    public void onStreamAdded(final MediaCall.StreamEvent streamEvent, final MediaStream stream) {
        this.communicationService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                switch (streamEvent) {
                    default:
                        break;
                    case REMOTE_STREAM_REMOVED:
                        // While remote video is deferred, the stream is only stored or cleared,
                        // and attachVideoTrack wires it later.
                        if (RemoteStreamObserver.this.communicationService.isRemoteVideoDeferred()) {
                            RemoteStreamObserver.this.remoteStream = null;
                            break;
                        }
                        RemoteStreamObserver.this.communicationService.getRemoteVideoController().setVideoTrack((org.webrtc.VideoTrack)null);
                        // When isHeldCall is true the listener is not told, so a held call is not
                        // shown as lost video.
                        if (!RemoteStreamObserver.this.communicationService.isHeldCall(streamEvent)) {
                            final CommunicationListener stateListener = RemoteStreamObserver.this.communicationService.getStateListener();
                            if (stateListener != null) {
                                stateListener.onRemoteVideoRemoved();
                                break;
                            }
                            break;
                        }
                        break;
                    case REMOTE_STREAM_ADDED:
                        if (RemoteStreamObserver.this.communicationService.isRemoteVideoDeferred()) {
                            RemoteStreamObserver.this.remoteStream = stream;
                            break;
                        }
                        // A stream without video tracks attaches nothing and sends no
                        // notification.
                        if (!stream.videoTracks.isEmpty()) {
                            final org.webrtc.VideoTrack videoTrack = stream.videoTracks.get(0);
                            videoTrack.addSink(RemoteStreamObserver.this.communicationService.getRemoteViewSizes());
                            RemoteStreamObserver.this.communicationService.getRemoteVideoController().setVideoTrack(videoTrack);
                            final CommunicationListener stateListener2 = RemoteStreamObserver.this.communicationService.getStateListener();
                            if (stateListener2 != null) {
                                stateListener2.onRemoteVideoTrackAdded(videoTrack);
                                break;
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onStreamInfo(final MediaCall.CallState callState, final Map<String, ?> map) {
        this.communicationService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(RemoteStreamObserver.TAG, "Receive remote SSStream changed : " + callState);
                switch (callState) {
                    default:
                        break;
                    // All three end states stop remote video; the other states are only logged.
                    case FAILED:
                    case ERROR:
                    case ENDED:
                        RemoteStreamObserver.this.communicationService.getRemoteVideoController().stop();
                        if (!RemoteStreamObserver.this.communicationService.isHeldCall(callState)) {
                            final CommunicationListener stateListener = RemoteStreamObserver.this.communicationService.getStateListener();
                            if (stateListener != null) {
                                stateListener.onRemoteVideoRemoved();
                                break;
                            }
                            break;
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onStreamUpdated(MediaCall.RequestStatus requestStatus, MediaState mediaState, Map<String, ?> map) {
    }
}
