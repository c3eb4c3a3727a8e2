package app.call.core.config;

/**
 * Switches of the call widget that the host may set; false until it does.
 */
public final class FeatureFlags {
    /**
     * While set and the service has the status text turned off, the widget shows only the status
     * label (the short code line), never the status text.
     */
    public static boolean statusLabelOnly;
}
