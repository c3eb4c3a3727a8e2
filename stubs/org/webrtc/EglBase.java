// Stand-in for the WebRTC library's class org.webrtc.EglBase, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

public class EglBase {
    public static final class Context {
        private Context() {
        }
    }

    private final Context context = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
