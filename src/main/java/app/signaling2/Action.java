/*
 * Maps the wire strings of a message header's action field to enum constants and back. The lookup
 * map is filled from toString, which returns the wire value, so matching is exact and
 * case-sensitive. An unknown or null string yields null.
 */
package app.signaling2;

import java.util.HashMap;
import java.util.Map;

/**
 * Action are the possible values of the Action Header attribute.
 */
public enum Action {
    CONNECT("connect"),
    START("start"),
    SHUTDOWN("shutdown"),
    COMPLETE("complete"),
    NOTIFY("notify"),
    PRACK("prack"),
    TRICKLE("trickle"),
    HIBERNATE("hibernate"),
    ICE_ENQUIRY("iceEnquiry"),
    ENQUIRY("enquiry"),
    MODIFY("modify"),
    RELAY("relay"),
    RELIABLE_RELAY("reliableRelay"),
    RELAY_FAILED("relayFailed"),
    AUDIT("audit"),
    SEND("send");

    /**
     * Filled once by the static block below and keyed by wire value, e.g. "iceEnquiry" maps to
     * ICE_ENQUIRY.
     */
    private static Map<String, Action> actionMap = new HashMap<>();

    static {
        for (Action action : Action.values()) {
            actionMap.put(action.toString(), action);
        }
    }

    private String value;

    Action(final String value) {
        this.value = value;
    }

    public static Action getAction(final String action) {
        return actionMap.get(action);
    }

    /**
     * Reads the header's action string, so a message without an action gives null.
     */
    public static Action getAction(final Message message) {
        return Action.getAction(message.getHeader().getAction());
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
