/*
 * Enum with two constants, accepted and declined, in that order.
 */
package relay;

public enum  InvitationResponse {
    accepted,
    declined
}
