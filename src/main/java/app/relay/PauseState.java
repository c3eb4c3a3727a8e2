package app.relay;

import java.util.Map;

import app.signaling.MediaState;

/**
 * The type PauseState.
 */
public class PauseState {

    /**
     * The enum PauseReason.
     */
    public enum PauseReason {
        pause_resume,
        upgrade_downgrade
    }

    private boolean audioPaused;
    private boolean videoPaused;

    /**
     * Defaults to pause_resume for every constructor that does not pass a reason.
     */
    private PauseReason pauseReason = PauseReason.pause_resume;
    /**
     * Free-text note kept apart from pauseReason. fromMap never sets it.
     */
    private String reason = null;

    /**
     * Instantiates a new PauseState.
     */
    public PauseState() {
        this(false, false);
    }

    /**
     * Instantiates a new Pause state.
     *
     * @param audioPaused the audio paused
     * @param videoPaused the video paused
     */
    public PauseState(boolean audioPaused, boolean videoPaused) {
        this(audioPaused, videoPaused, PauseReason.pause_resume);
    }

    /**
     * Instantiates a new Pause state.
     *
     * @param audioPaused the audio paused
     * @param videoPaused the video paused
     * @param pauseReason the pause reason
     */
    public PauseState(boolean audioPaused, boolean videoPaused, PauseReason pauseReason) {
        this.audioPaused = audioPaused;
        this.videoPaused = videoPaused;
        this.pauseReason = pauseReason;
    }

    /**
     * Gets pause state.
     *
     * @param pauseStateData the pause state data
     * @return the pause state
     */
    public static PauseState fromMap(Map pauseStateData) {
        PauseState pauseState = new PauseState();
        pauseState.audioPaused = "pause".equals((String) pauseStateData.get("audio"));
        pauseState.videoPaused = "pause".equals((String) pauseStateData.get("video"));

        String reason = (String) pauseStateData.get("reason");
        if (reason != null) {
            pauseState.pauseReason = PauseReason.valueOf(reason);
        }
        return pauseState;
    }

    /**
     * Gets pause state.
     *
     * @param mediaState the media state
     * @return the pause state
     */
    public static PauseState fromMediaState(final MediaState mediaState) {
        PauseState pauseState = new PauseState();
        pauseState.audioPaused = !mediaState.isAudioEnabled();
        // Video uses isVideoAllowed, while audio above uses isAudioEnabled.
        pauseState.videoPaused = !mediaState.isVideoAllowed();
        return pauseState;
    }

    /**
     * Gets audio state.
     *
     * @return the audio state
     */
    public String getAudioState() {
        // Produces the same "pause" and "resume" text that fromMap reads back.
        return audioPaused ? "pause" : "resume";
    }

    /**
     * Sets reason.
     *
     * @param r the reason
     */
    public void setReason(String r) {
        reason = r;
    }

    /**
     * Sets video paused.
     *
     * @param videoPaused the video paused
     */
    public void setVideoPaused(boolean videoPaused) {
        this.videoPaused = videoPaused;
    }

    /**
     * Gets reason.
     *
     * @return the reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * Gets pause reason.
     *
     * @return the pause reason
     */
    public PauseReason getPauseReason() {
        return pauseReason;
    }

    /**
     * Gets video state.
     *
     * @return the video state
     */
    public String getVideoState() {
        return videoPaused ? "pause" : "resume";
    }

    /**
     * Is audio paused.
     *
     * @return the boolean
     */
    public boolean isAudioPaused() {
        return audioPaused;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equalPauseState = false;
        if (obj instanceof PauseState) {
            PauseState peer = (PauseState) obj;
            // Compares only the audio and video flags. Two states with different pauseReason or
            // reason values are equal.
            equalPauseState = peer.isAudioPaused() == isAudioPaused() && peer.isVideoPaused() == isVideoPaused();
        }
        return equalPauseState;
    }

    @Override
    public int hashCode() {
        return (isAudioPaused() ? 31 : 0) + (isVideoPaused() ? 1 : 0);
    }

    /**
     * Is video paused.
     *
     * @return the boolean
     */
    public boolean isVideoPaused() {
        return videoPaused;
    }

}
