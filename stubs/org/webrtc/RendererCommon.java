// Stand-in for the WebRTC library's class org.webrtc.RendererCommon, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_BALANCED }

    private RendererCommon() {
    }
}
