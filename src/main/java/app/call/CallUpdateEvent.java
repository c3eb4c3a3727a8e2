package app.call;

/**
 * Call configuration events.
 *
 */
public enum CallUpdateEvent {

    /**
     * Indicates that a configuration was received.
     */
    RECEIVED,

    /**
     * Indicates that a configuration was sent.
     */
    SENT,

    /**
     * Indicates that a configuration was accepted.
     */
    ACCEPTED,

    /**
     * Indicates that a configuration was rejected.
     */
    REJECTED
}
