/*
 * Formats one error as a log line: the bracketed timestamp to the millisecond, the error text with
 * no space after the bracket, and then each detail.
 */
package app.telemetry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {

    private final Date timestamp;
    private final ErrorType errorType;
    private final Object[] details;

    public LogEntry(final Date timestamp, final ErrorType errorType, final Object...details) {
        this.timestamp = timestamp;
        this.errorType = errorType;
        this.details = details;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(timestamp));
        builder.append("]");
        builder.append(errorType.getValue());

        if (details != null) {
            // Each detail is followed by a separator, so details 404 and "x" give "404 | x | ";
            // with no details nothing follows the text.
            for (final Object detail: details) {
                builder.append(detail);
                builder.append(" | ");
            }
        }
        return builder.toString();
    }
}
