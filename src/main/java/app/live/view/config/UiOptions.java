package app.live.view.config;

import oracle.live.ui.CallMode;

/**
 * Options of the call screens that the host may set; each keeps its value until the host changes
 * it. The other line keeps the same options in CommunicationFragment.callOptions and uiOptions.
 */
public final class UiOptions {
    /**
     * The media the call is made with. Audio-only and audio-video calls are told when the audio
     * moves between speaker, earpiece and headset; video-only and audio-video calls start on the
     * speaker, the others on the earpiece.
     */
    public static CallMode callMode = CallMode.AUDIO_ONLY;

    /**
     * While set, the control bar is neither shown nor hidden until the call is established.
     */
    public static boolean waitForCall;

    /**
     * Hide every control of the bar, the end call button, or the hold button.
     */
    public static boolean hideAll, hideEndCall, hideActions;

    /**
     * The status strip shows no queue position while connecting (compactMode), or shows it without
     * its panel (simpleMode).
     */
    public static boolean compactMode, simpleMode;

    /**
     * While set, the back key releases the video source only while the call is connecting.
     */
    public static boolean releaseOnlyWhileConnecting;
}
