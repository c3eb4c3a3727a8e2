/*
 * Enumerates call and peer-connection lifecycle events, each carrying the readable text that
 * EventLogEntry prints in place of the constant name, e.g. ON_ICE_CANDIDATE prints as
 * onicecandidate.
 */
package app.telemetry;

public enum CallEvent {
    CALL_START("call starts"),
    CALL_END("call ends"),
    CALL_UPDATE("call updates"),
    CALL_DECLINE("call declines"),
    ESTABLISH_PEER_CONNECTION_START("establishing peer connection starts"),
    ESTABLISH_PEER_CONNECTION_END("establishing peer connection ends"),
    PEER_CONNECTION_CREATE_OFFER("peer connection creates offer"),
    PEER_CONNECTION_CREATE_ANSWER("peer connection creates answer"),
    ON_ICE_CANDIDATE("onicecandidate"),
    ON_ADD_STREAM("onaddstream"),
    ON_REMOVE_STREAM("onremovestream"),
    ON_SIGNALING_STATE_CHANGE("onsignalingstatechange"),
    ON_ICE_CONNECTION_STATE_CHANGE("oniceconnectionstatechange"),
    ON_NEGOTIATION_NEEDED("onnegotiationneeded"),
    ON_DATA_CHANNEL("ondatachannel"),
    ON_ICE_GATHERING_STATE_CHANGE("onicegatheringstatechange");

    /**
     * Display text only; nothing here maps text back to a constant.
     */
    private String value;

    CallEvent(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
