package app.live.view;

import androidx.fragment.app.Fragment;

import oracle.live.ui.CallCapabilities;
import oracle.live.ui.Counter;

public class LiveFragment extends Fragment {
    /**
     * Process-wide static instances; MediaConfig reads uiEvents.count as its default max video
     * bitrate.
     */
    public static UserSession sessionConfig = new UserSession();
    public static DeviceInfo deviceInfo = new DeviceInfo();
    public static LiveConfig liveConfig = new LiveConfig();
    public static CallCapabilities uiOptions = new CallCapabilities();
    public static Counter uiEvents = new Counter();

}
