/*
 * Runs CommunicationService on its own, with no host activity, and gives it an anonymous
 * CommunicationFragmentImpl that records state and duration callbacks as strings in events. Each
 * test starts fresh loopback servers, points the shared configuration at them, and then waits on
 * events for the call to reach video sharing with a running duration.
 */
package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import app.live.view.LiveFragment;
import stubs.server.RestModel;
import stubs.server.Servers;
import stubs.server.SignalingServer;
import stubs.server.Tls;

/** A call to an agent through CommunicationService against the loopback replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class AgentCallTest {

    private Servers servers;
    private ServiceController<CommunicationService> controller;
    private CommunicationService service;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Tls.trustInThisJvm();
        servers = Servers.start(0);
        servers.rest.seedDefaults("agent1");
        // No caller is ahead in the queue, so the call goes straight to the agent.
        servers.rest.queue().initialAhead = 0;
        servers.signaling.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "user", "secret", 600);
        LiveFragment.liveConfig.setHost(servers.host());
        LiveFragment.liveConfig.setTenantId("tenant-1");
        LiveFragment.liveConfig.setApplicationId("app-1");
        LiveFragment.liveConfig.setToken("");
        LiveFragment.liveConfig.setMeetingCode("MEET01");
        CommunicationFragmentImpl.standaloneMode = true;
        LiveFragment.liveConfig.setUserName("user1");
        controller = Robolectric.buildService(CommunicationService.class).create();
        service = controller.get();
        service.setContext(RuntimeEnvironment.getApplication());
        // The fragment is never attached to an activity, so getContext is overridden:
        // Fragment.getContext returns null when the fragment is detached.
        service.pushCommunicationFragment(new CommunicationFragmentImpl() {
            @Override
            public android.content.Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void onCallStateChanged(CommunicationService.CallState3 state) {
                // The "state " and "duration " prefixes are the exact strings the test matches on.
                events.add("state " + state);
            }

            @Override
            public void onDurationChanged(long duration) {
                events.add("duration " + duration);
            }
        });
    }

    @After
    public void stop() {
        // The service is destroyed before the servers it is connected to are stopped.
        controller.destroy();
        servers.stop();
    }

    @Test
    public void callsAnAgentAndConnects() throws Exception {
        // Starts the bootstrap; as in the host tests, the callback-options request marks that it
        // has finished and a call may start.
        service.startNextScenario(false);
        assertTrue(await(() -> !servers.rest.getRequests(RestModel.Endpoint.CALLBACK_OPTIONS).isEmpty()));
        service.startCall("agent1", false);
        assertTrue(await(() -> events.contains("state SHARE_VIDEO")));
        assertTrue(await(() -> events.stream().anyMatch(e -> e.startsWith("duration "))));
    }
}
