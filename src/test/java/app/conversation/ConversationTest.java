/*
 * Drives a SessionClient against an in-process SignalingServer and checks what the conversation
 * layer sends and what it delivers to its listeners. connect builds the client, waits for
 * CONNECTED, for the server-side session and for an iceEnquiry exchange, and only then creates a
 * video conversation, so every test starts from that state. Inbound traffic is observed through
 * copy-on-write lists filled by callbacks on the client's threads and polled with
 * SignalingServer.await. Outbound traffic is read back from the server's FarEnd and ClientSession
 * frame records. startStream is the shared path to an ESTABLISHED stream that most tests build on,
 * and stop disconnects the client before stopping the server.
 */
package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.PauseState;
import app.live.call.SessionClient;
import app.live.call.WindowManager2;
import listener.EventTag;
import recording.EventType;
import recording.MediaDirective;
import relay.Message;
import relay.RelayListener;
import relay.ReliableRelay;
import stubs.server.CallLeg;
import stubs.server.ClientSession;
import stubs.server.FarEnd;
import stubs.server.Frames;
import stubs.server.SignalingServer;

/** The conversation layer (app/live/call, app/conversation, relay) against the loopback signalling replacement. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Upper bound in milliseconds for each single SignalingServer.await or FarEnd.await; tests
     * that must let retries or several polls play out pass a longer bound instead.
     */
    private static final long WAIT = 10000;

    private SignalingServer server;
    private SessionClient client;
    private ClientSession remote;
    private Conversation conversation;
    /**
     * Filled from callback threads and read by the test thread, hence copy-on-write lists; states
     * keeps the order in which the connection callback reported them.
     */
    private final List<SessionClient.ConnectionState> states = new CopyOnWriteArrayList<>();
    /**
     * Each entry is one formatted line, for example "text agent hello" or "stream_added agent", so
     * tests match whole events with contains; the formats are fixed by the message handler and the
     * conversation listener in connect.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Only non-null messengers are added, so its size counts just the commands that came with one;
     * farEndRequestIsAcceptedOrDeclined picks them by arrival order.
     */
    private final List<CallMessenger> messengers = new CopyOnWriteArrayList<>();
    /**
     * One factory per test instance, shared by localStream and by every stream the test passes to
     * initFactory.
     */
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();

    @Before
    public void connect() throws Exception {
        server = new SignalingServer(0);
        // Registered before start, so the settings are in place before any session connects.
        server.settings().addIceServer(List.of("turn:127.0.0.1:3478"), "alice", "secret", 600);
        server.start();
        // built as ChatUtils.createClient builds it
        client = new SessionClient("user1", server.getUri());
        // Every ConnectionState the client reports lands in states, which the first wait after
        // build polls for CONNECTED.
        client.withConnectionCallback(states::add);
        client.withContext(RuntimeEnvironment.getApplication());
        client.withProperty(SessionClient.ConfigKey.idle_ping_interval, 3000);
        client.withProperty(SessionClient.ConfigKey.busy_ping_interval, 2000);
        client.withProperty(SessionClient.ConfigKey.reconnect_interval, 2000);
        client.withProperty(SessionClient.ConfigKey.force_new_peerconnection, Boolean.TRUE);
        client.withPingPongMessage("Q", "A");
        client.setVolumeLevel(Call2.VolumeLevel.FULL);
        client.withMessageHandler(new EventTag() {
            @Override
            public void onCommand(Conversation c, Call2 call, String from, String command, MediaConfig config,
                                  List<Map<?, ?>> arguments, CallMessenger messenger) {
                // With a MediaConfig the entry shows its video direction, otherwise the argument
                // list: a media_direction relay yields "command agent media_direction sendrecv"
                // and a freeze relay with one map yields "command agent freeze [{x=1}]".
                events.add("command " + from + " " + command + " " + (config != null ? config.getVideoDirection() : arguments));
                if (messenger != null) {
                    messengers.add(messenger);
                }
            }

            @Override
            public void onMessage(Conversation c, String from, String thread, String content) {
                events.add("text " + from + " " + content);
            }

            @Override
            public void onCallEvent(Conversation c, String from, String tag, Map<?, ?> data) {
                events.add("data " + tag + " " + data);
            }

            @Override
            public void onRecordingChanged(boolean recording) {
                events.add("recording " + recording);
            }
        });
        client.build();
        // Three waits in order: the client sees CONNECTED, the server holds session 0, and an
        // iceEnquiry has passed as a request or a response; createVideoCall runs only after all
        // three.
        assertTrue(SignalingServer.await(() -> states.contains(SessionClient.ConnectionState.CONNECTED), WAIT));
        remote = server.awaitSession(0, WAIT);
        assertTrue(SignalingServer.await(() -> remote.count("response", "iceEnquiry") > 0 || remote.count("request", "iceEnquiry") > 0, WAIT));
        conversation = client.createVideoCall();
        // Participant events become the type followed by the participant's title, e.g.
        // "stream_added agent" or "stream_removed other".
        conversation.setListener((type, participant) -> events.add(type + " " + participant.getTitle()));
    }

    @After
    public void stop() {
        // The client goes first, so its disconnect happens while the server is still running.
        client.disconnect();
        server.stop();
    }

    /**
     * One audio track under the stream label is all the local media these tests need to reach
     * ESTABLISHED.
     */
    private MediaStream localStream() {
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        stream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        return stream;
    }

    /**
     * The state listener is set before initFactory and addStreams so no early state is missed;
     * every state is appended to seen, and the method fails the test unless ESTABLISHED shows up
     * within WAIT.
     */
    private Call2 startStream(List<Call2.CallState2> seen) throws Exception {
        Call2 stream = conversation.joinCall(null, new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv), PauseState.createDefault());
        stream.setStateListener((state, data) -> seen.add(state));
        stream.initFactory(factory);
        stream.addStreams(null, localStream());
        assertTrue(SignalingServer.await(() -> seen.contains(Call2.CallState2.ESTABLISHED), WAIT));
        return stream;
    }

    /**
     * The conversation's name is its id, both for getSubSession and in every notify, relay and
     * send frame the far end builds.
     */
    private String conversationId() {
        return ((ConversationImpl) conversation).getName();
    }

    @Test
    public void sessionClientConnectsAndCreatesAConversation() {
        assertNotNull(conversation);
        // The session must hand back this very conversation when asked for it by name.
        assertEquals(conversation, ((ConversationImpl) conversation).getSession2().getSubSession(conversationId()));
        assertEquals("user1", conversation.getPrimaryManager().getTitle());
        // one created with a media configuration of its own gives it to the streams that have none
        MediaConfig audioOnly = new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.inactive);
        // The package handler's createConversation gets audioOnly as its config; the check reads
        // the video direction back through getCallConfig and expects inactive.
        Conversation audio = ((ConversationPackage) ((ConversationImpl) conversation).getHandler())
                .createConversation(null, null, Conversation.MediaType.video, audioOnly);
        assertEquals(MediaConfig.Direction.inactive, audio.getCallConfig().getVideoDirection());
    }

    @Test
    public void audioVideoStreamStartsAfterTheEnquiryAndEndsThenAScreenShareStarts() throws Exception {
        List<Call2.CallState2> seen = new CopyOnWriteArrayList<>();
        Call2 stream = startStream(seen);

        // The enquiry request from the client must carry enquiry_data in its header.
        JSONObject enquiry = server.farEnd().await("request", "enquiry", WAIT);
        assertNotNull(Frames.header(enquiry).opt("enquiry_data"));
        // The newest leg the server recorded; its start request must name this stream's id, the
        // channel "video" and add_stream as its first instruction.
        CallLeg leg = remote.getLastCall();
        JSONObject start = leg.getStartRequest();
        assertEquals(stream.getCallId(), Frames.headerString(start, "stream_id"));
        assertEquals("video", Frames.headerString(start, "conversation_channel"));
        assertEquals("add_stream", Frames.header(start).getJSONArray("instructions").getJSONObject(0).getString("instruction_name"));

        // setParameters(null) is how these tests end a stream: the server leg reaches ENDED, the
        // local listener sees ENDED and the conversation no longer returns the stream by id.
        stream.setParameters(null);
        assertTrue(SignalingServer.await(() -> leg.getState() == CallLeg.State.ENDED, WAIT));
        assertTrue(seen.contains(Call2.CallState2.ENDED));
        assertNull(conversation.getCall(stream.getCallId()));

        List<Call2.CallState2> shareStates = new CopyOnWriteArrayList<>();
        // startCall with no config, after the audio/video stream has ended, is expected to send a
        // start request with stream_type screenshare; the local stream here is empty.
        Call2 share = conversation.startCall(null, null, PauseState.createDefault());
        share.setStateListener((state, data) -> shareStates.add(state));
        share.initFactory(factory);
        share.addStreams(null, factory.createLocalMediaStream("ARDAMS"));
        assertTrue(SignalingServer.await(() -> shareStates.contains(Call2.CallState2.ESTABLISHED), WAIT));
        assertEquals("screenshare", Frames.headerString(remote.getLastCall().getStartRequest(), "stream_type"));
    }

    @Test
    public void streamControlsReachTheFarEnd() throws Exception {
        Call2 stream = startStream(new CopyOnWriteArrayList<>());
        FarEnd farEnd = server.farEnd();

        // Pausing both flags must send a modify request whose first instruction is update_profile
        // and whose header has stream_profile, and the window must then report paused.
        stream.setPauseResume(new MediaDirective(true, true, MediaDirective.MediaDirectionType.pause_resume));
        JSONObject modify = farEnd.await("request", "modify", WAIT);
        assertEquals("update_profile", Frames.header(modify).getJSONArray("instructions").getJSONObject(0).getString("instruction_name"));
        assertTrue(Frames.header(modify).has("stream_profile"));
        assertTrue(stream.getWindow().getPauseInfo().getPauseResume().isPaused());

        // Mute, unmute and close of the window each go out as a reliableRelay frame naming
        // annotate_start, annotate_stop and unfreeze_customer_stream respectively.
        stream.getWindow().setMuted(true);
        assertNotNull(awaitDirective(farEnd, "annotate_start"));
        stream.getWindow().setMuted(false);
        assertNotNull(awaitDirective(farEnd, "annotate_stop"));
        stream.getWindow().close();
        assertNotNull(awaitDirective(farEnd, "unfreeze_customer_stream"));
    }

    private static JSONObject awaitDirective(FarEnd farEnd, String directive) throws InterruptedException {
        // Matches a reliableRelay frame whose header text holds the directive as a quoted JSON
        // string, so "annotate_start" does not match a longer name that merely contains it.
        return farEnd.await(f -> "reliableRelay".equals(Frames.action(f)) && Frames.header(f).toString().contains("\"" + directive + "\""), WAIT);
    }

    @Test
    public void reliableRelayIsAnsweredOrResentOnceThenTimesOut() throws Exception {
        Call2 stream = startStream(new CopyOnWriteArrayList<>());
        // The stream id and target "agent" address the message; the cast relies on createMessage
        // returning a ReliableRelay.
        ReliableRelay answered = (ReliableRelay) conversation.createMessage(stream.getCallId(), "agent", null);
        List<String> told = new CopyOnWriteArrayList<>();
        // One listener serves both relays and records each retry and timeout with its count, so
        // the final list tells them apart only by order.
        RelayListener listener = new RelayListener() {
            @Override
            public void onTimeout(long elapsedTime, int count, Message message) {
                told.add("timeout " + count);
            }

            @Override
            public void onRetry(long elapsedTime, int retriesAttempted, Message message) {
                told.add("retry " + retriesAttempted);
            }
        };
        answered.setRetryListener(listener);
        // With auto-respond still on, the far end answers this relay, and a reliableRelay response
        // must show up among the frames remote lists as sent.
        answered.relayParams("video_layout", List.of());
        assertNotNull(awaitDirective(server.farEnd(), "video_layout"));
        assertTrue(SignalingServer.await(() -> remote.getSent().stream().anyMatch(
                f -> "response".equals(Frames.type(f)) && "reliableRelay".equals(Frames.action(f))), WAIT));

        // From here the far end stays silent, so the second relay can only be resent and finally
        // time out.
        server.farEnd().setAutoRespond(false);
        ReliableRelay unanswered = (ReliableRelay) conversation.createMessage(stream.getCallId(), "agent", null);
        unanswered.setRetryListener(listener);
        unanswered.relayParams("hide_screen_share", List.of());
        // Waits up to 30 s, longer than WAIT, because the timeout comes only after the resend
        // interval has passed.
        assertTrue(SignalingServer.await(() -> told.stream().anyMatch(t -> t.startsWith("timeout")), 30000));
        // The pause lets any extra retry or timeout reach told before the exact list check.
        Thread.sleep(1000);
        // Expected trace: one resend reported as "retry 1", then "timeout 2", and the far end
        // counts exactly two frames with hide_screen_share, the first send plus that resend; the
        // answered relay adds nothing.
        assertEquals(List.of("retry 1", "timeout 2"), told);
        assertEquals(2, server.farEnd().getReceived().stream().filter(f -> Frames.header(f).toString().contains("hide_screen_share")).count());
    }

    @Test
    public void inboundInstructionsEventsAndRelaysReachTheListeners() throws Exception {
        Call2 stream = startStream(new CopyOnWriteArrayList<>());
        FarEnd farEnd = server.farEnd();
        // One participant description, stream agent-av1 with audio and video sendrecv, reused for
        // add, change and remove.
        JSONObject agent = new JSONObject().put("uri", "agent").put("stream_id", "agent-av1").put("stream_type", "audiovideo")
                .put("stream_options", new JSONObject().put("audio", "sendrecv").put("video", "sendrecv"));

        // add_stream for the agent must surface as "stream_added agent"; only after that wait is
        // the agent's window manager fetched.
        farEnd.notify(remote, conversationId(), stream.getCallId(), Map.of("instructions",
                new JSONArray().put(new JSONObject().put("instruction_name", "add_stream").put("participants", new JSONArray().put(agent)))));
        assertTrue(SignalingServer.await(() -> events.contains("stream_added agent"), WAIT));
        WindowManager2 participant = conversation.getWindowManager("agent");
        List<String> presence = new CopyOnWriteArrayList<>();
        // Registered after the add, so presence sees only the later changes to this participant,
        // formatted as type and stream id.
        participant.setPresence((type, id) -> presence.add(type + " " + id));

        // begin_record for participant "*" is expected to raise "recording true".
        farEnd.notify(remote, conversationId(), stream.getCallId(), Map.of("instruction_name", "begin_record", "participant", "*"));
        // Changes a copy of agent with video inactive; copying through toString leaves agent
        // itself at sendrecv for the remove_stream below.
        farEnd.notify(remote, conversationId(), stream.getCallId(), Map.of("event",
                new JSONObject().put("event_name", "stream_changed").put("participants", new JSONArray().put(
                        new JSONObject(agent.toString()).put("stream_options", new JSONObject().put("audio", "sendrecv").put("video", "inactive"))))));
        // A freeze relay sent with false reaches onCommand as "command agent freeze [{x=1}]".
        farEnd.relay(remote, conversationId(), stream.getCallId(), "freeze", List.of(Map.of("x", "1")), false);
        // One relay carrying a text item and a data item; the handler is expected to report "text
        // agent hello" and "data note {k=v}".
        JSONObject relay = new JSONObject().put("from", "agent").put("relayId", "fr-t").put("msgId", "fm-t").put("messages", new JSONArray().put(
                new JSONObject().put("text", new JSONArray().put(new JSONObject().put("thread", "t1").put("content", "hello")))
                        .put("data", new JSONArray().put(new JSONObject().put("tag", "note").put("content", new JSONObject().put("k", "v"))))));
        farEnd.send(remote, "message", "relay", conversationId(), stream.getCallId(), Map.of("relay", relay));
        farEnd.notify(remote, conversationId(), stream.getCallId(), Map.of("instructions",
                new JSONArray().put(new JSONObject().put("instruction_name", "remove_stream").put("participants", new JSONArray().put(agent)))));

        // The agent keeps its first stream, so only its own listener hears of the one that went.
        assertTrue(SignalingServer.await(() -> presence.contains("stream_removed agent-av1"), WAIT));
        assertFalse(events.contains("stream_removed agent"));
        assertTrue(events.contains("recording true"));
        assertTrue(events.contains("command agent freeze [{x=1}]"));
        assertTrue(events.contains("text agent hello"));
        assertTrue(events.contains("data note {k=v}"));
        assertTrue(presence.containsAll(List.of("stream_changed agent-av1", "stream_removed agent-av1")));
        // After removal the agent's window manager no longer holds agent-av1.
        assertNull(participant.getWindow("agent-av1"));
    }

    @Test
    public void eachListedInstructionActsOnlyOnItsOwnParticipants() throws Exception {
        Call2 stream = startStream(new CopyOnWriteArrayList<>());
        JSONObject guest = new JSONObject().put("uri", "guest").put("stream_id", "guest-av1");
        JSONObject other = new JSONObject().put("uri", "other").put("stream_id", "other-av1");

        // One notification carrying two instructions, each with its own participant list:
        // add_stream must touch only guest and remove_stream only other.
        server.farEnd().notify(remote, conversationId(), stream.getCallId(), Map.of("instructions", new JSONArray()
                .put(new JSONObject().put("instruction_name", "add_stream").put("participants", new JSONArray().put(guest)))
                .put(new JSONObject().put("instruction_name", "remove_stream").put("participants", new JSONArray().put(other)))));
        // Waits for the second instruction's event; the first must then already be present.
        assertTrue(SignalingServer.await(() -> events.contains("stream_removed other"), WAIT));
        assertTrue(events.contains("stream_added guest"));
        assertFalse(events.contains("stream_removed guest"));
        assertFalse(events.contains("stream_added other"));
        // The added guest stream is reachable as a window under guest-av1.
        assertNotNull(conversation.getWindowManager("guest").getWindow("guest-av1"));
    }

    @Test
    public void aStreamCreatedAfterAnEarlierOneEndedLeavesTheLiveStreamInPlace() throws Exception {
        Call2 first = startStream(new CopyOnWriteArrayList<>());
        Call2 second = startStream(new CopyOnWriteArrayList<>());
        // Ends the first of two live streams; the second must survive untouched.
        first.setParameters(null);
        assertNull(conversation.getCall(first.getCallId()));

        Call2 third = conversation.joinCall(null, new MediaConfig(MediaConfig.Direction.sendrecv, MediaConfig.Direction.sendrecv), PauseState.createDefault());
        // The new stream gets an id different from the live one, and both stay retrievable by id
        // as the same objects.
        assertNotEquals(second.getCallId(), third.getCallId());
        assertSame(second, conversation.getCall(second.getCallId()));
        assertSame(third, conversation.getCall(third.getCallId()));
    }

    @Test
    public void farEndRequestIsAcceptedOrDeclined() throws Exception {
        Call2 stream = startStream(new CopyOnWriteArrayList<>());
        FarEnd farEnd = server.farEnd();

        // Sent with true, so onCommand receives a messenger; the config's video direction gives
        // "command agent media_direction sendrecv".
        farEnd.relay(remote, conversationId(), stream.getCallId(), "media_direction",
                List.of(Map.of("audio", "sendrecv", "video", "sendrecv")), true);
        assertTrue(SignalingServer.await(() -> messengers.size() == 1, WAIT));
        assertTrue(events.contains("command agent media_direction sendrecv"));
        // accept answers with a reliableRelay response whose header contains "accepted".
        messengers.get(0).accept();
        JSONObject accepted = farEnd.await("response", "reliableRelay", WAIT);
        assertTrue(Frames.header(accepted).toString().contains("accepted"));

        farEnd.relay(remote, conversationId(), stream.getCallId(), "add_stream", List.of(), true);
        assertTrue(SignalingServer.await(() -> messengers.size() == 2, WAIT));
        // decline answers with a reliableRelay error whose reason header equals the given constant
        // and whose header contains "declined".
        messengers.get(1).decline(CallMessenger.MSG_DISALLOW_ADD_STREAM);
        JSONObject declined = farEnd.await("error", "reliableRelay", WAIT);
        assertEquals(CallMessenger.MSG_DISALLOW_ADD_STREAM, Frames.headerString(declined, "reason"));
        assertTrue(Frames.header(declined).toString().contains("declined"));
    }

    @Test
    public void errorToARelayRequestEndsItsRetries() throws Exception {
        Call2 stream = startStream(new CopyOnWriteArrayList<>());
        List<String> told = new CopyOnWriteArrayList<>();
        // Answers every reliableRelay with an error built from the normal relay response and
        // returns null for any other frame.
        server.farEnd().setResponder((session, frame) -> "reliableRelay".equals(Frames.action(frame))
                ? errorOf(server.farEnd().relayResponse(frame)) : null);
        ReliableRelay relay = (ReliableRelay) conversation.createMessage(stream.getCallId(), "agent", null);
        relay.setRetryListener(new RelayListener() {
            @Override
            public void onTimeout(long elapsedTime, int count, Message message) {
                told.add("timeout");
            }

            @Override
            public void onRetry(long elapsedTime, int retriesAttempted, Message message) {
                told.add("retry");
            }
        });
        relay.relayParams("video_layout", List.of());
        // Waits a fixed 12 s and then requires that neither a retry nor a timeout was reported:
        // the error answer must end the relay at once.
        Thread.sleep(12000);
        assertEquals(List.of(), told);
    }

    /**
     * Rewrites the response in place into an error with control type error, header error_code 406
     * and reason "Not Acceptable", and returns the same object.
     */
    private static JSONObject errorOf(JSONObject response) {
        Frames.put(Frames.control(response), "type", "error");
        Frames.put(Frames.header(response), "error_code", 406);
        Frames.put(Frames.header(response), "reason", "Not Acceptable");
        return response;
    }
}
