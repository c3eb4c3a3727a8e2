/*
 * Holds a call's audio and video directions twice: as enum fields and as a mirrored MediaConfig
 * that also carries the flags value, read through getMaxVideoBitrate. Factories build it from a
 * MediaConfig, a map or JSON. The setters rebuild the MediaConfig so both forms stay in step. The
 * enabled and allowed queries read the MediaConfig, while equals, isInactive, getHoldState and
 * toJson read the enum fields.
 */
package app.signaling;

import java.util.Map;

import app.call.MediaDirection;
import app.call.MediaConfig;
import app.signaling3.JsonUtils;
import app.relay.PauseState;

import oracle.live.api.CommunicationFragment;

import org.json.JSONObject;

public class MediaState {

    public enum Direction {
        inactive, sendrecv, sendonly, recvonly
    }

    private Direction audio = Direction.inactive;
    private Direction video = Direction.inactive;
    /**
     * Every constructor and setter replaces this so it matches audio and video; its bitrate value
     * is what getFlags returns.
     */
    private MediaConfig directions;

    public MediaState() {
        this(Direction.inactive, Direction.inactive, CommunicationFragment.MediaDefaults.maxVideoBitrate);
    }

    public MediaState(Direction audio, Direction video) {
        this(audio, video, CommunicationFragment.MediaDefaults.maxVideoBitrate);
    }

    /**
     * Directions are converted by enum name into MediaDirection; fromNative reverses this with
     * Direction.valueOf on the MediaDirection value string.
     */
    public MediaState(Direction audio, Direction video, int flags) {
        this.audio = audio;
        this.video = video;
        directions = new MediaConfig(MediaDirection.getMediaDirection(audio.name()),
                MediaDirection.getMediaDirection(video.name()), flags);
    }

    public static MediaState fromNative(MediaConfig state) {
        return new MediaState(Direction.valueOf(state.getAudioDirection().getValue())
                , Direction.valueOf(state.getVideoDirection().getValue())
                , state.getMaxVideoBitrate());
    }

    /**
     * A null or empty map yields the all-inactive default. A non-empty map needs valid names under
     * both keys: a missing key makes valueOf throw NullPointerException, and an unknown name
     * throws IllegalArgumentException.
     */
    public static MediaState fromMap(Map map) {
        if (map != null && !map.isEmpty()) {
            Direction audio = Direction.valueOf((String) map.get("audio"));
            Direction video = Direction.valueOf((String) map.get("video"));
            return new MediaState(audio, video);
        }
        return new MediaState();
    }

    /**
     * Unlike fromMap, null or empty JSON gives null. A key whose value reads as null or empty
     * leaves that direction inactive, so a JSON object holding only audio sendonly gives audio
     * sendonly and video inactive.
     */
    public static MediaState fromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() < 1) {
            return null;
        }
        Direction audio = Direction.inactive;
        String value1 = JsonUtils.getString(jsonObject, "audio");
        if (value1 != null && !value1.isEmpty())
            audio = Direction.valueOf(value1);

        Direction video = Direction.inactive;
        value1 = JsonUtils.getString(jsonObject, "video");
        if (value1 != null && !value1.isEmpty())
            video = Direction.valueOf(value1);

        return new MediaState(audio, video);
    }

    /**
     * Returns true whenever state2 is fully inactive, whatever state1 holds. Otherwise it compares
     * the three derived booleans and not the raw directions. state2 must be non-null.
     */
    public static boolean isEquivalent(MediaState state1, MediaState state2) {
        if (state2.isInactive()) {
            return true;
        }
        return state1.isVideoEnabled() == state2.isVideoEnabled()
                && state1.isVideoAllowed() == state2.isVideoAllowed()
                && state1.isAudioEnabled() == state2.isAudioEnabled();
    }

    public Direction getAudioDirection() {
        return audio;
    }

    public void setAudioDirection(Direction audio) {
        this.audio = audio;
        directions = new MediaConfig(MediaDirection.getMediaDirection(audio.name()),
                directions.getVideoDirection(),
                directions.getMaxVideoBitrate());
    }

    public int getFlags() {
        return directions.getMaxVideoBitrate();
    }

    public void setVideoDirection(Direction video) {
        this.video = video;
        directions = new MediaConfig(directions.getAudioDirection(),
                MediaDirection.getMediaDirection(video.name()),
                directions.getMaxVideoBitrate());
    }

    /**
     * Only an inactive direction counts as paused, so sendonly or recvonly audio is reported as
     * not paused.
     */
    public PauseState getHoldState() {
        boolean audioPaused = audio == Direction.inactive;
        boolean videoPaused = video == Direction.inactive;
        return new PauseState(audioPaused, videoPaused);
    }

    public Direction getVideoDirection() {
        return video;
    }

    public boolean isInactive() {
        return audio == Direction.inactive && video == Direction.inactive;
    }

    /**
     * Compares only the two directions and ignores the flags, so two states that differ only in
     * bitrate are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == MediaState.class) {
            MediaState other = (MediaState) obj;
            return other.audio == audio && other.video == video;
       }
        return false;
    }

    public boolean isAudioEnabled() {
        return directions.receivesAudio();
    }

    public boolean isVideoEnabled() {
        return directions.receivesVideo();
    }

    public boolean isVideoAllowed() {
        return directions.sendsVideo();
    }

    public MediaConfig getNativeState() {
        return directions;
    }

    public JSONObject toJson() {
        JSONObject jsonState = new JSONObject();
        JsonUtils.putValue(jsonState, "audio", audio.name());
        JsonUtils.putValue(jsonState, "video", video.name());
        return jsonState;
    }

    @Override
    public String toString() {
        return "{audio:" + audio + ", video:" + video + '}';
    }
}
