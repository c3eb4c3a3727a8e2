// Stand-in for the WebRTC library's class org.webrtc.CameraEnumerationAndroid, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final int width;
        public final int height;

        CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private CameraEnumerationAndroid() {
    }
}
