/*
 * Lists two outcomes, accepted and declined, as lowercase constant names.
 */
package l.a.a.relay;

public enum AckState {
    accepted,

    declined
}
