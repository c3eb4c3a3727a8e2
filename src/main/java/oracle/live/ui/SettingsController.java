/*
 * Shows or hides the settings panel and each of its sections; showServerSettings also carries host
 * and tenancy, and isSettingsShown reports whether the panel is visible.
 */
package oracle.live.ui;

interface SettingsController {
    void showSettings(boolean show);

    void showServerSettings(boolean show, String host, String tenancy);

    boolean isSettingsShown();

    void showAudioSettings(boolean show);

    void showVideoSettings(boolean show);

    void showLogSettings(boolean show);

    void showAboutSettings(boolean show);

    void showAdvancedSettings(boolean show);
}
