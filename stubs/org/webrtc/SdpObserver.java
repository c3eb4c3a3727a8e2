// Stand-in for the WebRTC library's interface org.webrtc.SdpObserver, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
