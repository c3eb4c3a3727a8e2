/*
 * Supplies the current live-session state, from verification outcomes through connecting,
 * connected, error and ended.
 */
package app.live.view;

public interface StatusProvider {

    enum LiveState {
        LIVE_VERIFICATION_COMPLETE,
        LIVE_VERIFICATION_FAILED,
        LIVE_VERIFICATION_CANCELED,
        LIVE_VERIFICATION_INCOMPLETE,
        LIVE_CANCELED,
        LIVE_CONNECTING,
        LIVE_CONNECTED,
        LIVE_ERROR,
        LIVE_ENDED
    }

    LiveState getStatus();
}
