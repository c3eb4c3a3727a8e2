/*
 * Reads and writes the fields of a message's "control" JSON section by delegating to the owning
 * Message, which creates the section on the first write. Enum fields are stored as lower-case
 * names through two shared EnumMappers, so ACKNOWLEDGEMENT is stored as "acknowledgement". A
 * stored name that matches no constant makes the getter throw IllegalArgumentException. Integer
 * and string getters return null when the section or key is absent.
 */
package app.signaling2;

/**
 * The ControlHeader is basically wrapper around the "control" section of the message, and holds some constants
 * as well.
 */
public final class ControlHeader {

    /**
     * Both mappers are static and shared by every header, and each is built once from its enum's
     * constants.
     */
    private static final EnumMapper<MessageType> typeMapper = new EnumMapper<>(MessageType.class);
    private static final EnumMapper<CompletionState> stateMapper = new EnumMapper<>(CompletionState.class);
    /**
     * The owning message; this class keeps no state of its own, so every read reflects the
     * message's current JSON.
     */
    private final Message message;

    /**
     * Only Message constructs this, passing itself during its own construction.
     */
    ControlHeader(final Message message) {
        this.message = message;
    }

    //region Getters & Setters
    public Integer getAckSequence() {
        // Null when the section or key is missing; a stored string such as "3" makes the cast in
        // getAs throw ClassCastException.
        return message.getInteger("control", "ack_sequence");
    }

    public void setAckSequence(final int ackSequence) {
        message.putInt("control", "ack_sequence", ackSequence);
    }

    public void setCorrelationId(final String correlationId) {
        message.putString("control", "correlation_id", correlationId);
    }

    public void setMessageState(final CompletionState state) {
        // A null state stores nothing and leaves any old value, because toName returns null and
        // putValue skips nulls.
        message.putString("control", "message_state", stateMapper.toName(state));
    }

    public void setType(final MessageType type) {
        message.putString("control", "type", typeMapper.toName(type));
    }

    public String getCorrelationId() {
        return message.getString("control", "correlation_id");
    }

    public void setSequence(final int seq) {
        message.putInt("control", "sequence", seq);
    }

    public void setPackageType(final String packageType) {
        message.putString("control", "package_type", packageType);
    }

    public CompletionState getMessageState() {
        // A missing value gives null, while "final" gives FINAL and "Final" throws
        // IllegalArgumentException.
        return stateMapper.fromName(message.getString("control", "message_state"));
    }

    public void setSessionId(final String sessionId) {
        message.putString("control", "session_id", sessionId);
    }

    public String getPackageType() {
        return message.getString("control", "package_type");
    }

    public void setSubsessionId(final String subsessionId) {
        message.putString("control", "subsession_id", subsessionId);
    }

    public Integer getSequence() {
        return message.getInteger("control", "sequence");
    }

    public void setVersion(final String version) {
        message.putString("control", "version", version);
    }

    public String getSessionId() {
        return message.getString("control", "session_id");
    }

    public String getSubsessionId() {
        return message.getString("control", "subsession_id");
    }

    public MessageType getType() {
        return typeMapper.fromName(message.getString("control", "type"));
    }

    public String getVersion() {
        return message.getString("control", "version");
    }

    @Override
    public String toString() {
        // Returns the control section as JSON text, or an empty string when there is no such
        // section.
        return message.getJson().optString("control");
    }
    //endregion

    /**
     * The type of the signaling message.
     */
    public enum MessageType {
        REQUEST,

        RESPONSE,

        MESSAGE,

        ACKNOWLEDGEMENT,

        ERROR
    }

    /**
     * In case the message has sequence, indicate if it is the last one of
     * the sequence.
     */
    public enum CompletionState {
        SUBSEQUENT, FINAL
    }
}
