/*
 * Signaling session states that the register handler switches on.
 */
package app.signaling3;

public enum SessionState {

    NONE,
    CONNECTED,
    RECONNECTING,
    RELOADING,
    SUSPENDED,
    FAILED,
    CLOSED,
	HIBERNATED
}
