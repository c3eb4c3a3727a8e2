/*
 * Wraps a signaling error status. StatusCode turns numeric response codes into named constants and
 * back, and any number it does not list resolves to UNKNOWN.
 */
package app.signaling;

import java.util.HashMap;
import java.util.Map;

public class ErrorResponse {
    private StatusCode status;

    public StatusCode getStatus() {
        return status;
    }

    public ErrorResponse(StatusCode status, String message) {
        this.status = status;
    }

    public enum StatusCode {
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        FORBIDDEN(403),
        RESOURCE_UNAVAILABLE(404),
        PROXYAUTH_REQUIRED(407),
        REQUEST_TIMEOUT(408),
        RESOURCE_LIMIT_REACHED(429),
        TEMPORARILY_UNAVAILABLE(480),
        BUSY_HERE(486),
        REQUEST_TERMINATED(487),
        REQUEST_PENDING(491),
        SERVER_ERROR(500),
        WEBSOCKET_ERROR(599),
        BUSY_EVERYWHERE(600),
        DECLINED(603),
        UNKNOWN(699);

        /**
         * The static block below fills this once from every constant, keyed by its numeric code;
         * getStatusCode only reads it.
         */
        private static Map<Integer, StatusCode> codeMap = new HashMap<Integer, StatusCode>();
        private int code;

        static {
            for (StatusCode responseStatusCode : StatusCode.values()) {
                codeMap.put(responseStatusCode.getValue(), responseStatusCode);
            }
        }

        StatusCode(int code) {
            this.code = code;
        }
        /**
         * Example: 486 returns BUSY_HERE, while 488 has no entry and returns UNKNOWN, whose own
         * code is 699.
         */
        public static StatusCode getStatusCode(int code) {
            StatusCode responseStatusCode = codeMap.get(code);
            return responseStatusCode == null ? StatusCode.UNKNOWN : responseStatusCode;
        }

        public int getValue() {
            return code;
        }
    }

}
