package oracle.live.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.live.view.LiveFragment;
import app.live.view.UserSession;
import oracle.live.api.DeviceInfo;
import oracle.live.api.LiveConfig;
import stubs.server.RestModel.Endpoint;
import stubs.server.RestServer;
import stubs.server.Servers;
import stubs.server.Tls;

/**
 * What the tests run against: the loopback servers, a CommunicationService built by Robolectric, and
 * a FragmentActivity host holding the library's fragment; stop() ends them in an order that keeps
 * their threads apart.
 */
final class LoopbackHost {

    static final long WAIT = 20000;

    RestServer rest;
    Servers servers;
    ServiceController<CommunicationService> service;
    ActivityController<? extends FragmentActivity> host;

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, ShadowLooper::idleMainLooper);
    }

    /** Whether condition holds within WAIT ms, idle running (the main looper) before each look. */
    static boolean await(BooleanSupplier condition, Runnable idle) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle.run();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the REST replacement (with the signalling one on its port when signaling), seeded with
     * agent1, and gives the library fresh settings for its application, authorised by token ("":
     * none, the sequence starts with the meeting).
     */
    RestServer start(boolean signaling, String token) throws Exception {
        Tls.trustInThisJvm();
        if (signaling) {
            servers = Servers.start(0);
            rest = servers.rest;
        } else {
            rest = new RestServer().start();
        }
        rest.seedDefaults("agent1");
        LiveFragment.liveConfig = new LiveConfig();
        LiveFragment.deviceInfo = new DeviceInfo();
        LiveFragment.uiOptions = new CallCapabilities();
        LiveFragment.sessionConfig = new UserSession();
        LiveFragment.liveConfig.setHost(rest.getHost());
        LiveFragment.liveConfig.setTenantId("tenant-1");
        LiveFragment.liveConfig.setApplicationId("app-1");
        LiveFragment.liveConfig.setToken(token);
        return rest;
    }

    /** The service, built; a fragment's bind reaches it when bindable, else none does (no bootstrap of its own). */
    CommunicationService service(boolean bindable) throws Exception {
        // One Application per process on Android, one per test here: the foreground tracker and the
        // audio router (its headset receivers) register anew.
        Field tracker = ForegroundTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        app.call.audio.AudioRouter.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CommunicationService.class).create();
        ComponentName name = new ComponentName(app, CommunicationService.class);
        if (bindable) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
        } else {
            shadowOf(app).declareComponentUnbindable(name);
        }
        return service.get();
    }

    /** A FragmentActivity host with fragment in its content, brought up to max. */
    void host(Fragment fragment, Lifecycle.State max) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FrameLayout root = new FrameLayout(host.get());
        root.setId(android.R.id.content + 1);
        host.get().setContentView(root);
        host.get().getSupportFragmentManager().beginTransaction().add(root.getId(), fragment, "live")
                .setMaxLifecycle(fragment, max).commitNow();
    }

    /** The service and a host with fragment, which binds it; waits until its bootstrap has read the callback options. */
    CommunicationService start(CommunicationFragmentImpl fragment) throws Exception {
        CommunicationService started = service(true);
        host(fragment, Lifecycle.State.RESUMED);
        assertTrue(await(() -> started.getActiveLayout() == fragment
                && !rest.getRequests(Endpoint.CALLBACK_OPTIONS).isEmpty()));
        return started;
    }

    /** Ends a call still up: the session's socket closing would race the service's destruction. */
    void endCall() throws InterruptedException {
        CommunicationService started = service == null ? null : service.get();
        if (started != null && started.getCallState() != CommunicationService.CallState3.DISCONNECTED) {
            started.endCall();
            await(() -> started.getCallState() == CommunicationService.CallState3.DISCONNECTED);
        }
    }

    void stop() throws Exception {
        if (service != null) {
            // The screens take what the service last told them before the host goes.
            service.get().executor.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        }
        if (host != null) {
            host.pause().stop().destroy();
        }
        if (service != null) {
            // The service's own close after its last fragment went finishes before Android destroys it.
            service.get().executor.submit(() -> { }).get();
            service.destroy();
        }
        if (servers != null) {
            servers.stop();
        } else if (rest != null) {
            rest.stop();
        }
    }

    /** A SessionListener noting, as text, what the service would be told; its client key is the last one set. */
    static final class Listener implements SessionListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile String clientKey;

        @Override public String getJwt() { return "app-token-1"; }
        @Override public String getClientKey() { return clientKey; }
        @Override public void setClientKey(String clientKey) { this.clientKey = clientKey; events.add("clientKey"); }
        @Override public void setMaxWaitTime(int maxWaitTimeMs) { events.add("maxWait " + maxWaitTimeMs); }
        @Override public void onFailure(int resourceId) { events.add("failure " + resourceId); }
        @Override public void onAssociateAssigned(String associateAddress) { events.add("assigned " + associateAddress); }
        @Override public void onUpgrade(String assignedAgent, String conversationKey) { events.add("upgrade " + assignedAgent); }
        @Override public void onQueuePosition(String queuePosition) { events.add("position " + queuePosition); }
        @Override public void onAvatarReceived(String tenantId, String associateAddress, Bitmap avatar) {
            events.add("avatar " + tenantId + " " + associateAddress + " " + (avatar != null));
        }
        @Override public void onAssociateName(String displayName) { events.add("name " + displayName); }
        @Override public void onCallbackInitiated() { events.add("callbackInitiated"); }
        @Override public void onCallbackDeclined() { events.add("callbackDeclined"); }
    }
}
