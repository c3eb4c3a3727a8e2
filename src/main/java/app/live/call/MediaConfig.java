package app.live.call;

import app.live.view.LiveFragment;

import app.call.CallConfig;
import app.call.MediaDirection;
import app.signaling3.JsonUtils;

import org.json.JSONObject;

/**
 * Audio and video directions of a call, mirrored into a CallConfig that also carries the max video
 * bitrate.
 */
public class MediaConfig {
    /** Possible direction values. */
    public enum Direction {
        inactive, sendrecv, sendonly, recvonly
    }

    private Direction audioDirection = Direction.inactive;
    private Direction videoDirection = Direction.inactive;
    private CallConfig callConfig;

    /**
     * The default bitrate is LiveFragment.uiEvents.count as read at construction. Later changes to
     * count do not affect this instance.
     */
    public MediaConfig() {
        this(Direction.inactive, Direction.inactive, LiveFragment.uiEvents.count);
    }

    /**
     * Initialize the mediaConfig.
     * @param audioDirection audio direction.
     * @param videoDirection video direction.
     */
    public MediaConfig(Direction audioDirection, Direction videoDirection) {
        this(audioDirection, videoDirection, LiveFragment.uiEvents.count);
    }

    /**
     * Initialize the mediaConfig.
     * @param audioDirection audio direction.
     * @param videoDirection video direction.
     * @param maxVideoBitrate max video bitrate.
     */
    public MediaConfig(Direction audioDirection, Direction videoDirection, int maxVideoBitrate) {
        this.audioDirection = audioDirection;
        this.videoDirection = videoDirection;
        // Passes each constant's name, e.g. "sendrecv", so renaming a Direction constant changes
        // the lookup string.
        this.callConfig = new CallConfig(MediaDirection.getMediaDirection(audioDirection.name()),
                MediaDirection.getMediaDirection(videoDirection.name()), maxVideoBitrate);
    }

    public Direction getAudioDirection() {
        return audioDirection;
    }

    public int getMaxVideoBitrate() {
        return callConfig.getMaxVideoBitrate();
    }

    public Direction getVideoDirection() {
        return videoDirection;
    }

    public void setAudioDirection(Direction audioDirection) {
        this.audioDirection = audioDirection;

        // CallConfig is rebuilt rather than changed. The video direction and bitrate carry over
        // from the previous one.
        callConfig = new CallConfig(MediaDirection.getMediaDirection(audioDirection.name()),
                callConfig.getVideoDirection(), callConfig.getMaxVideoBitrate());
    }

    public void setVideoDirection(Direction videoDirection) {
        this.videoDirection = videoDirection;
        // Rebuilt the same way, keeping the audio direction and bitrate.
        callConfig = new CallConfig(callConfig.getAudioDirection(),
                MediaDirection.getMediaDirection(videoDirection.name()), callConfig.getMaxVideoBitrate());
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        // Only exact MediaConfig instances can compare equal; a subclass instance never does.
        if (obj != null && obj.getClass() == MediaConfig.class) {
            MediaConfig otherConfig = (MediaConfig)obj;
            // Two configs with equal directions but different bitrates are equal.
            equals = otherConfig.audioDirection == audioDirection &&
                    otherConfig.videoDirection == videoDirection; // ignore maxvideobitrate
        }

        return equals;
    }

    /**
     * Retrieves if this media configuration is receiving video.
     * @return true if video is received.
     */
    public boolean isReceivingVideo() {
        // Reads callConfig, which the direction setters keep in step with the fields.
        return callConfig.receivesVideo();
    }

    /**
     * Retrieves if this media configuration is sending audio.
     * @return true if audio is sent.
     */
    public boolean isSendingAudio() {
        return callConfig.sendsAudio();
    }

    /**
     * Retrieves if this media configuration is sending video.
     * @return true if video is sent.
     */
    public boolean isSendingVideo() {
        return callConfig.sendsVideo();
    }

    /**
     * Retrieves media configuration object needed for this instance.
     * @return CallConfig object.
     */
    public CallConfig getCallConfig() {
        return callConfig;
    }

    /**
     * Retrieves this instance as json object.
     * @return represented as json object.
     */
    public JSONObject toJson() {
        // Bitrate is left out, e.g. {"audio":"sendrecv","video":"inactive"}.
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "audio", audioDirection.name());
        JsonUtils.putValue(json, "video", videoDirection.name());
        return json;
    }

    @Override
    public String toString() {
        // e.g. {audio:sendrecv, video:inactive}.
        return String.format("{audio:%s, video:%s}", audioDirection, videoDirection);
    }
}
