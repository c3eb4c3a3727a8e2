package oracle.live.api;

/**
 * Implementations read the current status from the given provider.
 */
public interface StatusCallback {
    /**
     *
     * @param statusProvider : provides the call status.
     */
    void onStatus(LiveStatusProvider statusProvider);
}
