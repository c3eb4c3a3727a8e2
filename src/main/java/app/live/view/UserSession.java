package app.live.view;

/**
 * The user's session settings (LiveFragment.sessionConfig).
 */
public class UserSession {
}
