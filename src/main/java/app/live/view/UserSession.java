package app.live.view;

/**
 * The user's session settings (LiveFragment.sessionConfig).
 *
 * <p>Plain flags, all false until the host sets them: isDirectSession skips the agent's avatar
 * download, hideAvatar hides the avatar image, and fullScreen/forceFullScreen ask for the
 * full-screen video layout.</p>
 */
public class UserSession {
    public boolean isDirectSession;
    public boolean hideAvatar;
    public boolean fullScreen, forceFullScreen;
}
