// Loopback replacement of the REST service for runs and tests: the state it holds (applications,
// meetings, tokens, agents, KYC verifications) and the requests it recorded.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

/** State classes of the loopback REST service; their fields are read at each request. */
public final class RestModel {
    private RestModel() {
    }

    /** An endpoint the library calls: method and path (groups are path parameters, tenant first if tenantFirst). */
    public enum Endpoint {
        TOKEN("GET", "/auth/apps/api/diagnostics-access-token/?", false),
        VALIDATE_MEETING("GET", "/tenant/api/apps/validate-meeting/([^/]+)/?", false),
        AVAILABILITY("GET", "/tenant/api/tenants/([^/]+)/application/?", true),
        SCENARIO("POST", "/tenant/api/tenants/([^/]+)/match-meta-scenario/?", true),
        CALLBACK_OPTIONS("GET", "/tenant/api/apps/([^/]+)/application/([^/]+)/callbackOptions/?", true),
        LOCALE("GET", "/tenant/api/tenant/([^/]+)/localisation/application/([^/]+)/messages/locale/([^/]*)", true),
        CONTEXT("POST", "/assoc/api/tenant/([^/]+)/context/?", true),
        TEAM_CONFIG("POST", "/assoc/api/tenant/([^/]+)/assoc/teamconfig/?", true),
        QUEUE("GET", "/assoc/api/tenant/([^/]+)/conversation/pending/?", true),
        LEAVE_QUEUE("DELETE", "/assoc/api/tenant/([^/]+)/conversation/pending/?", true),
        KEEP_ALIVE("POST", "/assoc/api/tenant/([^/]+)/conversation/keepAlive/?", true),
        CALLBACK("PUT", "/assoc/api/tenant/([^/]+)/conversation/callback/?", true),
        REJECT("POST", "/assoc/api/tenant/([^/]+)/conversation/reject/([^/]+)/?", true),
        AGENT_INFO("GET", "/assoc/api/tenant/([^/]+)/assoc/([^/]+)/?", true),
        AVATAR("GET", "/auth/user/api/users/avatar/([^/]+)/([^/]+)/?", true),
        KYC_INITIATE("POST", "/kyc/api/tenant/([^/]+)/application/([^/]+)/initiate/?", true),
        KYC_STATUS("GET", "/kyc/api/tenant/([^/]+)/application/([^/]+)/transaction/([^/]+)/status/?", true),
        KYC_UPDATE("POST", "/sl/api/kyc/tenant/([^/]+)/client/([^/]+)/attempt/([^/]+)/update/([^/]+)/?", true),
        KYC_CLIENT_RESULT("POST", "/sl/api/kyc/tenant/([^/]+)/client/([^/]+)/attempt/([^/]+)/result/?", true),
        KYC_RESULT("GET", "/sr/api/kyc/tenant/([^/]+)/session/([^/]+)/id-verification/result/?", true);

        public final String method;
        final Pattern pattern;
        final boolean tenantFirst;

