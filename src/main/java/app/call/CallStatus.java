package app.call;

import org.json.JSONObject;

import app.signaling3.JsonUtils;
import app.telemetry.StatusCode;

/**
 * The status of a call.
 */
final class CallStatus {

    /**
     * Starts as NONE with no status code. The first updateState to NONE with OK still notifies,
     * because the codes differ.
     */
    private CallState state = CallState.NONE;
    private StatusCode statusCode;

    CallStatus() {
    }

    /**
     * Gets the state of the call.
     *
     * @return the state
     */
    public CallState getState() {
        return state;
    }

    /**
     * Sets the call state and status code.
     *
     * @param newState   the state
     * @param statusCode the status code
     */
    void setStateAndCode(CallState newState, StatusCode statusCode) {
        this.state = newState;
        this.statusCode = statusCode;
    }

    /**
     * Restores the state and status code from JSON.
     *
     * @param allState a {@code JSONObject} value
     */
    protected void parseJson(JSONObject allState) {
        if (allState == null) return;
        // Get call state
        state = CallState.getCallState(JsonUtils.getString(allState, "state"));
        if (state == null) {
            state = CallState.ESTABLISHED;
        }
        // Get status
        final JSONObject status = JsonUtils.getJsonObject(allState, "status");
        final Integer sc = JsonUtils.getInteger(status, "code");
        // A code of 0 maps to UNKNOWN; any other code goes through the lookup.
        statusCode = sc == 0 ? StatusCode.UNKNOWN : StatusCode.getByCode(sc);

    }

    /**
     * Returns the status code.
     *
     * @return the status code
     */
    StatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * Returns a boolean indicating whether the call is finished.
     *
     * @return true if the call is finished
     */
    boolean isFinished() {
        // FAILED, REJECTED and ENDED are terminal. Reaching any of them makes updateState notify
        // the manager.
        return CallState.ENDED == state || CallState.FAILED == state || CallState.REJECTED == state;
    }

    /**
     * Returns a boolean indicating whether the call is in idle state.
     *
     * @return a boolean indicating whether the call is in idle state.
     */
    boolean isIdle() {
        return CallState.NONE == state;
    }

    @Override
    public String toString() {
        return "State=" + state.name() + ", code=" + statusCode;
    }
}
