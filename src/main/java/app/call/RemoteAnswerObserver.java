package app.call;

import android.util.Log;

import app.telemetry.ErrorType;

/**
 * Receives remote answer callbacks once it has been set.
 */
class RemoteAnswerObserver extends PeerSession.SdpObserverAdapter {
    final PeerSession peerSession;

    RemoteAnswerObserver(final PeerSession peerSession) {
        peerSession.super();
        this.peerSession = peerSession;
    }

    @Override
    public void onSetFailure(String s) {
        super.onSetFailure(s);
        peerSession.host.signalingError(ErrorType.SET_REMOTE_SDP_ERROR, s);
    }

    /**
     * The state is already ANSWER_RECEIVED before this set starts, so success needs no transition.
     */
    @Override
    public void onSetSuccess() {
        // Fired when the final answer has been set.
        Log.d(PeerSession.TAG, "SDP answer successfully set");
    }
}
