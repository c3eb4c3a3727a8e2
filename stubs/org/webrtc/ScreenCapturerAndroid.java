// Stand-in for the WebRTC library's class org.webrtc.ScreenCapturerAndroid, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

// Stopping capture ends the projection, which calls the callback's onStop().
public class ScreenCapturerAndroid extends TimedCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    @Override
    void stopped() {
        if (mediaProjectionCallback != null) {
            mediaProjectionCallback.onStop();
        }
    }
}
