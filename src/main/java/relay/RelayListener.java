/*
 * Callbacks that ReliableRelay's polling calls for a timed-out request, passing elapsed
 * milliseconds and the retry count.
 */
package relay;

public interface RelayListener {

    public void onTimeout(long elapsedTime, int count, Message message);

    public void onRetry(long elapsedTime, int retriesAttempted, Message message);
}
