package app.live.call;

import app.signaling3.JsonUtils;

import org.json.JSONObject;

import recording.MediaDirective;

/**
 * Representation of a call's pause state.
 */
public class PauseState {
    /**
     * The constructor always replaces this value. A null argument makes toJson throw
     * NullPointerException.
     */
    private MediaDirective pauseResume = new MediaDirective();
    private boolean upgraded;
    private boolean paused;
    private String pausedBy;

    /**
     * Initialize a new instance.
     * @param upgraded true if user chose to upgrade mediaConfig.
     * @param paused true of this call was paused.
     * @param pausedBy name of the partipant that paused the call.
     * @param pauseResume media directive for this instance.
     */
    public PauseState(boolean upgraded, boolean paused, String pausedBy, MediaDirective pauseResume) {
        this.upgraded = upgraded;
        this.paused = paused;
        this.pausedBy = pausedBy;
        this.pauseResume = pauseResume;
    }
    /**
     * Upgraded, not paused, no pausedBy, with a fresh MediaDirective.
     */
    public static PauseState createDefault() {
        MediaDirective mediaDirective = new MediaDirective();
        PauseState pauseState = new PauseState(true, false, null, mediaDirective);
        return pauseState;
    }

    public MediaDirective getPauseResume() {
        return pauseResume;
    }

    public void setPauseResume(MediaDirective pauseResume) {
        this.pauseResume = pauseResume;
    }

    public void setPausedBy(String pausedBy) {
        this.pausedBy = pausedBy;
    }

    public void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }

    /**
     * Return this class as json object.
     * @return JSONObject.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "upgraded", upgraded);
        JsonUtils.putValue(json, "paused", paused);
        JsonUtils.putValue(json, "paused_by", pausedBy);
        JsonUtils.putValue(json, "pause_resume_audio", pauseResume.getPauseLabel());
        JsonUtils.putValue(json, "pause_resume_video", pauseResume.getHoldLabel());

        // The reason is written only when the directive has a mode.
        if (pauseResume.getMode() != null) {
            JsonUtils.putValue(json, "pause_resume_reason", pauseResume.getMode().name());
        }
        return json;
    }

    /**
     * Update this state from a media directive.
     * @param mediaDirective directive to apply.
     * @param pausedBy name of the participant that paused the call.
     */
    public void update(MediaDirective mediaDirective, String pausedBy) {
        // Paused needs both flags. For example, isPaused true with isHeld false gives paused false
        // and upgraded true.
        boolean paused = mediaDirective.isPaused() && mediaDirective.isHeld();
        pauseResume = mediaDirective;
        // upgraded and pauseResume change for every mode, paused and pausedBy only for
        // pause_resume.
        upgraded = !mediaDirective.isHeld();
        if (MediaDirective.MediaDirectionType.pause_resume == mediaDirective.getMode()) {
            this.paused = paused;
            // pausedBy is kept only while paused. A null name or resuming clears it.
            if (pausedBy != null && paused) {
                this.pausedBy = pausedBy;
            } else {
                this.pausedBy = null;
            }
        }
    }
}
