/*
 * Reports endTime minus startTime, both set through Lombok-generated setters, and clamps the
 * result so a reversed or unset pair gives zero.
 */
package app.telemetry;

import lombok.Setter;

public class CallTimer {
    @Setter private long startTime;
    @Setter private long endTime;

    public CallTimer(final TimingMetric metric) {
    }

    public long getDuration() {
        final long duration = endTime - startTime;
        return (duration <= 0) ? 0 : duration;
    }
}
