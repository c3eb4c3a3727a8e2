/*
 * ReliableRelay reports each response with its first command, text and tag, any of which may be
 * null, and reports retries and timeouts with elapsed milliseconds and the attempt count.
 */
package l.a.a.relay;

import app.sdk.signaling.model.RelayPayload;

public interface RelayCallback {
    void onSubsequentResponse(RelayPayload.Command command, RelayPayload.Text attachment, RelayPayload.Tag extra);
    void onFinalResponse(RelayPayload.Command command, RelayPayload.Text attachment, RelayPayload.Tag extra);
    void onRetry(long elapsed, int attempts, Message relay);
    void onTimeout(long elapsed, int attempts, Message relay);
}
