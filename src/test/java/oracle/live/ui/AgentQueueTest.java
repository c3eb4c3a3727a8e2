/*
 * Drives AgentAssociator directly, with LoopbackHost's Listener recording each callback as a
 * string, against the REST replacement's agent queue. Automatic advancing is off, so the queue
 * moves only when a test calls advance. Keep-alives repeat the current position, so the same event
 * arrives many times. distinct() drops these repeats and keeps first-seen order, and that order is
 * what the assertions compare.
 */
package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.WAIT;
import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.live.view.LiveFragment;
import stubs.server.AgentQueue;
import stubs.server.RestModel.Endpoint;
import stubs.server.RestModel.Recorded;
import stubs.server.RestServer;

/** AgentAssociator's context push and agent queue against the loopback REST replacement. */
@RunWith(RobolectricTestRunner.class)
public class AgentQueueTest {

    private final LoopbackHost env = new LoopbackHost();
    private RestServer rest;
    private AgentQueue queue;
    private final LoopbackHost.Listener listener = new LoopbackHost.Listener();
    /**
     * This is the listener's own list, not a copy, so it shows events as they arrive.
     */
    private final List<String> events = listener.events;

    @Before
    public void start() throws Exception {
        // The token passed here is the bearer that the queue join request carries later on.
        rest = env.start(false, "app-token-1");
        queue = rest.queue();
        // the test moves the queue; keep-alives repeat the position every 200 ms (they also let
        // disconnect() on this JVM's HttpURLConnection through, which waits for the next chunk)
        queue.advanceEveryMs = 0;
        queue.keepAliveEveryMs = 200;
        LiveFragment.deviceInfo.setProperty("userName", "user1");
    }

    @After
    public void stop() throws Exception {
        env.stop();
    }

    // The events in order, repeats left out.
    private List<String> distinct() {
        // Keeps the first of each repeated event in its place; for example, clientKey, position 3,
        // position 3, position 2 becomes clientKey, position 3, position 2.
        return events.stream().distinct().collect(Collectors.toList());
    }

    @Test
    public void waitsInTheQueueUntilAnAgentIsAssigned() throws Exception {
        // shortCodeEnabled: the context carries a short code for the user to read out
        LiveFragment.uiOptions.audioHeld = true;
        AgentAssociator associator = new AgentAssociator(listener);
        // The max-wait fetch reports before the context push, which is why maxWait 180000 comes
        // first in the expected order.
        associator.fetchMaxWaitTime();
        associator.startWithAddress(null);

        assertTrue(await(() -> events.contains("position 3")));
        // the context pushed is the device info, under the clientKey the server gave back
        assertEquals(List.of("maxWait 180000", "clientKey", "position 3"), distinct());
        assertEquals("user1", rest.getContexts().get(listener.clientKey).getString("userName"));
        assertTrue(rest.getContexts().get(listener.clientKey).getString("shortCode").matches("[2-9A-HJ-NP-Z]{6}"));
        Recorded join = rest.getRequests(Endpoint.QUEUE).get(0);
        assertEquals(listener.clientKey, join.query("clientKey"));
        assertEquals("app-token-1", join.bearer());
        // The audioHeld option set above shows in the join request as mediaType audio.
        assertEquals("audio", join.query("mediaType"));

        // Two advances take the entry from position 3 to assigned. After the assignment the
        // agent's name and avatar are fetched, and both requests are answered with 200.
        queue.advance();
        assertTrue(await(() -> events.contains("position 2")));
        queue.advance();
        assertTrue(await(() -> events.contains("avatar tenant-1 agent1 true")));
        assertEquals(List.of("maxWait 180000", "clientKey", "position 3", "position 2", "assigned agent1",
                "name Alex Agent", "avatar tenant-1 agent1 true"), distinct());
        assertEquals(AgentQueue.State.ASSIGNED, queue.getEntry(listener.clientKey).getState());
        assertEquals(200, rest.getRequests(Endpoint.AGENT_INFO).get(0).getStatus());
        assertEquals(200, rest.getRequests(Endpoint.AVATAR).get(0).getStatus());
    }

    @Test
    public void aContextPushTurnedAwayByTheGatewayIsSentOnceMore() throws Exception {
        // Only the next context push is answered 503. The recorded 503 and then 200 show that the
        // push was sent once more and the join went ahead.
        rest.failNext(Endpoint.CONTEXT, 503, 1);
        AgentAssociator associator = new AgentAssociator(listener);
        associator.startWithAddress(null);

        assertTrue(await(() -> events.contains("position 3")));
        assertEquals(List.of("clientKey", "position 3"), distinct());
        assertEquals(List.of(503, 200), rest.getRequests(Endpoint.CONTEXT).stream()
                .map(Recorded::getStatus).collect(Collectors.toList()));
    }

    @Test
    public void leavesTheQueue() throws Exception {
        AgentAssociator associator = new AgentAssociator(listener);
        associator.startWithAddress(null);
        assertTrue(await(() -> events.contains("position 3")));

        associator.cancelPending();
        // cancelPending sends the leave request, and the test waits up to WAIT for the server to
        // record it.
        assertTrue(rest.awaitRequests(Endpoint.LEAVE_QUEUE, 1, WAIT));
        Recorded leave = rest.getRequests(Endpoint.LEAVE_QUEUE).get(0);
        assertEquals(200, leave.getStatus());
        assertEquals(listener.clientKey, leave.query("clientKey"));
        assertEquals(AgentQueue.State.LEFT, queue.getEntry(listener.clientKey).getState());
        // leaving is no failure, and nothing more comes from the queue
        queue.advance(2);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("clientKey", "position 3"), distinct());
        assertNull(queue.getEntry(listener.clientKey).getAgent());
    }
}
