// Loopback replacement of the signalling server for runs and tests: a Tyrus (Grizzly) WebSocket
// server on 127.0.0.1 that speaks the client's {control, header, payload} protocol.
package stubs.server;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.HttpServerFilter;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.strategies.WorkerThreadIOStrategy;
import org.glassfish.tyrus.container.grizzly.server.WebSocketAddOn;
import org.glassfish.tyrus.core.HandshakeException;
import org.glassfish.tyrus.core.TyrusWebSocketEngine;
import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.ServerContainer;
import org.glassfish.tyrus.spi.WebSocketEngine;
import org.json.JSONObject;

/** The loopback signalling server: lifecycle, sockets, register package, routing, and the test API. */
public final class SignalingServer {
    public static final String PATH = "/ws/webrtc/cloud";
    public static final String SUBPROTOCOL = "webrtc.example";
    // System property read by the no-argument constructor for the port (0 = any free port).
    public static final String PORT_PROPERTY = "stubs.server.port";
    private static final String HOST = "127.0.0.1";

    // Set by the upgrade and read by onOpen on the same Grizzly worker thread.
    private static final ThreadLocal<Upgrade> UPGRADE = new ThreadLocal<>();
    private static final ThreadLocal<Connection<?>> CONNECTION = new ThreadLocal<>();

    private final int requestedPort;
    private final SSLContext sslContext;
    private final ServerSettings settings = new ServerSettings();
    private final FarEnd farEnd = new FarEnd(this);
    private final Map<String, ClientSession> sessions = new ConcurrentHashMap<>();
    private final List<ClientSession> sessionList = new CopyOnWriteArrayList<>();
    private final Set<Session> sockets = ConcurrentHashMap.newKeySet();
    private final List<Upgrade> upgrades = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private ScheduledExecutorService timer;
    private HttpServer http;
    private HttpHandler httpHandler;
    private volatile int port = -1;

    /** The request headers and query of one WebSocket upgrade. */
    public static final class Upgrade {
        public final Map<String, List<String>> headers;
        public final String query;

        Upgrade(Map<String, List<String>> headers, String query) {
            Map<String, List<String>> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            h.putAll(headers);
            this.headers = Collections.unmodifiableMap(h);
            this.query = query;
        }

        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        // The Authorization header, e.g. "Bearer: abc".
        public String authorization() {
            return header("Authorization");
        }

        // The token of "Bearer: <token>" (or "Bearer <token>"), or null.
        public String token() {
            String a = authorization();
            if (a == null || !a.regionMatches(true, 0, "Bearer", 0, 6)) {
                return null;
            }
            String t = a.substring(6);
            return (t.startsWith(":") ? t.substring(1) : t).trim();
        }

        @Override
        public String toString() {
            return "Upgrade{query=" + query + ", headers=" + headers + "}";
        }
    }

    // Port from the system property #PORT_PROPERTY (default 0, any free port).
    public SignalingServer() {
        this(Integer.getInteger(PORT_PROPERTY, 0));
    }

    public SignalingServer(int port) {
        this(port, null);
    }

    // With an SSLContext the listener serves wss:// (Grizzly SSLEngineConfigurator in server mode).
    public SignalingServer(int port, SSLContext sslContext) {
        this.requestedPort = port;
        this.sslContext = sslContext;
    }

    public ServerSettings settings() {
        return settings;
    }

    // Serves plain HTTP(S) requests (anything but the WebSocket upgrade) on this listener, e.g.
    // RestServer.handler(): the client builds https:// and wss:// URLs from one host:port. Call
    // before start().
    public SignalingServer setHttpHandler(HttpHandler handler) {
        this.httpHandler = handler;
        return this;
    }

    public FarEnd farEnd() {
        return farEnd;
    }

    // The bound port; -1 before start().
    public int getPort() {
        return port;
    }

    // ws://127.0.0.1:port/ws/webrtc/cloud (wss:// with an SSLContext).
    public String getUri() {
        return (sslContext != null ? "wss" : "ws") + "://" + HOST + ":" + port + PATH;
    }

