/*
 * Describes a media direction state as two flags: paused for audio and held for video. Each flag
 * maps to the label "pause" or "resume". Instances are built directly or from a MediaConfig
 * through fromState, which sets a flag when that medium is not being sent. equals and hashCode
 * compare only the two flags, ignoring mode and label.
 */
package recording;

import app.live.call.MediaConfig;

/**
 * Defines what should be passed to the recording service to pause or resume video or audio.
 */
public class MediaDirective {

    private static final String MODE_PAUSE      = "pause";
    private static final String MODE_RESUME     = "resume";

    public enum MediaDirectionType {
        pause_resume
        , upgrade_downgrade
    }

    // whether we are pausing media or resuming it.
    private boolean paused;

    private boolean held;

    /**
     * Each constructor chain ends in the three-argument constructor, which overwrites this default
     * with the mode passed in.
     */
    private MediaDirectionType mode = MediaDirectionType.pause_resume;

    private String label = null;

    public MediaDirective() {
        this(false, false);
    }

    public MediaDirective(boolean pauseAudio, boolean holdVideo) {
        this(pauseAudio, holdVideo, MediaDirectionType.pause_resume);
    }

    public MediaDirective(boolean pauseAudio, boolean holdVideo, MediaDirectionType mediaDirectionType) {
        this.paused = pauseAudio;
        this.held = holdVideo;
        this.mode = mediaDirectionType;
    }

    /**
     * Builds on the no-argument constructor, so mode is always pause_resume. Example: a config
     * that sends audio but not video gives paused=false and held=true, so getPauseLabel returns
     * "resume" and getHoldLabel returns "pause".
     */
    public static MediaDirective fromState(MediaConfig mediaData) {
        MediaDirective md = new MediaDirective();
        md.paused = !mediaData.isSendingAudio();
        md.held = !mediaData.isSendingVideo();

        return md;
    }

    public String getPauseLabel() {
        return this.paused ? MODE_PAUSE : MODE_RESUME;
    }

    public String getLabel() {
        return this.label;
    }

    public MediaDirectionType getMode() {
        return this.mode;
    }

    /**
     * Video uses the same "pause"/"resume" words as audio; a held video reports "pause".
     */
    public String getHoldLabel() {
        return this.held ? MODE_PAUSE : MODE_RESUME;
    }

    @Override
    public boolean equals(Object compareObject) {
        boolean result = false;
        if (compareObject instanceof MediaDirective) {
            MediaDirective comparisonObject = (MediaDirective)compareObject;
            if (comparisonObject.isPaused() == this.isPaused() &&
                    comparisonObject.isHeld() == this.isHeld()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The four flag combinations hash to 0, 1, 31 and 32, all distinct and consistent with
        // equals, which also ignores mode and label.
        return (this.isPaused() ? 31 : 0) + (this.isHeld() ? 1 : 0);
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isHeld() {
        return held;
    }

    /**
     * Changing held changes equals and hashCode, so an instance stored in a hash-based collection
     * must not be changed while it is there.
     */
    public void setHeld(boolean held) {
        this.held = held;
    }
}
