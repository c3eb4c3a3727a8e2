package app.live.view;

import androidx.fragment.app.Fragment;

import oracle.live.api.DeviceInfo;
import oracle.live.api.LiveConfig;
import oracle.live.ui.CallCapabilities;
import oracle.live.ui.Counter;

public class LiveFragment extends Fragment {
    /**
     * Process-wide static instances; MediaConfig reads uiEvents.count as its default max video
     * bitrate.
     *
     * oracle.live.api.CommunicationFragment extends this class and declares none of these, so
     * CommunicationFragment.liveConfig, where the host fills the configuration, is this very field,
     * and likewise deviceInfo and the rest: the host and the library read and write one value.
     */
    public static UserSession sessionConfig = new UserSession();
    public static DeviceInfo deviceInfo = new DeviceInfo();
    public static LiveConfig liveConfig = new LiveConfig();
    public static CallCapabilities uiOptions = new CallCapabilities();
    public static Counter uiEvents = new Counter();

    /**
     * When set, no notification is posted when a call ends. False until the host sets it.
     */
    public static boolean hideEndedNotification;

    /**
     * The deviceInfo property under key, or null.
     */
    public static String getDeviceInfo(String key) {
        return deviceInfo.getProperty(key);
    }

}
