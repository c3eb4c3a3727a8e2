// Stand-in for the WebRTC library's class org.webrtc.EglRenderer, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private EglRenderer() {
    }
}
