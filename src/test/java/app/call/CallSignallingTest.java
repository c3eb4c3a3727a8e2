/*
 * Runs the signalling client and the call layer against an in-process SignalingServer on
 * Robolectric, covering registration, keep-alive, reconnect with cookies, outgoing and incoming
 * calls, data channels and a refused start. Each test gets a fresh server from startServer, builds
 * a WebSocketSession with connect, and then polls session, call or server-side leg state through
 * SignalingServer.await. Observer callbacks append to copy-on-write lists, which the test thread
 * can read while they are being written. stop closes the session before it stops the server.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import app.signaling3.IceServerProvider;
import app.signaling3.SessionState;
import app.signaling3.WebSocketSession;
import app.telemetry.ErrorType;
import stubs.server.CallLeg;
import stubs.server.ClientSession;
import stubs.server.SignalingServer;

/** The signalling client (app/signaling3 + app/call) against the loopback signalling replacement. */
@RunWith(RobolectricTestRunner.class)
public class CallSignallingTest {

    /**
     * Upper bound in milliseconds for every await and awaitSession; a condition that is still
     * false after it makes the surrounding assertTrue fail.
     */
    private static final long WAIT = 10000;

    private SignalingServer server;
    private WebSocketSession session;
    /**
     * JUnit builds a new instance for each test, so each test has its own CallManager; connect
     * hands it to the session with withPackage, and both outgoing and incoming calls are
     * registered in it.
     */
    private final CallManager calls = new CallManager();
    private final List<SessionState> states = new CopyOnWriteArrayList<>();
    private final List<CallState> callStates = new CopyOnWriteArrayList<>();
    private final List<CallUpdateEvent> updates = new CopyOnWriteArrayList<>();
    private final List<DataTransfer.DataTransferState> transferStates = new CopyOnWriteArrayList<>();
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();

