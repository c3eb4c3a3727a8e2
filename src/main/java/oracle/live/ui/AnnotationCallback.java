package oracle.live.ui;

import app.live.view.StatusProvider;

/**
 * Receives annotation session state changes, readiness, errors, completion and the self, remote
 * and call IDs.
 */
interface AnnotationCallback {

    void onStateChanged(StatusProvider.LiveState status);

    void onStateReceived(StatusProvider.LiveState status);

    void onFinished();

    void onError(String errorMessage);

    void onReady();

    void onCallInfo(String selfId, String remoteId, String callId);
}
