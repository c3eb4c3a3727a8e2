/*
 * Package-private callback contract for the call lifecycle: connection, ending, failure, incoming
 * typed messages, and call events raised or dismissed with an end reason.
 */
package oracle.live.ui;

import oracle.live.api.LiveStatusProvider;

interface KycListener {
    void onMessageReceived(String type, String callId, String message);

    void onCallEventReceived(LiveStatusProvider.CallEndReason reason);

    void onCallFailed(String errorMessage);

    void onCallEventDismissed(LiveStatusProvider.CallEndReason reason);

    void onCallEnded();

    void onCallConnected();
}
