/*
 * Exposes one call status, drawn from a fixed set of verification, connection and ending states.
 */
package oracle.live.api;

/**
 * Status property provided to StatusCallback
 */
public interface LiveStatusProvider {
    enum CallEndReason {
        LIVE_VERIFICATION_COMPLETE, LIVE_VERIFICATION_FAILED, LIVE_VERIFICATION_CANCELED,
        LIVE_VERIFICATION_INCOMPLETE, LIVE_CANCELED, LIVE_CONNECTING, LIVE_CONNECTED, LIVE_ERROR, LIVE_ENDED}

    CallEndReason getStatus();
}
