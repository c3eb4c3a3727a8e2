package app.signaling;

import app.diagnostics.DiagnosticsThresholds;
import app.relay.PauseState;

public interface CallView {

    /**
     * Lowercase constant names.
     */
    enum ViewMode {
        maximize, minimize, primary, normal
    }

    /**
     * Interface fields are implicitly static final, so every implementation shares this one
     * MediaState. Its setters mutate it for all of them.
     */
    MediaState INITIAL_STATE = createInitialState();

    /**
     *  Returns current StreamController associated with the CallView
     */
    StreamController getController();

    /**
     *  Returns the current State which was used for calling setState
     */
    MediaState getMediaState();

    /**
     *  Returns the unique identifier for the view.
     */
    String getId();

    /**
     *  Returns the type of the view.
     */
    String getType();

    /**
     *  Returns current ViewMode which was used for call to setState
     */
    ViewMode getViewMode();

    /**
     *  Returns the current State of the session
     */
    SessionState getSessionState();

    /**
     * Sets the media state of the view.
     */
    void setMediaState(MediaState mediaState);

    /**
     * Sets the view mode for the given call.
     */
    void setLayout(ViewMode viewMode, MediaCall call);


    /**
     * Sets the pause state of the call.
     */
    void setPauseState(PauseState pauseState);

    /**
     * Returns the STATS information from the MediaCall
     */
    DiagnosticsThresholds getStatistics();

    /**
     *  Called to indicate the view is active. e.g. displayed to user.
     */
    void setActive(boolean active);

    /**
     *  Called to indicate the call is ready.
     */
    void start();

    /**
     *  Called to indicate fatal error in media stream.
     */
    void end();

    /**
     *  Returns true if the call is an incoming call.
     */
    boolean isIncoming();

    /**
     *  Returns true if the call has been established.
     */
    boolean isEstablished();

    /**
     * Both directions are inactive. The two-argument constructor supplies the default maximum
     * video bitrate.
     */
    static MediaState createInitialState() {
        return new MediaState(MediaState.Direction.inactive, MediaState.Direction.inactive);
    }
}
