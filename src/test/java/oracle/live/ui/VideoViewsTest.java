package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.call.audio.Localisation;
import app.conversation.ConversationImpl;
import app.res.ids.IdResources;
import app.resource.ids.android.values.Strings;
import example.ExampleHostActivity;
import oracle.live.api.LiveStatusProvider.CallEndReason;
import stubs.server.RestModel;
import stubs.server.ClientSession;
import stubs.server.Servers;
import stubs.server.Tls;

/** The video views of a call on the example host's screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewsTest {

    private Servers servers;
    private ServiceController<CommunicationService> service;
    private ActivityController<ExampleHostActivity> host;
    private CommunicationFragmentImpl fragment;

    @After
    public void stop() {
        if (host != null) {
            host.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (servers != null) {
            servers.stop();
        }
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The example host showing the widget, bound to a running service that has bootstrapped. */
    private void startHost() throws Exception {
        Tls.trustInThisJvm();
        servers = Servers.start(0);
        servers.rest.seedDefaults("agent1");
        servers.rest.getApplication("tenant-1", "app-1").behaviour("endUserInitialMedia", "AUDIO_VIDEO");
        servers.rest.queue().initialAhead = 1;
        servers.rest.queue().advanceEveryMs = 500;
        servers.signaling.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "user", "secret", 600);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CommunicationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommunicationService.class), service.get().onBind(new Intent()));
        Intent intent = new Intent(app, ExampleHostActivity.class).putExtra("host", servers.host())
                .putExtra("tenant", "tenant-1").putExtra("user", "user1")
                .putExtra("application", "app-1").putExtra("meeting", "MEET01");
        ExampleHostActivity.STATUSES.clear();
        host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
        fragment = (CommunicationFragmentImpl) host.get().getSupportFragmentManager().findFragmentByTag("live");
        assertTrue(await(() -> fragment.getService() != null
                && !servers.rest.getRequests(RestModel.Endpoint.CALLBACK_OPTIONS).isEmpty()));
    }

    private <T extends View> T view(int id) {
        return host.get().findViewById(id);
    }

    /** A quick press and release on a view, as a finger gives it. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }


    /** True once the renderer has been handed a frame after this call. */
    private static BooleanSupplier frameArrives(MceSurfaceViewRenderer renderer) {
        java.util.concurrent.atomic.AtomicBoolean arrived = new java.util.concurrent.atomic.AtomicBoolean();
        renderer.addFrameListener(bitmap -> arrived.set(true), 1f);
        return arrived::get;
    }

    @Test
    public void localPreviewAndAgentVideoShowAndTheirRenderersGetFrames() throws Exception {
        startHost();
        VideoCallFragment videos = fragment.videoFragment;
        assertTrue(videos.getView() != null && videos.getView() == fragment.videoView);
        assertFalse(videos.endUserView.isShown() || videos.associateView.isShown());

        fragment.getService().startCall("agent1", true);
        assertTrue(await(() -> fragment.getService().getCallState() == CommunicationService.CallState3.SHARE_VIDEO));
        assertTrue(await(() -> videos.endUserView.isShown() && videos.associateView.isShown()));
        assertTrue(await(frameArrives(videos.associateView.renderer)));
        // The camera runs once the app comes back to the foreground (as the foreground tracker tells it).
        fragment.getService().onForeground();
        assertTrue(await(frameArrives(videos.endUserView.renderer)));
    }
}
