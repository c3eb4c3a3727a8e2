package app.live.view;

import android.graphics.Bitmap;

import oracle.live.ui.StringPair;

/**
 * Process-wide settings of the app that come with the configuration: the greeting texts that
 * ChatUtils.applyConfiguration reads from the server, and whether the host configured the
 * application itself. The configuration the host fills is in LiveFragment
 * (oracle.live.api.CommunicationFragment); the look that comes with the configuration is
 * CommunicationFragmentImpl.layoutConfig.
 */
public class AppSettings {
    /**
     * key is the greeting message and value the connecting message, both "" or null until
     * ChatUtils.applyMessages runs.
     */
    public static StringPair messagePair = new StringPair();

    /**
     * The agent's avatar last downloaded by AgentAssociator, or null.
     */
    public static Bitmap avatarBitmap;

    /**
     * Whether meetings are blocked for this app. Nothing in the tree sets it, so it stays false.
     */
    public static boolean meetingBlocked;

    /**
     * True when the host configured the application itself, that is gave its access token
     * (LiveConfig.setToken). Without it, the pre-call sequence first gets a meeting token and
     * validates the meeting code, and the meeting's jwt authorises the requests.
     */
    public static boolean isAppConfigured() {
        String token = LiveFragment.liveConfig.getToken();
        return token != null && !token.isEmpty();
    }

    public static boolean isMeetingBlocked() {
        return meetingBlocked;
    }
}
