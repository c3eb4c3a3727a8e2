package oracle.live.ui;

import static oracle.live.ui.LoopbackHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.RestModel.Endpoint;
import stubs.server.RestModel.RejectRequest;
import stubs.server.RestServer;

/** CallCancelSender's reject and its retries against the loopback REST replacement. */
@RunWith(RobolectricTestRunner.class)
public class CallRejectTest {

    private final LoopbackHost env = new LoopbackHost();
    private RestServer rest;

    @Before
    public void start() throws Exception {
        rest = env.start(false, "app-token-1");
        // the retry counter is static: a chain cut off by an earlier test in this JVM must not eat the budget
        java.lang.reflect.Field retries = CallCancelSender.class.getDeclaredField("rejectRetries");
        retries.setAccessible(true);
        retries.setInt(null, 0);
    }

    @After
    public void stop() throws Exception {
        env.stop();
    }

    // Each attempt as "conversationId reason status", once the main looper has run for a while
    // after `count` attempts were answered (so a further retry would show).
    private List<String> attempts(int count) throws InterruptedException {
        assertTrue(await(() -> rest.getRejects().stream().filter(r -> r.status >= 0).count() >= count));
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return rest.getRejects().stream().map(r -> r.conversationId + " " + r.reason + " " + r.status)
                .collect(Collectors.toList());
    }

    @Test
    public void aRejectIsRetriedOnFailure() throws Exception {
        CallCancelSender sender = new CallCancelSender();
        rest.failNext(Endpoint.REJECT, 503, 2);
        sender.postReject("482913", "declined");
        assertEquals(List.of("482913 declined 503", "482913 declined 503", "482913 declined 200"), attempts(3));

        // a later reject that keeps failing gets the whole budget again: three retries, then it stops
        rest.clearRequests();
        rest.failNext(Endpoint.REJECT, 500, 10);
        sender.postReject("771204", "declined");
        assertEquals(List.of("771204 declined 500", "771204 declined 500", "771204 declined 500",
                "771204 declined 500"), attempts(4));
        for (RejectRequest r : rest.getRejects()) {
            assertEquals("tenant-1", r.tenantId);
        }
        assertEquals("Bearer app-token-1", rest.getRequests(Endpoint.REJECT).get(0).header("Authorization"));
    }

    @Test
    public void aFailedRejectIsRetriedForItsOwnConversation() throws Exception {
        CallCancelSender sender = new CallCancelSender();
        rest.failNext(Endpoint.REJECT, 503, 1);
        // the second reject is posted before the first one's failure comes back
        sender.postReject("482913", "declined");
        sender.postReject("771204", "declined");
        assertEquals(List.of("482913 declined 503", "771204 declined 200", "482913 declined 200"), attempts(3));
    }
}
