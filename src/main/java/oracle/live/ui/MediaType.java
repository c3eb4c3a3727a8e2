package oracle.live.ui;

/**
 * Media modes of a call.
 */
public enum MediaType {
    /**
     * MediaState starts both of its modes at AUDIO_ONLY, not NONE.
     */
    NONE,
    AUDIO_ONLY,
    VIDEO_ONLY,
    AUDIO_VIDEO,
    SCREEN_SHARE
}
