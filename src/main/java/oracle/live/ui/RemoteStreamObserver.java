/*
 * While the service defers remote video, an added stream is only stored, and attachVideoTrack
 * later does the attach work that a non-deferred add does at once. Attaching puts the stream's
 * first video track into the service's remote-stats sink and settings and passes it to the active
 * callback. A removed stream, or a call that fails, errors or ends, clears the settings and tells
 * the callback the screen share is hidden unless the call is held.
 */
package oracle.live.ui;

import android.util.Log;

import java.util.Map;

import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import app.live.call.Call2;
import listener.MapListener;

/**
 * Routes the remote screen-share stream's events to the participant holding it and to the active
 * call listener: its media as the Call2's CallMarker (Call2.setListener), its call states as the
 * Call2's state listener (Call2.setStateListener). Each event is handled on the service's
 * executor rather than the calling thread.
 */
class RemoteStreamObserver implements CallMarker, MapListener {

    private static final String TAG = RemoteStreamObserver.class.getName();

    static String getTag()
    {
        return TAG;
    }

    private final CommunicationService communicationService;
    /**
     * Set only by a deferred add and nulled by a deferred removal; non-deferred events never touch
     * it.
     */
    private MediaStream remoteStream;

    RemoteStreamObserver(CommunicationService communicationService, Call2 call) {
        this.communicationService = communicationService;
    }

    /**
     * Expects remoteStream to hold a stream from a deferred add, since it is read without a null
     * check. It repeats the non-deferred add steps, so the two paths must stay matched; a stream
     * without video tracks leaves everything unchanged.
     */
    protected void attachVideoTrack() {
        if (!this.remoteStream.videoTracks.isEmpty()) {
            final VideoTrack videoTrack = this.remoteStream.videoTracks.get(0);
            videoTrack.addSink(this.communicationService.getRemoteStats());
            this.communicationService.getSettings().setVideoTrack(videoTrack);
            final CallEventListener2 stateListener = this.communicationService.getActiveCallback();
            if (stateListener != null) {
                stateListener.onRemoteScreenTrack(videoTrack);
            }
        }
    }

    @Override
    public void onStreamAdded(final Call2.StreamEvent streamEvent, final MediaStream stream) {
        // Work is queued on the service's executor, so the deferral and held checks read service
        // state at run time, not at the time of the event.
        this.communicationService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                switch (streamEvent) {
                    // Stream events other than remote add and remove are ignored.
                    default:
                        break;
                    case REMOTE_STREAM_REMOVED:
                        // A deferred removal only drops the stored stream; settings and listener
                        // are left alone.
                        if (RemoteStreamObserver.this.communicationService.isRemoteVideoDeferred()) {
                            RemoteStreamObserver.this.remoteStream = null;
                            break;
                        }
                        // The track is cleared from settings even for a held call; only the
                        // listener notification depends on the held state.
                        RemoteStreamObserver.this.communicationService.getSettings().setVideoTrack((org.webrtc.VideoTrack)null);
                        // When isHeld is true the listener is not told, so a held call is not
                        // shown as lost video.
                        if (!RemoteStreamObserver.this.communicationService.isHeld()) {
                            final CallEventListener2 stateListener = RemoteStreamObserver.this.communicationService.getActiveCallback();
                            if (stateListener != null) {
                                stateListener.onScreenShareHidden();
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
                        // Only the first video track is used; an audio-only stream changes nothing
                        // and notifies no one.
                        if (!stream.videoTracks.isEmpty()) {
                            final org.webrtc.VideoTrack videoTrack = stream.videoTracks.get(0);
                            videoTrack.addSink(RemoteStreamObserver.this.communicationService.getRemoteStats());
                            RemoteStreamObserver.this.communicationService.getSettings().setVideoTrack(videoTrack);
                            final CallEventListener2 stateListener2 = RemoteStreamObserver.this.communicationService.getActiveCallback();
                            if (stateListener2 != null) {
                                stateListener2.onRemoteScreenTrack(videoTrack);
                                break;
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onMapEvent(final Call2.CallState2 callState, final Map<String, ?> map) {
        // The map argument is not read; only the call state decides the action.
        this.communicationService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(RemoteStreamObserver.TAG, "Receive remote SSStream changed : " + callState);
                switch (callState) {
                    default:
                        break;
                    // These three terminal states clear the settings entirely, not just the video
                    // track; every other state is ignored.
                    case FAILED:
                    case ERROR:
                    case ENDED:
                        RemoteStreamObserver.this.communicationService.getSettings().clear();
                        // Same held-call rule as stream removal: settings are cleared but the
                        // listener is not told.
                        if (!RemoteStreamObserver.this.communicationService.isHeld()) {
                            final CallEventListener2 stateListener = RemoteStreamObserver.this.communicationService.getActiveCallback();
                            if (stateListener != null) {
                                stateListener.onScreenShareHidden();
                                break;
                            }
                            break;
                        }
                        break;
                }
            }
        });
    }
}
