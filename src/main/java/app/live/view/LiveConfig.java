/*
 * Holds live-session client settings, with defaults for host, description, hidden flag and layout.
 */
package app.live.view;

/**
 * Client configuration for a live session.
 */
public class LiveConfig {
    public interface LayoutListener {}
    /**
     * All five start null, and this class sets only displayName and userName, so subject,
     * accessToken and conferenceId stay null here.
     */
    private String subject, accessToken, conferenceId, userName, displayName;
    private String host = "live.service.example";
    private String description = "";
    /**
     * The flag is a boxed Boolean, so getHidden returns an object, false unless changed.
     */
    private Boolean hidden = false;
    private String layout = "Default";

    public String getHost() {
        return host;
    }

    public String getSubject() {
        return subject;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDescription() {
        return description;
    }

    public String getLayout() {
        return layout;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void onLayoutChanged(LayoutListener listener) {
    }


}
