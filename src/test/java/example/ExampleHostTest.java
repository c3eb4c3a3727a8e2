/*
 * Runs the example host activity under Robolectric from its creation to a call with an agent and
 * back, against the loopback replacement servers. Each test calls startHost, which starts and
 * seeds the servers, hands the library's service to the shadow application's binding and launches
 * the activity with intent extras. The tests then poll with await, which idles the main looper
 * between checks so callbacks posted from other threads run. The servers and service fields are
 * shared with stop, which tears them down after each test, and the static STATUSES list is cleared
 * before each activity starts.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import oracle.live.api.LiveStatusProvider.CallEndReason;
import oracle.live.ui.CommunicationFragmentImpl;
import oracle.live.ui.CommunicationService;
import stubs.server.RestModel;
import stubs.server.Servers;
import stubs.server.Tls;

/**
 * The example host from createFragment() to a call with an agent and back, against the loopback
 * replacement servers. Also the README's start command: system properties example.meeting,
 * example.user, example.agent, example.port, example.seconds and example.screenshot set its input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostTest {

    private Servers servers;
    private ServiceController<CommunicationService> service;

    /**
     * Either field is still null if startHost threw before building it, so each is checked; the
     * service is destroyed before the servers it talks to are stopped.
     */
    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        if (servers != null) {
            servers.stop();
        }
    }

    /**
     * Returns true as soon as the condition holds and false once timeoutMs has passed, so callers
     * wrap it in assertTrue. The main looper is idled before every check, so a condition that
     * depends on posted work can become true. Checks come about every 50 ms, giving roughly 20 for
     * a 1000 ms timeout; a condition that is never true just spends the whole time idling the
     * looper.
     */
    private static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Per-wait timeout in milliseconds: example.seconds defaults to 30, which gives 30000.
     * Long.getLong also falls back to 30 when the property is not a number.
     */
    private final long limit = Long.getLong("example.seconds", 30) * 1000;

    /** Starts the replacement servers and the example host for a meeting code. */
    private ActivityController<ExampleHostActivity> startHost(String meeting) throws Exception {
        // Shadow log output goes to stdout only when example.log is set; otherwise only the test's
        // own println lines appear.
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        Tls.trustInThisJvm();
        servers = Servers.start(Integer.getInteger("example.port", 0));
        servers.rest.seedDefaults(System.getProperty("example.agent", "agent1"));
        // The application offers a callback when no agent can take the call.
        servers.rest.getApplication("tenant-1", "app-1").behaviours.put("callback", "CALLBACK_AND_CALL");
        // With one caller ahead and the queue advancing every 500 ms, a started call waits briefly
        // and then reaches an agent without the test moving the queue.
        servers.rest.queue().initialAhead = 1;
        servers.rest.queue().advanceEveryMs = 500;
        servers.signaling.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "user", "secret", 600);
        System.out.println("Replacement servers on " + servers.host());

        // Android binds the fragment to the service it declares; here the service is started as
        // Android starts it and handed to the binding.
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before the activity is set up, so its binder is already
        // registered when the fragment binds during setup.
        service = Robolectric.buildService(CommunicationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommunicationService.class), service.get().onBind(new Intent()));

        // The host is the app's launcher activity, which the call notifications open.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.getPackageName();
        info.activityInfo.name = ExampleHostActivity.class.getName();
        // The shadow package manager resolves the launcher intent only to what is added here, and
        // without this entry the query finds nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);

        // The extra keys match those that ExampleHostActivity.onCreate reads into the library's
        // configuration.
        Intent intent = new Intent(app, ExampleHostActivity.class)
                .putExtra("host", servers.host())
                .putExtra("tenant", "tenant-1")
                .putExtra("user", System.getProperty("example.user", "user1"))
                .putExtra("application", "app-1")
                .putExtra("meeting", meeting);
        // STATUSES is static and outlives a test, so it is emptied before the new activity can
        // report anything.
        ExampleHostActivity.STATUSES.clear();
        // setup() drives the activity through its lifecycle, and onCreate commits the fragment
        // with commitNow, so findFragmentByTag("live") finds it as soon as this returns.
        return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
    }

    @Test
    public void fragmentBindsBootstrapsAndCallsAnAgentThenEnds() throws Exception {
        ActivityController<ExampleHostActivity> host = startHost(System.getProperty("example.meeting", "MEET01"));
        CommunicationFragmentImpl fragment = (CommunicationFragmentImpl)
                host.get().getSupportFragmentManager().findFragmentByTag("live");

        // The callback-options request ends the bootstrap sequence, and together with a bound
        // service it shows that a call can be started.
        assertTrue(await(() -> fragment.getService() != null
                && !servers.rest.getRequests(RestModel.Endpoint.CALLBACK_OPTIONS).isEmpty(), limit));
        // The user asks to talk to an agent.
        fragment.getService().startCall(System.getProperty("example.agent", "agent1"), false);
        // State names are matched by prefix, so any state whose name starts with SHARE or
        // CONNECTED counts as connected.
        assertTrue(await(() -> fragment.getService().getCallState().name().startsWith("SHARE")
                || fragment.getService().getCallState().name().startsWith("CONNECTED"), limit));
        System.out.println("Call connected: " + fragment.getService().getCallState());
        // The host's own callback must also have seen LIVE_CONNECTED, because that sets the
        // connected flag the rating dialog depends on.
        assertTrue(await(() -> ExampleHostActivity.STATUSES.contains(CallEndReason.LIVE_CONNECTED), limit));

        View screen = host.get().getWindow().getDecorView();
        // Each size is clamped to at least 1 because Bitmap.createBitmap throws for a zero width
        // or height, which the decor view can have here.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("example.screenshot", "target/example-host.png"));
        // FileOutputStream throws if the parent directory of the screenshot path does not exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved to " + png.getAbsolutePath());

        fragment.getService().endCall();
        // LIVE_ENDED arrives after LIVE_CONNECTED was seen, so the host opens its CallEndDialog.
        assertTrue(await(() -> ExampleHostActivity.STATUSES.contains(CallEndReason.LIVE_ENDED), limit));
        // The host's rating dialog: the face tapped reaches the service.
        assertTrue(await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof oracle.live.ui.CallEndDialog, limit));
        android.app.Dialog rating = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        rating.findViewById(app.res.ids.IdResources.good_icon).performClick();
        assertEquals(oracle.live.ui.CommunicationService.CallQualityRating.GOOD, fragment.getService().getCallQualityRating());
        // Both listeners the host passes to CallEndDialog dismiss it, so submitting closes the
        // dialog.
        rating.findViewById(app.res.ids.IdResources.end_submit_btn).performClick();
        assertFalse(rating.isShowing());
        // The activity is taken down in lifecycle order before stop destroys the service and the
        // servers.
        host.pause().stop().destroy();
    }

    @Test
    public void aQueuedCallThatEndsWithACallbackOfferAsksForNoRating() throws Exception {
        ActivityController<ExampleHostActivity> host = startHost("MEET01");
        CommunicationFragmentImpl fragment = (CommunicationFragmentImpl)
                host.get().getSupportFragmentManager().findFragmentByTag("live");
        assertTrue(await(() -> fragment.getService() != null
                && !servers.rest.getRequests(RestModel.Endpoint.CALLBACK_OPTIONS).isEmpty(), limit));
        // No team is free: the call ends and a callback is offered.
        servers.rest.queue().initialAhead = 0;
        servers.rest.queue().outcome = stubs.server.AgentQueue.Outcome.NONE_OUT_OF_HOURS;
        fragment.getService().startCall(null, false);
        assertTrue(await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof oracle.live.ui.CallBackDialog
                && ExampleHostActivity.STATUSES.contains(CallEndReason.LIVE_ENDED), limit));
        // Idles the main looper for about a second so that any later dialog or status has time to
        // appear before the checks that follow.
        await(() -> false, 1000);
        // The callback dialog is still the latest dialog, so no rating dialog followed it.
        // LIVE_CONNECTED never came, which left the host's connected flag false.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof oracle.live.ui.CallBackDialog);
        assertFalse(ExampleHostActivity.STATUSES.contains(CallEndReason.LIVE_CONNECTED));
        host.pause().stop().destroy();
    }

    @Test
    public void anUnknownMeetingCodeReachesTheHostAsAnError() throws Exception {
        // The servers do not know this meeting code, so the failure reaches the host's
        // StatusCallback as LIVE_ERROR.
        ActivityController<ExampleHostActivity> host = startHost("NOPE99");
        assertTrue(await(() -> ExampleHostActivity.STATUSES.contains(CallEndReason.LIVE_ERROR), limit));
        host.pause().stop().destroy();
    }
}
