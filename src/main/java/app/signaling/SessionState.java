/*
 * Tracks session-level flags for a conversation: whether video is upgraded, whether the session is
 * paused and by whom, and a per-medium PauseState. fromJson and toJson convert it using the keys
 * upgraded, paused, paused_by, pause_resume_audio, pause_resume_video and pause_resume_reason.
 * updatePause derives the flags from a new PauseState.
 */
package app.signaling;

import org.json.JSONObject;

import app.relay.PauseState;
import app.signaling3.JsonUtils;

public class SessionState {
    private boolean upgraded;
    private boolean paused;
    private String pausedBy;
    private PauseState pauseState = new PauseState();

    public SessionState(boolean upgraded, boolean paused, String pausedBy, PauseState holdState) {
        this.upgraded = upgraded;
        this.paused = paused;
        this.pausedBy = pausedBy;
        this.pauseState = holdState;
    }

    /**
     * Null or empty JSON gives null. A medium counts as paused only when its key reads exactly
     * pause. The reason defaults to pause_resume, and an unknown reason name makes valueOf throw.
     */
    public static SessionState fromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() < 1) {
            return null;
        }
        boolean upgraded = JsonUtils.getBoolean(jsonObject, "upgraded");
        boolean paused = JsonUtils.getBoolean(jsonObject, "paused");
        String pausedBy = JsonUtils.getString(jsonObject,"paused_by");

        boolean audioPaused = "pause".equals(JsonUtils.getString(jsonObject, "pause_resume_audio"));
        boolean videoPaused = "pause".equals(JsonUtils.getString(jsonObject, "pause_resume_video"));
        PauseState.PauseReason pauseReason = PauseState.PauseReason.pause_resume;
        String value = JsonUtils.getString(jsonObject, "pause_resume_reason");
        if (value != null && !value.isEmpty()) {
            pauseReason = PauseState.PauseReason.valueOf(value);
        }
        PauseState pauseState = new PauseState(audioPaused, videoPaused, pauseReason);

        SessionState sessionState = new SessionState(upgraded, paused, pausedBy, pauseState);
        return sessionState;
    }

    public static SessionState createDefault() {
        PauseState pauseState = new PauseState();
        return new SessionState(true, false, null, pauseState);
    }

    public PauseState getPauseState() {
        return pauseState;
    }

    public void setPausedBy(String pausedBy) {
        this.pausedBy = pausedBy;
    }

    public void setPauseStateValue(PauseState pauseState) {
        this.pauseState = pauseState;
    }

    /**
     * pauseState is always replaced and upgraded follows the video pause, but paused and pausedBy
     * change only for the pause_resume reason. Example: with both media paused and a pauser given,
     * paused becomes true and pausedBy is kept. With only audio paused, paused is false and
     * pausedBy is cleared.
     */
    public void updatePause(PauseState pauseState, String pausedBy) {
        boolean paused = pauseState.isAudioPaused() && pauseState.isVideoPaused();
        this.pauseState = pauseState;
        this.upgraded = ! pauseState.isVideoPaused();

        if (PauseState.PauseReason.pause_resume == pauseState.getPauseReason()) {
            this.paused = paused;
            if (pausedBy == null || !paused) {
                this.pausedBy = null;
            } else {
                this.pausedBy = pausedBy;
            }

        }
    }

    public void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }

    public JSONObject toJson() {
        JSONObject jsonState = new JSONObject();
        JsonUtils.putValue(jsonState, "upgraded", upgraded);
        JsonUtils.putValue(jsonState, "paused", paused);
        JsonUtils.putValue(jsonState, "paused_by", pausedBy);
        JsonUtils.putValue(jsonState, "pause_resume_audio", pauseState.getAudioState());
        JsonUtils.putValue(jsonState, "pause_resume_video", pauseState.getVideoState());

        // The reason key is written only when present; fromJson falls back to pause_resume when it
        // is absent.
        if (pauseState.getPauseReason() != null) {
            JsonUtils.putValue(jsonState, "pause_resume_reason", pauseState.getPauseReason().name());
        }

        return jsonState;
    }

}
