/*
 * Enumerates call failure kinds, each with a readable description that LogEntry prints right after
 * the bracketed timestamp.
 */
package app.telemetry;

public enum ErrorType {
    SIGNALING_ERROR("received error response from server"),
    GENERATE_SDP_ERROR("failed to generate SDP"),
    ICE_CONNECTION_ERROR("ice connection failed"),
    SET_LOCAL_SDP_ERROR("failed to set local SDP"),
    SET_REMOTE_SDP_ERROR("failed to set remote SDP");

    private String value;

    ErrorType(final String value) {
        this.value = value;
    }


    public String getValue() {
        return value;
    }
}
