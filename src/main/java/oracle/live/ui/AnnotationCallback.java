package oracle.live.ui;

import app.live.view.StatusProvider;

/**
 * Told by KycVerifier how the identity check goes: the credentials for the identity SDK, a
 * status that is ready or failed, and the final result or its failure.
 */
interface AnnotationCallback {

    /** The status poll failed. */
    void onVerifyResult(StatusProvider.LiveState status);

    /** Fetching the final result failed. */
    void onVerificationResult(StatusProvider.LiveState status);

    /** Initiating the check failed. */
    void onVerificationIncomplete();

    /** The final result arrived. */
    void onVerificationCompleted(String result);

    /** The status is ready: the user can go on. */
    void onVerifyStatus();

    /** Initiating the check gave the identity SDK's credentials. */
    void startAuthCallPolling(String apiBaseUrl, String apiToken, String apiSecret);
}
