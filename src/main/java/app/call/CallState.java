package app.call;

import java.util.HashMap;
import java.util.Map;

/**
 * The call state.
 *
 */
public enum CallState {

    /**
     * The call has not started.
     */
    NONE("NONE"),

    /**
     * The call has started and is awaiting answer or response.
     */
    STARTED("STARTED"),

    /**
     * The call has been responded to.
     */
    RESPONDED("RESPONDED"),

    /**
     * The call is established.
     */
    ESTABLISHED("ESTABLISHED"),

    /**
     * The call has failed.
     */
    FAILED("FAILED"),

    /**
     * The call has been rejected.
     */
    REJECTED("ERROR"),

    /**
     * The call has ended.
     */
    ENDED("ENDED");

    /**
     * Keyed by the wire value from toString, not the enum name. getCallState("ERROR") gives
     * REJECTED, and "REJECTED", an unknown key or null gives null.
     */
    private static Map<String,CallState> callStateMap = new HashMap<String,CallState>();
    private String value;

    private CallState(final String value) {
        this.value = value;
    }

    static {
        for (CallState cs : CallState.values()) {
            callStateMap.put(cs.toString(), cs);
        }
    }

    public static CallState getCallState(final String key)
    {
        return callStateMap.get(key);
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the wire value, so REJECTED shows as "ERROR" in logs and state JSON.
     */
    @Override
    public String toString() {
        return value;
    }
}
