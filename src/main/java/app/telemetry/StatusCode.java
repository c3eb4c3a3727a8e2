/*
 * Names numeric status codes and classifies them by hundreds range. getStatusCode reads a
 * message's header, preferring error_code over response_code. The number is then resolved through
 * a static code map that falls back to UNKNOWN.
 */
package app.telemetry;

import app.signaling2.Message;

import java.util.HashMap;
import java.util.Map;

public enum StatusCode {
    RINGING(180),
    SESSION_PROGRESS(183),
    OK(200),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    RESOURCE_UNAVAILABLE(404),
    PROXYAUTH_REQUIRED(407),
    REQUEST_TIMEOUT(408),
    TEMPORARILY_UNAVAILABLE(480),
    BUSY_HERE(486),
    REQUEST_TERMINATED(487),
    REQUEST_PENDING(491),
    SERVER_ERROR(500),
    WEBSOCKET_ERROR(599),
    BUSY_EVERYWHERE(600),
    DECLINED(603),
    UNKNOWN(699);

    private static final Map<Integer, StatusCode> codeMapping = new HashMap<>();
    static {
        for (final StatusCode e : values()) {
            codeMapping.put(e.getCode(), e);
        }
    }

    private int code;

    StatusCode(final int code) {
        this.code = code;
    }

    public static StatusCode getByCode(final int code) {
        final StatusCode result = codeMapping.get(code);
        // An unmapped code becomes UNKNOWN: 302 gives UNKNOWN, whose code 699 then makes
        // isGlobalError return true.
        return (result == null) ? UNKNOWN : result;
    }

    public static StatusCode getStatusCode(final Message errorMessage) {
        Integer statusCode = errorMessage.getHeader().getErrorCode();
        statusCode = (statusCode != null) ?
                statusCode : errorMessage.getHeader().getResponseCode();

        // Null only when neither field is present; any present number, known or not, yields a
        // constant.
        if (statusCode == null) {
            return null;
        }

        return StatusCode.getByCode(statusCode);
    }

    public int getCode() {
        return code;
    }

    public boolean isClientError() {
        return code >= 400 && code < 500;
    }

    public boolean isGlobalError() {
        return code >= 600 && code < 700;
    }

    public boolean isProvisional() {
        return code >= 100 && code < 200;
    }

    public boolean isRedirect() {
        return code >= 300 && code < 400;
    }

    public boolean isServerError() {
        return code >= 500 && code < 600;
    }


    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

}
