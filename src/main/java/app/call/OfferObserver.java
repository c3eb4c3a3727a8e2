/*
 * Continues the offering side after PeerSession.createOffer passes this observer to createOffer:
 * the created SDP is rewritten through SdpUtil.mungeSdp, with true as the last flag where the
 * answer path passes false, and set as the local description with this same observer. The
 * resulting onSetSuccess sends it only if ICE gathering has finished or candidates are trickled;
 * otherwise PeerSession's gathering callback sends it later. A failed local set marks the call
 * FAILED and reports SET_LOCAL_SDP_ERROR.
 */
package app.call;

import android.util.Log;

import app.telemetry.ErrorType;

import org.webrtc.SessionDescription;

/**
 * Receives callbacks when an offer has been generated.
 */
class OfferObserver extends PeerSession.SdpObserverAdapter {
    final PeerSession peerSession;
    final CallConfig config;

    OfferObserver(PeerSession peerSession, final CallConfig config) {
        peerSession.super();
        this.peerSession = peerSession;
        this.config = config;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        Log.v(PeerSession.TAG, "offer SdpObserver: onCreateSuccess: " + sessionDescription.description);
        final String sdp = SdpUtil.mungeSdp(sessionDescription.description, config, peerSession.host.getMode(), true);
        final SessionDescription correctedSessionDescription = new SessionDescription(
                sessionDescription.type, sdp);
        Log.d(PeerSession.TAG, "PeerConnection: setLocalDescription() " + correctedSessionDescription.description);
        // Reusing this observer is what routes the local set's result to onSetSuccess below.
        peerSession.getPeerConnection().setLocalDescription(this, correctedSessionDescription);
        Log.d(PeerSession.TAG, "PeerConnection: setLocalDescription(...) done!");
    }

    @Override
    public void onSetFailure(String s) {
        super.onSetFailure(s);
        peerSession.host.signalingError(ErrorType.SET_LOCAL_SDP_ERROR, s);
    }

    @Override
    public void onSetSuccess() {
        Log.d(PeerSession.TAG, "offer SdpObserver: onSetSuccess - sending? " + (peerSession.iceGatheringComplete || peerSession.trickleEnabled));
        // Send the local description now if ICE gathering is complete or candidates are trickled.
        //
        // Otherwise, it is sent once ICE gathering is complete.
        if (peerSession.iceGatheringComplete || peerSession.trickleEnabled) {
            peerSession.sendLocalDescription();
        }
    }
}
