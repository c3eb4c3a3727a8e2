/*
 * Formats one telemetry event as a log line: the timestamp in brackets to the millisecond, the
 * event's text, and then the details in braces separated by " , ", e.g. "[yyyy-MM-dd HH:mm:ss SSS]
 * call starts { a , b } ".
 */
package app.telemetry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventLogEntry {

    private final Date timestamp;
    private final CallEvent event;
    private final Object[] details;

    public EventLogEntry(final Date timestamp, final CallEvent event, final Object...details) {
        this.timestamp = timestamp;
        this.event = event;
        this.details = details;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        // A new formatter per call means no SimpleDateFormat instance is shared between threads;
        // it formats in the default time zone.
        builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(timestamp));
        builder.append("] ");
        builder.append(event.getValue());

        // Calling with no details passes an empty array, so " {  } " is still appended; only an
        // explicit null array skips the braces.
        if (details != null) {
            builder.append(" { ");
            boolean first = true;
            for (final Object detail: details) {
                if (first) {
                    first = false;
                } else {
                    builder.append(" , ");
                }
                builder.append(detail);
            }
            builder.append(" } ");
        }

        return builder.toString();
    }
}
