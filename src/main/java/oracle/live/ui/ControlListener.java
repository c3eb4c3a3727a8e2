package oracle.live.ui;

/**
 * Told by CallStateController which parts of the call widget show: the avatar, the video panel,
 * the audio panel and the status text, plus whether the display is hidden; asked whether the
 * display may be toggled now.
 */
interface ControlListener {
    void showStatus(boolean show, String text, String label);
    void setAvatarVisible(boolean visible);
    void showVideoPanel(boolean show);
    void showAudioPanel(boolean show);
    void setVideoPanelVisible(boolean visible);
    void setAudioPanelVisible(boolean visible);
    void onHiddenChanged(boolean hidden);
    boolean canToggle();
}
