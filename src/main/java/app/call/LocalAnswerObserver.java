package app.call;

import android.util.Log;

import app.telemetry.ErrorType;

/**
 * Receives callbacks when the local answer has been set.
 */
class LocalAnswerObserver extends PeerSession.SdpObserverAdapter {
    final AnswerObserver answerObserver;

    LocalAnswerObserver(final AnswerObserver answerObserver) {
        // The enclosing PeerSession for the inner adapter comes from the answer observer.
        answerObserver.peerSession.super();
        this.answerObserver = answerObserver;
    }

    @Override
    public void onSetFailure(String s) {
        super.onSetFailure(s);
        // A failure here concerns the local answer, hence the local SDP error.
        answerObserver.peerSession.host.signalingError(ErrorType.SET_LOCAL_SDP_ERROR, s);
    }

    /**
     * Local SDP has been set; now send it to the remote client.
     */
    @Override
    public void onSetSuccess() {
        Log.v(PeerSession.TAG, "answer SdpObserver: onSetSuccess setLocalDescription");
        // Send the local description now if ICE gathering is complete or candidates are trickled.
        //
        // Otherwise, it is sent once ICE gathering is complete.
        if (answerObserver.peerSession.iceGatheringComplete ||
                answerObserver.peerSession.trickleEnabled) {
            answerObserver.peerSession.sendLocalDescription();
        }
    }
}
