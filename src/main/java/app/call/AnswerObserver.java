/*
 * Continues the answering side of negotiation after PeerSession.createAnswer hands this observer
 * to setRemoteDescription: onSetSuccess then asks the connection for an answer, passing this same
 * observer, and onCreateSuccess rewrites that answer through SdpUtil.mungeSdp and sets it as the
 * local description with a LocalAnswerObserver. Because the local set uses that other observer,
 * onSetSuccess here only follows the remote offer being set.
 */
package app.call;

import android.util.Log;

import app.telemetry.ErrorType;

import org.webrtc.SessionDescription;

/**
 * Receives callbacks when the remote offer has been set, and creates
 * the local answer.
 */
class AnswerObserver extends PeerSession.SdpObserverAdapter {
    final PeerSession peerSession;
    final CallConfig config;

    AnswerObserver(PeerSession peerSession, CallConfig config) {
        // SdpObserverAdapter is an inner class of PeerSession, so its constructor needs this
        // enclosing instance; the base failure handlers use its host to mark the call FAILED.
        peerSession.super();
        this.peerSession = peerSession;
        this.config = config;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        Log.v(PeerSession.TAG, "answer SdpObserver: onCreateSuccess createAnswer");

        final String sdp = SdpUtil.mungeSdp(sessionDescription.description, config, peerSession.host.getMode(), false);
        final SessionDescription correctedSessionDescription = new SessionDescription(
                sessionDescription.type, sdp);
        Log.d(PeerSession.TAG, "PeerConnection: setLocalDescription() " + correctedSessionDescription.description);
        peerSession.getPeerConnection().setLocalDescription(
                new LocalAnswerObserver(this), correctedSessionDescription);
        Log.d(PeerSession.TAG, "PeerConnection: setLocalDescription(...) done!");
    }

    @Override
    public void onSetFailure(String s) {
        super.onSetFailure(s);
        peerSession.host.signalingError(ErrorType.SET_REMOTE_SDP_ERROR, s);
    }

    /**
     * Creates the answer when the remote description has been set.
     */
    @Override
    public void onSetSuccess() {
        Log.v(PeerSession.TAG, "answer SdpObserver: onSetSuccess setRemoteDescription");

        Log.d(PeerSession.TAG, "PeerConnection: createAnswer(...)");
        peerSession.getPeerConnection().createAnswer(this, SdpUtil.createMediaConstraints(config));
        Log.d(PeerSession.TAG, "PeerConnection: createAnswer(...) done!");
    }
}
