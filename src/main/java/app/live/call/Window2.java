package app.live.call;

import recording.MediaDirective;

public interface Window2 {

    /**
     * Interface fields are implicitly public static final, so initialize() runs once, when the
     * interface is initialized.
     */
    boolean initialized = initialize();
    /**
     * WindowMode enums.
     */
    enum WindowMode {
        maximize,
        minimize,
        primary,
        normal
    }

    /**
     * Always returns true. Building the MediaConfig reads LiveFragment.uiEvents.count as its max
     * video bitrate.
     */
    static boolean initialize() {
        MediaConfig mediaConfig = new MediaConfig(MediaConfig.Direction.inactive, MediaConfig.Direction.inactive);
        return true;
    }

    /**
     * Retrieves the owner of this instance.
     * @return the owning window manager.
     */
    WindowManager2 getManager();

    boolean isVisible();

    MediaConfig getMediaConfig();

    String getId();

    void setMediaConfig(MediaConfig config);

    /**
     * Set MediaType update mute status and execute.
     * @param mute true to mute of false to unmute.
     */
    void setMuted(boolean mute);

    /**
     * Make window visible.
     */
    void show();

    void close();

    void setPauseState(MediaDirective state);

    PauseState getPauseInfo();

    String getType();

    /**
     * Bind a conversation/call to this window.
     * @param mode windowMode to set in ui.
     * @param call optional call to display.
     */
    void attach(WindowMode mode, Call2 call);
}
