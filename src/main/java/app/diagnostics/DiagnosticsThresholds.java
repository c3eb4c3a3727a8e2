/*
 * Stores fixed diagnostic thresholds for RTT, frame rate and jitter, the sample-window sizes and a
 * minimum sample count. It also holds the client window, a map of stats per media flow returned
 * directly to callers, and a current/previous pair of settings. No method changes the thresholds
 * after construction; they are read through package-private getters.
 */
package app.diagnostics;

import java.util.HashMap;
import java.util.Map;

import app.callbacks.ConfigMarker;
import app.callbacks.StatsMarker;
import app.live.call.Window2;

/**
 * Holds per-media thresholds and derived metrics that drive diagnostics.
 */
public class DiagnosticsThresholds {
    private int audioRttThreshold = 400;
    private int videoRttThreshold = 400;
    private int videoFrameRateThreshold = 10;
    private int audioJitterThreshold = 500;
    private int minSampleCount = 3;
    /**
     * Sample windows set how many flat steps a stream's lost count must stay unchanged before its
     * loss rate is reported as zero.
     */
    private int audioSampleWindow = 7;
    private int videoSampleWindow = 3;
    private Map<MediaFlow, StatsMarker> metricsByKind = new HashMap<MediaFlow, StatsMarker>();
    /**
     * May be null; the stats collector treats a null client as an audio-video stream.
     */
    private Window2 client;
    private ConfigMarker currentSettings;
    private ConfigMarker fallbackSettings;

    public DiagnosticsThresholds(Window2 client) {
        this.client = client;
    }

    int getAudioRttThreshold() {
        return this.audioRttThreshold;
    }

    void setSettings(ConfigMarker theValue) {
        // Each call moves the current settings into the previous slot first, so only one earlier
        // value is kept and the first call leaves it null.
        this.fallbackSettings = this.currentSettings;
        this.currentSettings = theValue;
    }

    int getAudioSampleWindow() {
        return this.audioSampleWindow;
    }

    public Map<MediaFlow, StatsMarker> getMetricsByKind() {
        return this.metricsByKind;
    }

    int getVideoFrameRateThreshold() {
        return this.videoFrameRateThreshold;
    }

    int getAudioJitterThreshold() {
        return this.audioJitterThreshold;
    }

    int getMinSampleCount() {
        return this.minSampleCount;
    }

    ConfigMarker getSettings() {
        return this.currentSettings;
    }

    Window2 getClient() {
        return this.client;
    }

    ConfigMarker getPreviousSettings() {
        return this.fallbackSettings;
    }

    int getVideoRttThreshold() {
        return videoRttThreshold;
    }

    int getVideoSampleWindow() {
        return videoSampleWindow;
    }
}
