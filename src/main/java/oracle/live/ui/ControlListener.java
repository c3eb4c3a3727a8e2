package oracle.live.ui;

/**
 * Setters for call-control states and the banner, plus a query for whether the controls are
 * visible.
 */
interface ControlListener {
    void setMuteActive(boolean active);
    void setBanner(boolean enabled, String title, String text);
    void setHoldActive(boolean active);
    void setShareActive(boolean active);
    void setCameraEnabled(boolean enabled);
    void setAudioEnabled(boolean enabled);
    void setChatEnabled(boolean enabled);
    boolean isControlsVisible();
}
