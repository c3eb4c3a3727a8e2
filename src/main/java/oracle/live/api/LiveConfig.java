package oracle.live.api;

import app.live.view.LiveFragment;

/**
 * <h3>Configuration Parameters</h3>
 * Host, tenant id, user name, display name, meeting code, token, session id and theme
 * used for an inbound communication.
 */

public class LiveConfig {

    /**
     * Only setTenantId calls this listener; every other setter changes its value silently.
     */
    public interface ApiEventListener {
        void onConfigChanged(String configParam, String value);
    }

    /**
     * Passed to onLayoutChanged; it has no methods.
     */
    public interface LayoutListener {}

    private String host = "service.example";
    private String userName;
    private String displayName;
    /**
     * The token starts empty rather than null; the other strings without a default start null.
     */
    private String token = "";
    private String tenantId;
    private String applicationId;
    private Boolean recordingEnabled = false;
    private String sessionId;
    private String theme = "Default";
    private ApiEventListener statusListener;


    public LiveConfig() {
    }


    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setStatusListener(ApiEventListener statusListener) {
        this.statusListener = statusListener;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The meeting code is the "meetingCode" entry of LiveFragment.deviceInfo: the pre-call sequence
     * reads it there to validate the meeting, sends it with the device info, and stores the
     * server's code there. Null removes the entry.
     */
    public void setMeetingCode(String id) {
        if (id == null) {
            LiveFragment.deviceInfo.removeProperty("meetingCode");
        } else {
            LiveFragment.deviceInfo.setProperty("meetingCode", id);
        }
    }

    public String getMeetingCode() {
        return LiveFragment.deviceInfo.getProperty("meetingCode");
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The same value as getToken, under the name the service reads.
     */
    public String getAccessToken() {
        return token;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * <p>The tenant ID to be used for an inbound call.
     * <p>A changed, non-null value is reported to the status listener.
     */
    public void setTenantId(String tenantId) {
        String oldId = this.tenantId;

        // Null is stored but never reported, and setting the same ID again reports nothing. The
        // listener runs before the field changes, so getTenantId still returns the old ID inside
        // the callback.
        if (tenantId != null && !tenantId.equals(oldId)) {
            if (statusListener != null) {
                // The key is spelled "tenantID", which listeners must match exactly.
                statusListener.onConfigChanged("tenantID", tenantId);
            }
        }
        this.tenantId = tenantId;

    }

    public Boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * <p>Session id
     * @param sessionId Optional session id for inbound call
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * <p>The application of the tenant, used in the application's REST paths (availability of
     * callbacks, translations, identity check).
     * <p>Unlike setTenantId, this is not reported to the status listener.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * The key of the service's avatar cache, which is the tenant ID: the agent's avatar is stored
     * under the tenant ID and the agent's address.
     */
    public String getImageKey() {
        return tenantId;
    }

    /**
     * Does nothing with the listener.
     */
    public void onLayoutChanged(LayoutListener listener) {
    }
}
