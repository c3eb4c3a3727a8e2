/*
 * Maps four media flows, audio or video in either direction, to lowercase string values and back;
 * a lookup table is filled once when the enum loads, keyed by each constant's string value.
 */
package app.diagnostics;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to describe an individual media flow in an experience: audio or video,
 * inbound or outbound.
 */
public enum MediaFlow {
    VIDEO_INBOUND("video_inbound"),

    VIDEO_OUTBOUND("video_outbound"),

    AUDIO_INBOUND("audio_inbound"),

    AUDIO_OUTBOUND("audio_outbound");

    private static Map<String, MediaFlow> experienceFactorMap = new HashMap<String, MediaFlow>();
    private String value;

    static {
        for (MediaFlow flow : MediaFlow.values()) {
            experienceFactorMap.put(flow.toString(), flow);
        }
    }

    private MediaFlow(String value) {
        this.value = value;
    }

    /**
     * Returns null for any string that matches no value, including null, so callers must check the
     * result.
     */
    public static MediaFlow getExperienceFactor(String value) {
        return experienceFactorMap.get(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
