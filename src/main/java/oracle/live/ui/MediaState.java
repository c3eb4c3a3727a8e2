/*
 * Mutable call media state: a current and a pending MediaType plus boolean flags. The query
 * methods combine flags and modes with OR, so each returns true as soon as any listed flag or mode
 * matches.
 */
package oracle.live.ui;

/**
 * Local and remote media flags and modes of the current call.
 */
public class MediaState {
    /**
     * Current call mode.
     */
    public MediaType currentMode = MediaType.AUDIO_ONLY;
    /**
     * Starts equal to currentMode; only the query methods read it.
     */
    public MediaType pendingMode = MediaType.AUDIO_ONLY;
    /**
     * All boolean flags start false.
     */
    public boolean audioLocal, audioRemote, videoLocal, videoRemote, muted, held, previewing;
    public boolean sharingVideo, screenSharing, connecting;
    public boolean requestedAudio, requestedVideo, requestedScreen;
    public boolean pendingAudio, pendingVideo, pendingScreen, pendingHold;

    /**
     * Updates the local audio flag and, in audio-video mode, the local video flag.
     * @param enable new value of the flags
     */
    public void setAudioEnabled(boolean enable) {
        // In SCREEN_SHARE, VIDEO_ONLY or NONE mode neither flag changes.
        if (MediaType.AUDIO_ONLY == currentMode || MediaType.AUDIO_VIDEO == currentMode) {
            if (audioLocal != enable) {
                audioLocal = enable;
            }
        }
        if (MediaType.AUDIO_VIDEO == currentMode) {
            if (videoLocal != enable) {
                videoLocal = enable;
            }
        }
    }

    public boolean isSendingMedia() {
        // True when muted or when the pending mode is AUDIO_VIDEO or VIDEO_ONLY; e.g. unmuted with
        // pending AUDIO_ONLY gives false.
        if (!this.muted && MediaType.AUDIO_VIDEO != pendingMode
            && MediaType.VIDEO_ONLY != pendingMode) {
            return false;
        }
        return true;
    }

    boolean canSendAudio() {
        // With the default modes, both AUDIO_ONLY, this returns true even when every flag is
        // false.
        boolean sending = audioLocal || videoRemote || previewing || MediaType.AUDIO_VIDEO == pendingMode || MediaType.AUDIO_ONLY == pendingMode;
        return   sending || MediaType.AUDIO_VIDEO == currentMode || MediaType.AUDIO_ONLY == currentMode;    }

    public boolean isScreenSharing() {
        // True if any one of the two flags is set or the current mode is SCREEN_SHARE.
        return audioRemote || screenSharing || MediaType.SCREEN_SHARE == currentMode;
    }

    public boolean canSendVideo() {
        return videoLocal || sharingVideo || MediaType.AUDIO_VIDEO == currentMode || MediaType.VIDEO_ONLY == currentMode;
    }

    boolean isScreenShareActive() {
        // Also counts held and a pending SCREEN_SHARE mode.
        boolean sharing = audioRemote || held || screenSharing ||
            pendingMode == MediaType.SCREEN_SHARE || MediaType.SCREEN_SHARE == currentMode;
        return sharing;
    }

    boolean canReceiveVideo() {
        // With the default AUDIO_ONLY modes this depends only on the three flags.
        boolean receiving = videoLocal || muted || sharingVideo ||
                MediaType.AUDIO_VIDEO == pendingMode || MediaType.VIDEO_ONLY == pendingMode ||
                MediaType.AUDIO_VIDEO == currentMode || MediaType.VIDEO_ONLY == currentMode;
        return receiving;
    }

}