    public synchronized SignalingServer start() throws IOException {
        if (http != null) {
            return this;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "signalling-stub-timer");
            t.setDaemon(true);
            return t;
        });
        Container container = new Container();
        ServerEndpointConfig config = ServerEndpointConfig.Builder.create(SocketEndpoint.class, PATH)
                .subprotocols(Collections.singletonList(SUBPROTOCOL))
                .configurator(new Handshake())
                .build();
        try {
            container.register(config);
        } catch (DeploymentException e) {
            throw new IOException(e);
        }
        NetworkListener listener = new NetworkListener("signalling-stub", HOST, requestedPort);
        if (sslContext != null) {
            listener.setSecure(true);
            listener.setSSLEngineConfig(new SSLEngineConfigurator(sslContext, false, false, false));
        }
        listener.getKeepAlive().setIdleTimeoutInSeconds(-1);
        listener.getTransport().setIOStrategy(WorkerThreadIOStrategy.getInstance());
        listener.registerAddOn(addOn(container));
        HttpServer server = new HttpServer();
        server.addListener(listener);
        if (httpHandler != null) {
            server.getServerConfiguration().addHttpHandler(httpHandler, "/");
        }
        server.start();
        http = server;
        port = listener.getPort();
        log("listening on " + getUri());
        return this;
    }

    public synchronized void stop() {
        if (http == null) {
            return;
        }
        for (Session s : sockets) {
            try {
                s.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Server stopping"));
            } catch (IOException | RuntimeException ignored) {
                // closing anyway
            }
        }
        http.shutdownNow();
        http = null;
        timer.shutdownNow();
    }

    // ---- test API

    // Sessions in creation order.
    public List<ClientSession> getSessions() {
        return new ArrayList<>(sessionList);
    }

    public ClientSession getSession(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    // The index-th session created (0 = first), waiting for it up to the timeout; null if none.
    public ClientSession awaitSession(int index, long timeoutMs) throws InterruptedException {
        await(() -> sessionList.size() > index, timeoutMs);
        return sessionList.size() > index ? sessionList.get(index) : null;
    }

    // Every upgrade request seen (headers such as Authorization and Cookie, query), oldest first.
    public List<Upgrade> getUpgrades() {
        return new ArrayList<>(upgrades);
    }

    // Number of WebSocket connections currently open.
    public int getOpenSocketCount() {
        return sockets.size();
    }

    // Drops every TCP connection without a WebSocket close frame (the client sees 1006).
    public void dropAllSockets() {
        for (Session s : new ArrayList<>(sockets)) {
            dropSocket(s);
        }
    }

    // Drops one session's TCP connection without a close frame.
    public void dropSocket(String sessionId) {
        ClientSession cs = getSession(sessionId);
        if (cs != null && cs.socket() != null) {
            dropSocket(cs.socket());
        }
    }

    private void dropSocket(Session s) {
        Connection<?> c = (Connection<?>) s.getUserProperties().get("connection");
        if (c != null) {
            c.closeSilently();
        } else {
            try {
                s.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "dropped"));
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    // Closes one session's socket with a WebSocket close code (1000, 1001, 1008, 4xxx...).
    public void closeSocket(String sessionId, int code, String reason) throws IOException {
        ClientSession cs = getSession(sessionId);
        if (cs != null) {
            cs.closeSocket(code, reason);
        }
    }

    // Starts a call towards the client in the "call" package with an audio+video offer.
    public CallLeg startCallTowardsClient(String sessionId) {
        return startCallTowardsClient(sessionId, "call", null, null, "sendrecv", "sendrecv");
    }

    // Starts a call towards the client: REQUEST start with an offer built here. A null subsessionId
    // gets a new one; streamId adds stream_id/stream_type (conversation streams); a null direction
    // leaves that m-section out.
    public CallLeg startCallTowardsClient(String sessionId, String pkg, String subsessionId, String streamId,
                                          String audioDirection, String videoDirection) {
        ClientSession cs = getSession(sessionId);
        if (cs == null) {
            throw new IllegalArgumentException("No session " + sessionId);
        }
        String sub = subsessionId != null ? subsessionId : "srv-call-" + nextId();
        return CallLeg.towardsClient(cs, pkg, sub, streamId, audioDirection, videoDirection);
    }

    // Sends MESSAGE relayFailed (register package); the client then enquires ICE servers again.
    public void sendRelayFailed(String sessionId) {
        ClientSession cs = getSession(sessionId);
        if (cs != null) {
            cs.send(Frames.create("message", "relayFailed", "register", sessionId, cs.getTag(), null));
        }
    }

    // Polls the condition every 10 ms until it holds or the timeout passes; returns its last value.
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    // ---- internals

    int nextId() {
        return ids.incrementAndGet();
    }

    ScheduledExecutorService timer() {
        return timer;
    }

    void log(String text) {
        if (settings.log) {
            System.err.println("[signalling-stub] " + text);
        }
    }

    private void onText(Session socket, String text) {
        ClientSession cs = (ClientSession) socket.getUserProperties().get("client");
        if (text.equals(settings.pingText)) {
            if (cs != null) {
                cs.countPing();
                cs.sendRaw(settings.pongText);
            } else {
                synchronized (socket) {
                    try {
                        socket.getBasicRemote().sendText(settings.pongText);
                    } catch (IOException ignored) {
                        // socket gone
                    }
                }
            }
            return;
        }
        log("< " + (cs == null ? "?" : cs.getId()) + " " + text);
        JSONObject frame = Frames.parse(text);
        if (frame == null) {
            log("not JSON, ignored: " + text);
            return;
        }
        boolean connect = "register".equals(Frames.pkg(frame)) && "request".equals(Frames.type(frame))
                && "connect".equals(Frames.action(frame));
        boolean newSession = false;
        if (connect) {
            ClientSession known = getSession(Frames.sessionId(frame));
            newSession = known == null;
            cs = known != null ? known : newSession();
            cs.attach(socket, (Upgrade) socket.getUserProperties().get("upgrade"));
            socket.getUserProperties().put("client", cs);
        } else if (cs == null) {
            cs = getSession(Frames.sessionId(frame));
            if (cs == null) {
                log("frame before register, ignored: " + text);
                return;
            }
        }
        cs.onInbound(frame, newSession);
    }

    private ClientSession newSession() {
        int n = nextId();
        String id = String.format("sess-%d-%08x", n, (int) (Math.random() * Integer.MAX_VALUE));
        ClientSession cs = new ClientSession(this, id, "reg-" + n);
        sessions.put(id, cs);
        sessionList.add(cs);
        return cs;
    }

    // Routes one new (non-duplicate, non-acknowledgement) client frame by package.
    void dispatch(ClientSession cs, JSONObject f, boolean newSession) {
        String pkg = Frames.pkg(f);
        String type = Frames.type(f);
        String action = Frames.action(f);
        if ("register".equals(pkg)) {
            if ("request".equals(type) && "connect".equals(action)) {
                cs.onRegister(f, !newSession);
            } else if ("request".equals(type) && "iceEnquiry".equals(action)) {
                JSONObject r = Frames.reply(f, "response");
                Frames.put(Frames.control(r), "message_state", "final");
                Frames.put(Frames.header(r), "response_code", 200);
                Frames.put(Frames.payload(r), "iceServers", settings.iceServersJson());
                cs.send(r);
            } else if ("request".equals(type)) {
                JSONObject e = Frames.reply(f, "error");
                Frames.put(Frames.header(e), "error_code", 501);
                Frames.put(Frames.header(e), "reason", "Not implemented");
                cs.send(e);
            }
            return;
        }
        if ("call".equals(pkg) || "conversation".equals(pkg)) {
            CallLeg leg = callLegFor(cs, f);
            if (leg != null) {
                leg.onClientFrame(f);
            }
            if ("conversation".equals(pkg)) {
                farEnd.onFrame(cs, f, leg != null);
            } else if (leg == null) {
                log("call frame for no known call: " + f);
            }
            return;
        }
        log("frame for unknown package " + pkg + " recorded only");
    }

    // The call a call/conversation frame belongs to (a START opens one); null for a
    // conversation-level frame.
    private CallLeg callLegFor(ClientSession cs, JSONObject f) {
        String type = Frames.type(f);
        String action = Frames.action(f);
        String key = CallLeg.key(f);
        CallLeg leg = cs.getCall(key);
        if ("request".equals(type) && "start".equals(action)) {
            if (leg == null || leg.isFinished()) {
                leg = CallLeg.fromClient(cs, f);
                cs.putCall(leg);
            }
            return leg;
        }
        if (leg == null) {
            return null;
        }
        boolean callAction = "start".equals(action) || "prack".equals(action) || "trickle".equals(action)
                || "complete".equals(action) || "shutdown".equals(action);
        if (!callAction) {
            return null;
        }
        if (leg.isFinished() && !"call".equals(Frames.pkg(f))) {
            return null;
        }
        return leg;
    }

    void onEstablished(CallLeg leg) {
        ClientSession cs = null;
        for (ClientSession s : sessionList) {
            if (s.getCall(leg.getKey()) == leg) {
                cs = s;
            }
        }
        if (cs != null && "conversation".equals(leg.getPackage()) && settings.completeStreamInConversation) {
            farEnd.onStreamEstablished(cs, leg);
        }
    }

    // ---- Tyrus/Grizzly wiring

    // Tyrus's WebSocketAddOn (its constructor is package-private) plus a filter that tags the
    // Grizzly connection.
    private static AddOn addOn(ServerContainer container) throws IOException {
        AddOn tyrus;
        try {
            Constructor<WebSocketAddOn> c = WebSocketAddOn.class.getDeclaredConstructor(ServerContainer.class, String.class);
            c.setAccessible(true);
            tyrus = c.newInstance(container, "/");
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the Tyrus add-on", e);
        }
        return (listener, builder) -> {
            tyrus.setup(listener, builder);
            // Tyrus inserted its filter just before HttpServerFilter; ours goes before Tyrus's.
            builder.add(builder.indexOfType(HttpServerFilter.class) - 1, new BaseFilter() {
                @Override
                public NextAction handleRead(FilterChainContext ctx) throws IOException {
                    CONNECTION.set(ctx.getConnection());
                    return ctx.getInvokeAction();
                }
            });
        };
    }

    /** A Tyrus server container whose engine serves the endpoint under the root context. */
    private static final class Container extends TyrusServerContainer {
        private final TyrusWebSocketEngine engine = TyrusWebSocketEngine.builder(this).build();

        Container() {
            super(Collections.<Class<?>>emptySet());
        }

        @Override
        public void register(Class<?> endpointClass) throws DeploymentException {
            engine.register(endpointClass, "/");
        }

        @Override
        public void register(ServerEndpointConfig config) throws DeploymentException {
            engine.register(config, "/");
        }

        @Override
        public WebSocketEngine getWebSocketEngine() {
            return engine;
        }
    }

    /** Records the upgrade, sets the cookie, and refuses a wrong token with HTTP 401. */
    private final class Handshake extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
            Upgrade u = new Upgrade(request.getHeaders(), request.getQueryString());
            upgrades.add(u);
            log("upgrade " + u);
            String required = settings.requiredToken;
            if (required != null && !required.equals(u.token())) {
                SignalingServer.<RuntimeException>sneakyThrow(new HandshakeException(401, "Unauthorized"));
            }
            if (settings.setCookie != null) {
                response.getHeaders().put("Set-Cookie", Collections.singletonList(settings.setCookie));
            }
            UPGRADE.set(u);
        }

        @Override
        public <T> T getEndpointInstance(Class<T> endpointClass) {
            return endpointClass.cast(new SocketEndpoint());
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    /** The server endpoint; per-socket state lives in the Session's user properties. */
    public final class SocketEndpoint extends Endpoint {
        @Override
        public void onOpen(Session socket, EndpointConfig config) {
            Upgrade u = UPGRADE.get();
            UPGRADE.remove();
            if (u != null) {
                socket.getUserProperties().put("upgrade", u);
            }
            Connection<?> c = CONNECTION.get();
            if (c != null) {
                socket.getUserProperties().put("connection", c);
            }
            socket.setMaxIdleTimeout(0);
            sockets.add(socket);
            socket.addMessageHandler(String.class, text -> onText(socket, text));
            log("socket open " + socket.getId());
        }

        @Override
        public void onClose(Session socket, CloseReason reason) {
            sockets.remove(socket);
            ClientSession cs = (ClientSession) socket.getUserProperties().get("client");
            if (cs != null) {
                cs.detach(socket);
            }
            log("socket closed " + socket.getId() + " " + reason);
        }

        @Override
        public void onError(Session socket, Throwable error) {
            log("socket error " + socket.getId() + " " + error);
        }
    }

    // Starts the server: args = [port] [key=value ...] (see ServerSettings.apply); prints the port
    // on the first line and the URL on the second, then runs until killed.
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 0);
        SignalingServer server = new SignalingServer(port);
        for (int i = 1; i < args.length; i++) {
            server.settings().apply(args[i]);
        }
        server.start();
        System.out.println(server.getPort());
        System.out.println(server.getUri());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
