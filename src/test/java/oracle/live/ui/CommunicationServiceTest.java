/*
 * Checks CommunicationService as Robolectric builds it, apart from the loopback servers in the
 * first test. Binding returns a LocalBinder that exposes the same instance the static getInstance
 * returns, and the peer connection factory appears within WAIT ms. The second test uses
 * LoopbackHost with an unbindable service and removes the fragment, expecting the binding to be
 * released once.
 */
package oracle.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.SignalingServer;

/** CommunicationService started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {

    private static final long WAIT = 10000;

    @Test
    public void startsInitialisesTheMediaFactoryAndBinds() throws Exception {
        ServiceController<CommunicationService> controller = Robolectric.buildService(CommunicationService.class).create();
        CommunicationService service = controller.get();

        CommunicationService.LocalBinder binder = (CommunicationService.LocalBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());
        assertSame(service, CommunicationService.getInstance());
        // The factory may not be set when create returns, so it is polled for up to WAIT ms
        // instead of asserted at once.
        assertTrue(SignalingServer.await(() -> service.peerConnectionFactory != null, WAIT));
        controller.destroy();
    }

    @Test
    public void aFragmentGoneBeforeTheServiceConnectsUnbindsIt() throws Exception {
        LoopbackHost env = new LoopbackHost();
        // the service never connects
        env.service(false);
        CommunicationFragmentImpl fragment = new CommunicationFragmentImpl();
        env.host(fragment, Lifecycle.State.CREATED);
        // commitNow removes the fragment at once, while its bind request can still never reach the
        // unbindable service.
        env.host.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        // Exactly one connection was unbound: the fragment's removal released its pending bind.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        env.stop();
    }
}
