// Loopback replacement of the REST service for runs and tests: the HTTPS endpoints the library
// calls (bootstrap, agent queue, callbacks, rejects, KYC), answered from the server's own state.
package stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.json.JSONObject;

import stubs.server.RestModel.Application;
import stubs.server.RestModel.Endpoint;
import stubs.server.RestModel.KycOutcome;
import stubs.server.RestModel.Meeting;
import stubs.server.RestModel.Recorded;
import stubs.server.RestModel.Token;
import stubs.server.RestModel.TokenKind;
import stubs.server.RestModel.Verification;

/** The loopback REST service: lifecycle, routing, the endpoints, and the test API. */
public final class RestServer {
    // System property read by the no-argument constructor for the port (0 = any free port).
    public static final String PORT_PROPERTY = "stubs.rest.port";
    private static final String HOST = "127.0.0.1";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private final SSLContext sslContext;
    private final AgentQueue queue = new AgentQueue();
    private final Map<String, Map<String, Application>> tenants = new LinkedHashMap<>();
    private final Map<String, Meeting> meetings = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> contexts = new ConcurrentHashMap<>();
    private final List<Verification> verifications = new CopyOnWriteArrayList<>();
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private final Map<Endpoint, List<Integer>> failures = new EnumMap<>(Endpoint.class);
    private final Map<Endpoint, Long> delays = new ConcurrentHashMap<>();
    // Translations and callback options come with the host's access token, which is empty when the
    // app is not configured (the meeting's jwt authorises only the other requests): served without one.
    private final Set<Endpoint> open = Collections.synchronizedSet(EnumSet.of(Endpoint.TOKEN, Endpoint.LOCALE,
            Endpoint.CALLBACK_OPTIONS));
    // Lifetime of issued diagnostics/meeting/KYC tokens.
    public volatile long tokenLifetimeMs = 3_600_000;
    public volatile boolean log = Boolean.getBoolean("stubs.server.log");
    private KycOutcome kycOutcome = KycOutcome.SUCCESS;
    private int kycPendingPolls;
    private int kycResultNotFound;
    private HttpsServer https;
    private ExecutorService executor;
    private ScheduledExecutorService timer;
    private volatile int port = -1;

    // Port from the system property #PORT_PROPERTY (default 0), TLS from Tls.serverContext().
    public RestServer() throws Exception {
        this(Integer.getInteger(PORT_PROPERTY, 0), Tls.serverContext());
    }

    // Own HttpsServer on 127.0.0.1:port (0 = free port). A null context means no listener of its
    // own: the server is then reached through handler() on another listener (see Servers).
    public RestServer(int port, SSLContext sslContext) {
        this.requestedPort = port;
        this.sslContext = sslContext;
    }

