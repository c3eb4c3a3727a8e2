package example;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.live.api.CommunicationFragment;
import oracle.live.api.LiveStatusProvider;
import oracle.live.api.StatusCallback;
import oracle.live.ui.CallEndDialog;
import oracle.live.ui.CommunicationService;

/**
 * Example host app: fills the library's configuration from its intent and adds the fragment that
 * CommunicationFragment.createFragment() returns; it hears the call's status as a StatusCallback
 * and asks for a rating when a call that was connected has ended.
 */
public class ExampleHostActivity extends FragmentActivity implements StatusCallback {

    public static final List<LiveStatusProvider.CallEndReason> STATUSES = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommunicationFragment.liveConfig.setHost(getIntent().getStringExtra("host"));
        CommunicationFragment.liveConfig.setTenantId(getIntent().getStringExtra("tenant"));
        CommunicationFragment.liveConfig.setApplicationId(getIntent().getStringExtra("application"));
        CommunicationFragment.liveConfig.setUserName(getIntent().getStringExtra("user"));
        CommunicationFragment.liveConfig.setMeetingCode(getIntent().getStringExtra("meeting"));
        FrameLayout root = new FrameLayout(this);
        root.setId(android.R.id.content + 1);
        setContentView(root);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(root.getId(), CommunicationFragment.createFragment(), "live")
                    .commitNow();
        }
    }

    /** A call was connected since the last rating was asked for. */
    private boolean connected;

    @Override
    public void onStatus(LiveStatusProvider statusProvider) {
        Log.i("ExampleHost", "STATUS " + statusProvider.getStatus());
        System.out.println("STATUS " + statusProvider.getStatus());
        STATUSES.add(statusProvider.getStatus());
        connected |= statusProvider.getStatus() == LiveStatusProvider.CallEndReason.LIVE_CONNECTED;
        // After a call that was connected the host asks how it went; the face tapped is stored at the service.
        if (statusProvider.getStatus() == LiveStatusProvider.CallEndReason.LIVE_ENDED && connected) {
            connected = false;
            CallEndDialog[] rating = new CallEndDialog[1];
            rating[0] = new CallEndDialog(this, CommunicationService.getInstance(), v -> rating[0].dismiss(), v -> rating[0].dismiss());
            rating[0].show();
        }
    }
}
