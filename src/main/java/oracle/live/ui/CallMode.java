/*
 * Lists the call modes: none, audio, video, both, and screen sharing.
 */
package oracle.live.ui;

public enum CallMode {
    NONE,
    AUDIO_ONLY,
    VIDEO_ONLY,
    AUDIO_VIDEO,
    SCREEN_SHARE
}