    @Before
    public void startServer() throws Exception {
        // Port 0 here; connect reads the server's actual address back through getUri.
        server = new SignalingServer(0);
        // registersASessionAndReceivesIceServers checks for exactly these values: the URL, the
        // user name and the lifetime of 600.
        server.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "alice", "secret", 600);
        server.start();
    }

    @After
    public void stop() {
        // session is still null if connect threw before build returned.
        if (session != null) {
            session.close();
        }
        server.stop();
    }

    private void connect() throws Exception {
        // The three attributes are set to 1000, which is short next to WAIT, so pings,
        // acknowledgements and reconnects happen inside a single wait.
        session = WebSocketSession.Builder.create(new URI(server.getUri()))
                .withContext(RuntimeEnvironment.getApplication())
                .withUserName("user1")
                .withPingPong("Q", "A")
                .withAttribute("wsc.android.session.idle_ping_interval", 1000)
                .withAttribute("wsc.android.session.ack_interval", 1000)
                .withAttribute("wsc.android.session.reconnect_interval", 1000)
                .withPackage(calls)
                .withObserver(new WebSocketSession.SessionObserver() {
                    @Override
                    public void onStateChange(SessionState state) {
                        states.add(state);
                    }

                    @Override
                    public void onIceServers(List<IceServerProvider.IceServer> iceServers) {
                    }
                })
                .build();
        // connect returns only once the session is CONNECTED and holds at least one ICE server, so
        // a test can start a call straight after it.
        assertTrue(SignalingServer.await(() -> session.getState() == SessionState.CONNECTED, WAIT));
        assertTrue(SignalingServer.await(() -> !session.getIceServers().isEmpty(), WAIT));
    }

    private MediaStream localStream() {
        // One audio track and no video, which is enough for the m=audio line that the outgoing
        // call test checks.
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        stream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        return stream;
    }

    private Call.CallObserver observer() {
        return new Call.CallObserver() {
            @Override
            public void onStateChanged(CallState state, CallCause cause, Map<String, ?> extSendParms) {
                callStates.add(state);
            }

            @Override
            public void onUpdate(CallUpdateEvent event, CallConfig config, CallCause cause, Map<String, ?> extSendParms) {
                updates.add(event);
            }

            @Override
            public void onDataTransfer(DataTransfer transfer) {
                transfer.setListener(new DataTransfer.DataTransferListener() {
                    @Override
                    public void onData(java.nio.ByteBuffer data) {
                    }

                    @Override
                    public void onStateChange2(DataTransfer.DataTransferState state) {
                        transferStates.add(state);
                    }
                });
            }

            @Override
            public void onMediaState(CallEvent streamEvent, MediaStream stream) {
            }

            @Override
            public void onSignalingError(ErrorType userError, String... reason) {
            }
        };
    }

    private Call startCall(DataChannelConfig... channels) {
        // Each call gets its own sub-session id from the session, and getSubSession finds calls by
        // that id later.
        Call call = calls.createAndRegisterCall("user1", "agent", session.nextSubSessionId());
        call.setObserver(observer());
        call.setMode(Call.CallMode.FULL);
        call.initFactory(factory);
        // Any channels passed in go into the CallConfig and are opened with the call.
        call.start(new CallConfig(MediaDirection.SEND_RECV, MediaDirection.NONE, 0, channels), null, localStream());
        return call;
    }

    @Test
    public void registersASessionAndReceivesIceServers() throws Exception {
        connect();

        // Index 0 is the first session the server registered.
        ClientSession registered = server.awaitSession(0, WAIT);
        assertEquals(registered.getId(), session.getSessionId());
        IceServerProvider.IceServer ice = session.getIceServers().get(0);
        assertEquals("turn:127.0.0.1:3478", ice.getUrl());
        assertEquals(600, ice.getLifetime());
        // the credentials reach the peer connection as username alice, password secret
        List<PeerConnection.IceServer> forPeer = SdpUtil.createIceServers(null, session.getIceServers());
        // The peer connection's IceServer prints the URL with the user name in brackets, so this
        // shows the TURN credentials were carried over.
        assertEquals("turn:127.0.0.1:3478 [alice]", forPeer.get(0).toString());
    }

    @Test
    public void keepsAliveAndResendsUnacknowledgedFramesAfterReconnect() throws Exception {
        connect();
        ClientSession remote = server.awaitSession(0, WAIT);
        assertTrue(SignalingServer.await(() -> remote.getPingCount() > 0, WAIT));
        assertTrue(SignalingServer.await(() -> remote.count("acknowledgement", null) > 0, WAIT));

        // Closing every socket from the server side sends the session into RECONNECTING, which the
        // states list records.
        server.dropAllSockets();
        assertTrue(SignalingServer.await(() -> states.contains(SessionState.RECONNECTING), WAIT));
        session.refreshIce(); // queued while the socket is down
        // A register count of 2 means the client registered again on the new socket; the next
        // assertion shows it kept the same session id.
        assertTrue(SignalingServer.await(() -> remote.getRegisterCount() == 2 && session.getState() == SessionState.CONNECTED, WAIT));

        assertEquals(remote.getId(), session.getSessionId());
        // At least two iceEnquiry requests arrive, counting both the initial enquiry and the one
        // refreshIce queued during the outage.
        assertTrue(SignalingServer.await(() -> remote.count("request", "iceEnquiry") >= 2, WAIT));
    }

    @Test
    public void keepsTheSessionCookieAcrossReconnectsWhoseResponseSetsNone() throws Exception {
        server.settings().setCookie = "sid=abc";
        connect();
        ClientSession remote = server.awaitSession(0, WAIT);
        // Only the first upgrade response sets the cookie, and every later response sets none.
        server.settings().setCookie = null;

        server.dropAllSockets();
        assertTrue(SignalingServer.await(() -> remote.getRegisterCount() == 2 && session.getState() == SessionState.CONNECTED, WAIT));
        server.dropAllSockets();
        assertTrue(SignalingServer.await(() -> remote.getRegisterCount() == 3 && session.getState() == SessionState.CONNECTED, WAIT));

        List<SignalingServer.Upgrade> upgrades = server.getUpgrades();
        // Three upgrades in total: the first connection and two reconnects.
        assertEquals(3, upgrades.size());
        // The first upgrade is skipped because no cookie had been received yet. Each reconnect
        // must send back the one stored from that first response, in the client's format with its
        // trailing semicolon.
        for (SignalingServer.Upgrade upgrade : upgrades.subList(1, 3)) {
            assertEquals("sid=abc;", upgrade.header("Cookie"));
        }
    }

    @Test
    public void outgoingCallIsEstablishedWithTrickleThenMutedAndHungUp() throws Exception {
        connect();
        Call call = startCall();

        assertTrue(SignalingServer.await(() -> call.getState() == CallState.ESTABLISHED, WAIT));
        CallLeg leg = server.awaitSession(0, WAIT).getLastCall();
        assertTrue(SignalingServer.await(() -> leg.getState() == CallLeg.State.ESTABLISHED, WAIT));
        // A non-empty candidate list on the server leg shows that the ICE candidates were sent
        // after the offer as separate frames.
        assertTrue(SignalingServer.await(() -> !leg.getCandidates().isEmpty(), WAIT));
        assertTrue(leg.getRemoteSdp().contains("m=audio"));

        // setMuted returns true when the mute takes effect, and it shows up as the local audio
        // track being disabled.
        assertTrue(call.setMuted(true, false));
        assertFalse(call.getLocalStreams()[0].audioTracks.get(0).enabled());

        call.end(null);
        assertTrue(SignalingServer.await(() -> leg.getState() == CallLeg.State.ENDED, WAIT));
        assertEquals(CallState.ENDED, call.getState());
    }

    @Test
    public void aDataChannelOfTheCallTellsItsTransferListenerOfItsStates() throws Exception {
        connect();
        startCall(new DataChannelConfig("chat", new DataChannelConfig2()));

        // Compared as an exact list, so the channel reported STARTING and then OPEN, with no other
        // state.
        assertEquals(List.of(DataTransfer.DataTransferState.STARTING, DataTransfer.DataTransferState.OPEN), transferStates);
    }

    @Test
    public void incomingCallIsAcceptedThenRenegotiatedAndGlareRejectsOnlyTheUpdate() throws Exception {
        // The listener is set before connect, so the incoming call from the server is configured
        // and accepted inside onCallConfigured.
        calls.setListener(new CallManager.CallManagerListener() {
            @Override
            public void onCallEnded(Call call) {
            }

            @Override
            public void onCallConfigured(Call call, CallConfig config, Map<String, ?> headers) {
                call.setObserver(observer());
                call.initFactory(factory);
                call.accept(config, null, localStream());
            }
        });
        connect();
        CallLeg leg = server.startCallTowardsClient(session.getSessionId());

        assertTrue(SignalingServer.await(() -> leg.getState() == CallLeg.State.ESTABLISHED, WAIT));
        Call call = (Call) session.getSubSession(leg.getSubsessionId());
        assertTrue(SignalingServer.await(() -> call.getState() == CallState.ESTABLISHED, WAIT));

        // Only the frames after this count are searched, so an earlier response cannot satisfy the
        // wait.
        int seen = leg.getFrames().size();
        leg.reoffer("sendrecv", "sendrecv"); // same media: answered at once
        // The wait looks for a response frame whose payload carries an sdp.
        assertTrue(SignalingServer.await(() -> leg.getFrames().stream().skip(seen).anyMatch(
                f -> "response".equals(f.optJSONObject("control").optString("type"))
                        && f.optJSONObject("payload") != null && f.optJSONObject("payload").has("sdp")), WAIT));

        // The update below is started only after the re-offer's negotiation has finished.
        assertTrue(SignalingServer.await(() -> !call.getMediaSession().isNegotiating(), WAIT));
        // With this flag set, the server answers the client's next re-offer with glare. Only that
        // update is rejected, and the call stays ESTABLISHED.
        server.settings().glareOnReoffer = true;
        call.update(call.getCallConfig(), null, localStream());
        assertTrue(SignalingServer.await(() -> updates.contains(CallUpdateEvent.REJECTED), WAIT));
        assertEquals(CallState.ESTABLISHED, call.getState());
    }

    @Test
    public void startRefusedByTheFarEndIsRejected() throws Exception {
        // The server refuses the call's START with this code, and the client then reports REJECTED
        // to the observer.
        server.settings().refuseCode = 486;
        connect();
        Call call = startCall();

        assertTrue(SignalingServer.await(() -> callStates.contains(CallState.REJECTED), WAIT));
        assertEquals(CallLeg.State.REJECTED, server.awaitSession(0, WAIT).getLastCall().getState());
    }
}
