package oracle.live.ui;

/**
 * Told by the control bar (CallControlsPresenter) of the taps that the host acts on; the host adds
 * itself through CallControlsView.addCallListener. Each call comes only while the call is active.
 */
interface CallControlsListener {
    /** The end call button. */
    void onEndCallRequested();

    /** A camera button, unless the call is reconnecting. */
    void onCameraRequested();

    /** The screen share button of the more bar, while it is enabled. */
    void onVideoRequested();

    /** The annotate button while no screen is shared. */
    void onScreenShareRequested();
}
