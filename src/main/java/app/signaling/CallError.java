/*
 * Carries a call failure as a category plus free-form detail strings; each category has a fixed
 * readable description that toString prints ahead of the details.
 */
package app.signaling;

import java.util.Arrays;

public class CallError {

    private String[] info;
    private CallErrorType type;

    /**
     * The varargs array is stored as passed, so an array handed in by the caller is shared and not
     * copied; with no extra arguments, info is an empty array.
     */
    public CallError(CallErrorType type, String... additionalInfo) {
        this.type = type;
        this.info = additionalInfo;
    }

    public enum CallErrorType {
        SIGNALING_ERROR("received error response from server"),
        GENERATE_SDP_ERROR("failed to generate SDP"),
        ICE_CONNECTION_ERROR("ice connection failed"),
        SET_LOCAL_SDP_ERROR("failed to set local SDP"),
        SET_REMOTE_SDP_ERROR("failed to set remote SDP");

        private String value;

        CallErrorType(String value) {
           this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public String[] getInfo() {
        return info;
    }

    public CallErrorType getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "{ Type : "+ type.getValue()+ ", additional info : " + Arrays.toString(info);
    }
}