    public synchronized RestServer start() throws IOException {
        if (timer != null) {
            return this;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "rest-stub-timer"));
        timer.scheduleWithFixedDelay(queue::tick, 100, 100, TimeUnit.MILLISECONDS);
        if (sslContext != null) {
            executor = Executors.newCachedThreadPool(r -> daemon(r, "rest-stub"));
            https = HttpsServer.create(new InetSocketAddress(HOST, requestedPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            https.setExecutor(executor);
            https.createContext("/", ex -> handle(new RestExchange.Jdk(ex)));
            https.start();
            port = https.getAddress().getPort();
        }
        log("started on port " + port);
        return this;
    }

    public synchronized void stop() {
        if (timer == null) {
            return;
        }
        queue.closeAll();
        if (https != null) {
            https.stop(0);
            executor.shutdownNow();
            https = null;
        }
        timer.shutdownNow();
        timer = null;
    }

    // The bound port (or the shared one); -1 before start().
    public int getPort() {
        return port;
    }

    void setSharedPort(int port) {
        this.port = port;
    }

    // The LiveConfig host value for this server: "127.0.0.1:port".
    public String getHost() {
        return HOST + ":" + port;
    }

    // A Grizzly handler serving these endpoints on another listener (SignalingServer.setHttpHandler).
    public HttpHandler handler() {
        return new HttpHandler("rest-stub") {
            @Override
            public void service(Request request, Response response) throws Exception {
                handle(new RestExchange.Grizzly(request, response));
            }
        };
    }

    // ---- test API: state

    // One tenant "tenant-1" with application "app-1" (access token "app-token-1"), meeting
    // "MEET01", and an agent at agentAddress; the queue starts two places back and advances every 3 s.
    public RestServer seedDefaults(String agentAddress) {
        addApplication("tenant-1", "app-1", "app-token-1");
        addMeeting("MEET01", "tenant-1", "app-1", "Stub meeting", "[\"" + agentAddress + "\"]");
        queue.addAgent("tenant-1", agentAddress, "Alex Agent");
        queue.initialAhead = 2;
        queue.advanceEveryMs = 3000;
        return this;
    }

    // Adds an application; its access token is accepted for its tenant (null = a generated one).
    public synchronized Application addApplication(String tenantId, String applicationId, String accessToken) {
        String t = accessToken != null ? accessToken : "app-" + random();
        Application a = new Application(tenantId, applicationId, t);
        tenants.computeIfAbsent(tenantId, k -> new LinkedHashMap<>()).put(applicationId, a);
        tokens.put(t, new Token(t, TokenKind.APPLICATION, tenantId, applicationId, Long.MAX_VALUE));
        return a;
    }

    public synchronized Application getApplication(String tenantId, String applicationId) {
        Map<String, Application> apps = tenants.get(tenantId);
        return apps == null ? null : apps.get(applicationId);
    }

    // participants: the string the client stores as deviceInfo "participants".
    public Meeting addMeeting(String code, String tenantId, String applicationId, String title, String participants) {
        Meeting m = new Meeting(code, tenantId, applicationId, title, participants);
        meetings.put(code, m);
        return m;
    }

    public Meeting getMeeting(String code) {
        return meetings.get(code);
    }

    public void removeMeeting(String code) {
        meetings.remove(code);
    }

    // Accepts a token (e.g. the LiveConfig KYC token); null tenant/application = any.
    public Token addToken(String value, String tenantId, String applicationId) {
        Token t = new Token(value, TokenKind.TEST, tenantId, applicationId, Long.MAX_VALUE);
        tokens.put(value, t);
        return t;
    }

    // Later requests with it get 401.
    public void revokeToken(String value) {
        Token t = tokens.get(value);
        if (t != null) {
            t.revoked = true;
        }
    }

    public List<Token> getTokens() {
        return new ArrayList<>(tokens.values());
    }

    public AgentQueue queue() {
        return queue;
    }

    // What the next KYC initiate gets: the outcome, PENDING status polls before it, and result
    // requests answered 404 once the images are ready. Later ones get SUCCESS, 0, 0.
    public synchronized void kycNext(KycOutcome outcome, int pendingPolls, int resultNotFound) {
        kycOutcome = outcome;
        kycPendingPolls = pendingPolls;
        kycResultNotFound = resultNotFound;
    }

    public List<Verification> getVerifications() {
        return new ArrayList<>(verifications);
    }

    // ---- test API: faults

    // The next `times` requests to the endpoint get this status (body {"error": ...}) before any check.
    public void failNext(Endpoint endpoint, int status, int times) {
        synchronized (failures) {
            List<Integer> l = failures.computeIfAbsent(endpoint, k -> new ArrayList<>());
            for (int i = 0; i < times; i++) {
                l.add(status);
            }
        }
    }

    // Holds each answer of the endpoint back by ms (0 = none).
    public void setDelay(Endpoint endpoint, long ms) {
        delays.put(endpoint, ms);
    }

    // Whether the endpoint needs a valid bearer token (all but TOKEN, LOCALE and CALLBACK_OPTIONS do by default).
    public void setAuthRequired(Endpoint endpoint, boolean required) {
        if (required) {
            open.remove(endpoint);
        } else {
            open.add(endpoint);
        }
    }

    // ---- test API: what was recorded

    public List<Recorded> getRequests() {
        return new ArrayList<>(requests);
    }

    public List<Recorded> getRequests(Endpoint endpoint) {
        List<Recorded> out = new ArrayList<>();
        for (Recorded r : requests) {
            if (r.endpoint == endpoint) {
                out.add(r);
            }
        }
        return out;
    }

    public void clearRequests() {
        requests.clear();
    }

    // Waits until `count` requests to the endpoint were answered; false on timeout.
    public boolean awaitRequests(Endpoint endpoint, int count, long timeoutMs) throws InterruptedException {
        return SignalingServer.await(() -> getRequests(endpoint).stream().filter(r -> r.status >= 0).count() >= count,
                timeoutMs);
    }

    // Context bodies pushed, by the clientKey given back.
    public Map<String, JSONObject> getContexts() {
        return new LinkedHashMap<>(contexts);
    }

    public List<RestModel.CallbackRequest> getCallbacks() {
        List<RestModel.CallbackRequest> out = new ArrayList<>();
        for (Recorded r : getRequests(Endpoint.CALLBACK)) {
            out.add(new RestModel.CallbackRequest(r, group(r, 0)));
        }
        return out;
    }

    public List<RestModel.RejectRequest> getRejects() {
        List<RestModel.RejectRequest> out = new ArrayList<>();
        for (Recorded r : getRequests(Endpoint.REJECT)) {
            out.add(new RestModel.RejectRequest(r, group(r, 0), group(r, 1)));
        }
        return out;
    }

    // ---- routing

    private void handle(RestExchange ex) throws IOException {
        Endpoint ep = null;
        Matcher m = null;
        boolean known = false;
        for (Endpoint e : Endpoint.values()) {
            Matcher mm = e.pattern.matcher(ex.rawPath);
            if (mm.matches()) {
                known = true;
                if (e.method.equals(ex.method)) {
                    ep = e;
                    m = mm;
                    break;
                }
            }
        }
        Recorded rec = new Recorded(ep, ex.method, ex.rawPath, ex.rawQuery, ex.headers, ex.body);
        requests.add(rec);
        try {
            if (ep == null) {
                reply(ex, rec, known ? 405 : 404, error(known ? "method not allowed" : "no such path"));
                return;
            }
            Long delay = delays.get(ep);
            if (delay != null && delay > 0) {
                Thread.sleep(delay);
            }
            Integer fail = nextFailure(ep);
            if (fail != null) {
                reply(ex, rec, fail, error("injected failure"));
                return;
            }
            String[] p = new String[m.groupCount()];
            for (int i = 0; i < p.length; i++) {
                p[i] = RestModel.decode(m.group(i + 1));
            }
            Token token = null;
            if (!open.contains(ep)) {
                String bearer = rec.bearer();
                token = bearer == null ? null : tokens.get(bearer);
                if (token == null || !token.valid()) {
                    reply(ex, rec, 401, error("unauthorized"));
                    return;
                }
                if (ep.tenantFirst && token.tenantId != null && !token.tenantId.equals(p[0])) {
                    reply(ex, rec, 403, error("token is for tenant " + token.tenantId));
                    return;
                }
            }
            serve(ep, p, token, ex, rec);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply(ex, rec, 503, error("interrupted"));
        } catch (RuntimeException e) {
            log("error on " + rec + ": " + e);
            reply(ex, rec, 500, error(e.toString()));
        }
    }

    private void serve(Endpoint ep, String[] p, Token token, RestExchange ex, Recorded rec) throws IOException {
        switch (ep) {
            case TOKEN: {
                Token t = issue(TokenKind.DIAGNOSTICS, null, null);
                reply(ex, rec, 200, RestModel.json("access_token", t.value, "token_type", "Bearer",
                        "expires_in", tokenLifetimeMs / 1000));
                return;
            }
            case VALIDATE_MEETING: {
                Meeting mt = meetings.get(p[0]);
                if (mt == null || mt.expired) {
                    reply(ex, rec, mt == null ? 404 : 410, RestModel.json("error", mt == null ? "meeting not found"
                            : "meeting expired", "meetingCode", p[0]));
                    return;
                }
                mt.validations++;
                Token jwt = issue(TokenKind.MEETING, mt.tenantId, mt.applicationId);
                JSONObject meeting = RestModel.json("meetingCode", mt.code, "title", mt.title,
                        "participants", mt.participants, "tenantId", mt.tenantId, "applicationId", mt.applicationId);
                reply(ex, rec, 200, RestModel.json("jwt", jwt.value, "meeting", meeting.toString()));
                return;
            }
            case AVAILABILITY: {
                Application a = appFor(p[0], token);
                if (a == null) {
                    reply(ex, rec, 404, error("no application for tenant " + p[0]));
                    return;
                }
                long next = a.nextChange();
                JSONObject o = RestModel.json("available", a.isAvailable(), "applicationId", a.applicationId);
                if (next > 0) {
                    Frames.put(o, "nextChange", next);
                }
                reply(ex, rec, 200, o);
                return;
            }
            case SCENARIO: {
                Application a = appFor(p[0], token);
                JSONObject deviceInfo = Frames.parse(rec.body);
                if (a == null || deviceInfo == null) {
                    reply(ex, rec, a == null ? 404 : 400, error(a == null ? "unknown tenant" : "body is not JSON"));
                    return;
                }
                a.scenarioRequests.add(deviceInfo);
                reply(ex, rec, 200, a.configurationJson());
                return;
            }
            case CALLBACK_OPTIONS: {
                Application a = getApplication(p[0], p[1]);
                if (a == null) {
                    reply(ex, rec, 404, error("unknown application"));
                    return;
                }
                reply(ex, rec, 200, RestModel.json("PSTNAvailable", a.pstnAvailable, "inAppAvailable", a.inAppAvailable));
                return;
            }
            case LOCALE: {
                Application a = getApplication(p[0], p[1]);
                JSONObject t = a == null ? null : a.translationsFor(p[2]);
                if (t == null) {
                    reply(ex, rec, 404, RestModel.json("error", a == null ? "unknown application" : "no translations",
                            "locale", p[2]));
                    return;
                }
                reply(ex, rec, 200, t);
                return;
            }
            case CONTEXT: {
                JSONObject body = Frames.parse(rec.body);
                if (appFor(p[0], token) == null || body == null) {
                    reply(ex, rec, body == null ? 400 : 404, error(body == null ? "body is not JSON" : "unknown tenant"));
                    return;
                }
                String key = rec.query("clientKey");
                if (key == null || key.isEmpty() || !contexts.containsKey(key)) {
                    key = "ck-" + random();
                }
                contexts.put(key, body);
                reply(ex, rec, 200, RestModel.json("clientKey", key));
                return;
            }
            case TEAM_CONFIG: {
                Application a = appFor(p[0], token);
                if (a == null) {
                    reply(ex, rec, 404, error("unknown tenant"));
                    return;
                }
                reply(ex, rec, 200, RestModel.json("maxWaitTime", a.maxWaitMinutes, "mediaType", rec.query("mediaType")));
                return;
            }
            case QUEUE: {
                if (appFor(p[0], token) == null) {
                    reply(ex, rec, 404, error("unknown tenant"));
                    return;
                }
                rec.status = 200;
                queue.join(p[0], emptyToNull(rec.query("clientKey")), token == null ? "" : token.value,
                        rec.query("mediaType"), ex);
                log(rec.toString());
                return;
            }
            case LEAVE_QUEUE:
            case KEEP_ALIVE: {
                String key = emptyToNull(rec.query("clientKey"));
                String tok = token == null ? "" : token.value;
                AgentQueue.Entry e = ep == Endpoint.KEEP_ALIVE ? queue.keepAlive(p[0], key, tok) : queue.leave(p[0], key, tok);
                if (e == null) {
                    reply(ex, rec, 404, error("not in the queue"));
                } else {
                    reply(ex, rec, 200, RestModel.json("clientKey", e.clientKey, "queuePosition", e.getPosition(),
                            "state", e.getState().name()));
                }
                return;
            }
            case CALLBACK: {
                Application a = appFor(p[0], token);
                JSONObject body = Frames.parse(rec.body);
                String number = body == null ? null : body.optString("callbackNumber", null);
                String digits = number == null ? null : number.replaceAll("[\\s().-]", "");
                if (a == null) {
                    reply(ex, rec, 404, error("unknown tenant"));
                } else if (digits == null || !digits.matches("\\+?\\d{7,15}")) {
                    reply(ex, rec, 400, RestModel.json("error", "invalid callback number", "callbackNumber", number));
                } else if (!a.callbacksAccepted) {
                    reply(ex, rec, 403, error("callbacks are not accepted"));
                } else {
                    reply(ex, rec, 200, RestModel.json("callbackId", "cb-" + random(), "callbackNumber", digits,
                            "status", "SCHEDULED"));
                }
                return;
            }
            case REJECT: {
                int attempts = 0;
                for (Recorded r : getRequests(Endpoint.REJECT)) {
                    attempts += p[1].equals(group(r, 1)) ? 1 : 0;
                }
                reply(ex, rec, 200, RestModel.json("conversationId", p[1], "rejected", true, "attempt", attempts));
                return;
            }
            case AGENT_INFO:
            case AVATAR: {
                RestModel.Agent a = queue.getAgent(p[0], p[1]);
                if (a == null || (ep == Endpoint.AVATAR && a.avatar == null)) {
                    reply(ex, rec, 404, error("unknown agent " + p[1]));
                } else if (ep == Endpoint.AVATAR) {
                    reply(ex, rec, 200, "image/png", a.avatar);
                } else {
                    reply(ex, rec, 200, RestModel.json("address", a.address, "name", a.name));
                }
                return;
            }
            default:
                serveKyc(ep, p, ex, rec);
        }
    }

    private void serveKyc(Endpoint ep, String[] p, RestExchange ex, Recorded rec) throws IOException {
        switch (ep) {
            case KYC_INITIATE: {
                JSONObject body = Frames.parse(rec.body);
                String key = body == null ? "" : body.optString("clientKey");
                if (getApplication(p[0], p[1]) == null || key.isEmpty()) {
                    reply(ex, rec, key.isEmpty() ? 400 : 404, error(key.isEmpty() ? "clientKey missing" : "unknown application"));
                    return;
                }
                Verification v;
                synchronized (this) {
                    v = new Verification(p[0], p[1], key, body, kycOutcome, kycPendingPolls, kycResultNotFound);
                    kycNext(KycOutcome.SUCCESS, 0, 0);
                }
                verifications.add(v);
                String host = ex.header("Host") != null ? ex.header("Host") : getHost();
                reply(ex, rec, 200, RestModel.json("clientKey", key, "credentials", RestModel.json(
                        "apiBaseUrl", "https://" + host + "/kyc-sdk/", "apiToken", issue(TokenKind.KYC, p[0], p[1]).value,
                        "apiSecret", random())));
                return;
            }
            case KYC_STATUS: {
                Verification v = bind(p[0], p[1], p[2]);
                if (v == null) {
                    reply(ex, rec, 404, error("no verification for transaction " + p[2]));
                    return;
                }
                int polls = ++v.statusPolls;
                String status = polls <= v.pendingPolls ? "PENDING" : v.outcome.imageStatus;
                v.imagesReady |= !"PENDING".equals(status);
                reply(ex, rec, 200, RestModel.json("lxImageStatus", status, "transactionId", p[2]));
                return;
            }
            case KYC_UPDATE:
            case KYC_CLIENT_RESULT: {
                Verification v = byClientKey(p[0], p[1]);
                if (v == null) {
                    reply(ex, rec, 404, error("unknown client " + p[1]));
                    return;
                }
                if (ep == Endpoint.KYC_UPDATE) {
                    v.updates.add(p[3]);
                } else {
                    v.clientResults++;
                }
                reply(ex, rec, 200, RestModel.json("clientKey", v.clientKey, "attempt", p[2], "recorded", true));
                return;
            }
            default: { // KYC_RESULT
                Verification v = bySession(p[0], p[1]);
                if (v != null) {
                    v.resultRequests++;
                }
                if (v == null || !v.imagesReady || v.outcome.result == null || v.resultNotFound-- > 0) {
                    reply(ex, rec, 404, error("no result yet for session " + p[1]));
                    return;
                }
                reply(ex, rec, 200, RestModel.json("result", v.outcome.result, "sessionId", p[1],
                        "clientKey", v.clientKey, "transactionId", v.transactionId));
            }
        }
    }

    // ---- internals

    // The token's application in the tenant, else the tenant's first; null if the tenant has none.
    private synchronized Application appFor(String tenantId, Token token) {
        Map<String, Application> apps = tenants.get(tenantId);
        if (apps == null || apps.isEmpty()) {
            return null;
        }
        Application a = token != null && token.applicationId != null ? apps.get(token.applicationId) : null;
        return a != null ? a : apps.values().iterator().next();
    }

    // The verification of a transaction, binding the newest unbound one of the application on first use.
    private synchronized Verification bind(String tenantId, String applicationId, String transactionId) {
        for (Verification v : verifications) {
            if (transactionId.equals(v.transactionId) && v.tenantId.equals(tenantId)) {
                return v;
            }
        }
        for (int i = verifications.size() - 1; i >= 0; i--) {
            Verification v = verifications.get(i);
            if (v.transactionId == null && v.tenantId.equals(tenantId) && v.applicationId.equals(applicationId)) {
                v.transactionId = transactionId;
                return v;
            }
        }
        return null;
    }

    private Verification byClientKey(String tenantId, String clientKey) {
        for (Verification v : verifications) {
            if (v.clientKey.equals(clientKey) && v.tenantId.equals(tenantId)) {
                return v;
            }
        }
        return null;
    }

    // The verification of a session (e.g. the meeting code), binding the tenant's newest unbound one.
    private synchronized Verification bySession(String tenantId, String sessionId) {
        for (Verification v : verifications) {
            if (sessionId.equals(v.sessionId) && v.tenantId.equals(tenantId)) {
                return v;
            }
        }
        for (int i = verifications.size() - 1; i >= 0; i--) {
            Verification v = verifications.get(i);
            if (v.sessionId == null && v.tenantId.equals(tenantId)) {
                v.sessionId = sessionId;
                return v;
            }
        }
        return null;
    }

    private Token issue(TokenKind kind, String tenantId, String applicationId) {
        String v = kind.name().toLowerCase() + "-" + random();
        Token t = new Token(v, kind, tenantId, applicationId, System.currentTimeMillis() + tokenLifetimeMs);
        tokens.put(v, t);
        return t;
    }

    private Integer nextFailure(Endpoint ep) {
        synchronized (failures) {
            List<Integer> l = failures.get(ep);
            return l == null || l.isEmpty() ? null : l.remove(0);
        }
    }

    private static String group(Recorded r, int index) {
        Matcher m = r.endpoint.pattern.matcher(r.path);
        return m.matches() ? RestModel.decode(m.group(index + 1)) : null;
    }

    private void reply(RestExchange ex, Recorded rec, int status, Object json) throws IOException {
        reply(ex, rec, status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void reply(RestExchange ex, Recorded rec, int status, String type, byte[] body) throws IOException {
        rec.status = status;
        log(rec.toString());
        ex.respond(status, type, body);
    }

    private static JSONObject error(String message) {
        return RestModel.json("error", message);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void log(String text) {
        if (log) {
            System.err.println("[rest-stub] " + text);
        }
    }
}