        Endpoint(String method, String pattern, boolean tenantFirst) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.tenantFirst = tenantFirst;
        }
    }

    public enum TokenKind { DIAGNOSTICS, MEETING, APPLICATION, KYC, TEST }

    /** A bearer token the server issued or was given, with the tenant/application it speaks for (null = any). */
    public static final class Token {
        public final String value;
        public final TokenKind kind;
        public final String tenantId;
        public final String applicationId;
        public final long expiresAt;
        public volatile boolean revoked;

        Token(String value, TokenKind kind, String tenantId, String applicationId, long expiresAt) {
            this.value = value;
            this.kind = kind;
            this.tenantId = tenantId;
            this.applicationId = applicationId;
            this.expiresAt = expiresAt;
        }

        boolean valid() {
            return !revoked && System.currentTimeMillis() < expiresAt;
        }
    }

    /** One application of a tenant: availability, configuration, callbacks, translations, queue wait. */
    public static final class Application {
        public final String tenantId;
        public final String applicationId;
        public final String accessToken;
        // Configuration pieces for match-meta-scenario (Configuration.behaviours/messages/quality,
        // Components.customization, Application.clientId/name); null quality/customization are left out.
        public final JSONObject behaviours = json("endUserCanAddAudio", true, "endUserCanAddVideo", true,
                "endUserCanAddScreenShare", true, "associateCanAddAudio", true, "associateCanAddVideo", true,
                "associateCanAddScreenShare", true, "associateCanRequestEndUserAudio", true,
                "associateCanRequestEndUserVideo", true, "associateCanRequestEndUserScreenShare", true,
                "preCallIDCheck", false, "usingExternalAudio", false, "allowCallbackAlternateNumber", true,
                "endUserInitialMedia", "AUDIO_ONLY", "associateInitialMedia", "AUDIO_VIDEO", "callback", "NONE",
                "meetingsEnabled", false, "shortCodeEnabled", true);
        public final JSONObject messages = json("greetingMessage", "Welcome", "connectingMessage", "Connecting you");
        public volatile JSONObject quality;
        public volatile JSONObject customization;
        public volatile String serverVersion = "stub-1";
        public volatile String clientId;
        public volatile String name;
        // When set, match-meta-scenario answers this text as it is instead of the pieces above.
        public volatile String configurationOverride;
        // Callback options, and whether callback requests are accepted (else 403).
        public volatile boolean pstnAvailable = true;
        public volatile boolean inAppAvailable;
        public volatile boolean callbacksAccepted = true;
        // maxWaitTime answered by assoc/teamconfig, in minutes.
        public volatile int maxWaitMinutes = 3;
        final Map<String, JSONObject> translations = new ConcurrentHashMap<>();
        final List<JSONObject> scenarioRequests = new CopyOnWriteArrayList<>();
        private boolean available = true;
        private Boolean availableAfter;
        private long changeAtSeconds;

        Application(String tenantId, String applicationId, String accessToken) {
            this.tenantId = tenantId;
            this.applicationId = applicationId;
            this.accessToken = accessToken;
            this.clientId = applicationId;
            this.name = "Application " + applicationId;
        }

        public synchronized Application setAvailable(boolean available) {
            this.available = available;
            availableAfter = null;
            changeAtSeconds = 0;
            return this;
        }

        // Announces nextChange = now + delay (rounded up to whole seconds); the flag flips then.
        public synchronized Application scheduleAvailability(boolean after, long delayMs) {
            availableAfter = after;
            changeAtSeconds = (System.currentTimeMillis() + delayMs + 999) / 1000;
            return this;
        }

        public synchronized boolean isAvailable() {
            if (availableAfter != null && System.currentTimeMillis() / 1000 >= changeAtSeconds) {
                available = availableAfter;
                availableAfter = null;
                changeAtSeconds = 0;
            }
            return available;
        }

        // Epoch seconds of the announced change, 0 when none.
        public synchronized long nextChange() {
            isAvailable();
            return changeAtSeconds;
        }

        public Application behaviour(String key, Object value) {
            Frames.put(behaviours, key, value);
            return this;
        }

        public Application message(String key, String value) {
            Frames.put(messages, key, value);
            return this;
        }

        // Translations for a locale tag such as "en-US" or "en"; keys are resource entry names.
        public Application setTranslations(String locale, Map<String, String> values) {
            translations.put(locale.toLowerCase(Locale.ROOT), new JSONObject(values));
            return this;
        }

        // The exact tag, else its language; null when neither is set.
        JSONObject translationsFor(String tag) {
            String t = tag.toLowerCase(Locale.ROOT);
            JSONObject o = translations.get(t);
            int dash = t.indexOf('-');
            if (o == null && dash > 0) {
                o = translations.get(t.substring(0, dash));
            }
            return o;
        }

        // The device-info bodies posted to match-meta-scenario, oldest first.
        public List<JSONObject> getScenarioRequests() {
            return Collections.unmodifiableList(scenarioRequests);
        }

        // {"Configuration": "<json>", "Components": "<json>", "Application": "<json>"}: JSON text in strings.
        String configurationJson() {
            String raw = configurationOverride;
            if (raw != null) {
                return raw;
            }
            JSONObject conf = json("serverVersion", serverVersion, "behaviours", behaviours, "messages", messages,
                    "quality", quality);
            JSONObject out = json("Configuration", conf.toString(),
                    "Application", json("clientId", clientId, "name", name).toString());
            if (customization != null) {
                Frames.put(out, "Components", json("customization", customization).toString());
            }
            return out.toString();
        }
    }

    /** A meeting that validate-meeting knows; expired ones answer 410. */
    public static final class Meeting {
        public final String code;
        public final String tenantId;
        public final String applicationId;
        public volatile String title;
        public volatile String participants;
        public volatile boolean expired;
        volatile int validations;

        Meeting(String code, String tenantId, String applicationId, String title, String participants) {
            this.code = code;
            this.tenantId = tenantId;
            this.applicationId = applicationId;
            this.title = title;
            this.participants = participants;
        }

        public int getValidations() {
            return validations;
        }
    }

    /** An agent of a tenant: the address given on assignment, its name, and its avatar (PNG; null = 404). */
    public static final class Agent {
        public final String tenantId;
        public final String address;
        public volatile String name;
        public volatile byte[] avatar;
        volatile AgentQueue.Entry busyWith;

        Agent(String tenantId, String address, String name) {
            this.tenantId = tenantId;
            this.address = address;
            this.name = name;
            this.avatar = png(48, 0x406080 + (address.hashCode() & 0x3f3f3f));
        }

        public boolean isBusy() {
            return busyWith != null;
        }
    }

    /** What the next KYC verification does: lxImageStatus over the polls and the final result. */
    public enum KycOutcome {
        SUCCESS("READY", "Success"), FAILED("READY", "FAILED"), INCOMPLETE("READY", "INCOMPLETE"),
        PENDING("PENDING", null), IMAGE_ERROR("ERROR", "INCOMPLETE");

        final String imageStatus;
        final String result;

        KycOutcome(String imageStatus, String result) {
            this.imageStatus = imageStatus;
            this.result = result;
        }
    }

    /** One KYC verification, from initiate (keyed by the body's clientKey) to its result. */
    public static final class Verification {
        public final String tenantId;
        public final String applicationId;
        public final String clientKey;
        public final JSONObject initiateBody;
        public final KycOutcome outcome;
        // Status polls answered PENDING before the outcome's status; result requests answered 404
        // after the images are ready.
        public final int pendingPolls;
        volatile int resultNotFound;
        public volatile String transactionId;
        public volatile String sessionId;
        // Set when a status poll answered a final status; the result is served only then.
        public volatile boolean imagesReady;
        final List<String> updates = new CopyOnWriteArrayList<>();
        volatile int statusPolls;
        volatile int clientResults;
        volatile int resultRequests;

        Verification(String tenantId, String applicationId, String clientKey, JSONObject body, KycOutcome outcome,
                     int pendingPolls, int resultNotFound) {
            this.tenantId = tenantId;
            this.applicationId = applicationId;
            this.clientKey = clientKey;
            this.initiateBody = body;
            this.outcome = outcome;
            this.pendingPolls = pendingPolls;
            this.resultNotFound = resultNotFound;
        }

        public int getStatusPolls() {
            return statusPolls;
        }

        // Transaction ids posted to .../update/{id}.
        public List<String> getUpdates() {
            return Collections.unmodifiableList(updates);
        }

        public int getClientResults() {
            return clientResults;
        }

        public int getResultRequests() {
            return resultRequests;
        }
    }

    /** One request as received, with the status it was answered with (-1 while a stream is open: 200). */
    public static final class Recorded {
        public final Endpoint endpoint;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;
        public final long time = System.currentTimeMillis();
        volatile int status = -1;

        Recorded(Endpoint endpoint, String method, String path, String rawQuery, Map<String, List<String>> headers,
                 byte[] body) {
            this.endpoint = endpoint;
            this.method = method;
            this.path = path;
            this.query = Collections.unmodifiableMap(parseQuery(rawQuery));
            Map<String, List<String>> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            h.putAll(headers);
            this.headers = Collections.unmodifiableMap(h);
            this.body = new String(body, StandardCharsets.UTF_8);
        }

        public int getStatus() {
            return status;
        }

        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public String query(String name) {
            return query.get(name);
        }

        // The token of "Authorization: Bearer <token>" (the REST form; "Bearer:" is the signalling one), or null.
        public String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
        }

        public JSONObject json() {
            return Frames.parse(body);
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : " " + query) + " -> " + status;
        }
    }

    /** A PUT conversation/callback as received; status 200 means accepted. */
    public static final class CallbackRequest {
        public final String tenantId;
        public final String clientKey;
        public final String callbackNumber;
        public final String authorization;
        public final int status;

        CallbackRequest(Recorded r, String tenantId) {
            JSONObject b = r.json();
            this.tenantId = tenantId;
            this.clientKey = r.query("clientKey");
            this.callbackNumber = b == null ? null : b.optString("callbackNumber", null);
            this.authorization = r.header("Authorization");
            this.status = r.status;
        }
    }

    /** A POST conversation/reject/{id} as received, failed attempts included. */
    public static final class RejectRequest {
        public final String tenantId;
        public final String conversationId;
        public final String reason;
        public final int status;

        RejectRequest(Recorded r, String tenantId, String conversationId) {
            JSONObject b = r.json();
            this.tenantId = tenantId;
            this.conversationId = conversationId;
            this.reason = b == null ? null : b.optString("reason", null);
            this.status = r.status;
        }
    }

    // ---- helpers

    static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Frames.put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                q.putIfAbsent(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // A size x size PNG: a filled circle of the colour on white.
    static byte[] png(int size, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double r = size / 2.0;
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x + 0.5 - r;
                double dy = y + 0.5 - r;
                int c = dx * dx + dy * dy <= r * r ? rgb : 0xffffff;
                raw.write(c >> 16 & 0xff);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
