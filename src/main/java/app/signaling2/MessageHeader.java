/*
 * Reads and writes the "header" section of a Message, splitting its keys into two groups. A fixed
 * reserved set is reached through typed getters and setters; every other key is a custom header.
 * putCustomHeader and putAllCustomHeaders silently drop reserved keys and then rebuild a cached
 * custom-header map, which getCustomHeaders otherwise builds on its first call. The cache reflects
 * the JSON only as it was when the cache was built. A key later written straight into the JSON
 * stays unseen until one of the put methods rebuilds it. Authorization is written as a nested
 * object, and authenticate is read back as a map of strings.
 */
package app.signaling2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The Header populates the signaling message header fields.
 * e.g. {"action": "trickle"}.
 *
 */
public final class MessageHeader {

    /**
     * Keys owned by the typed accessors; the custom-header methods never write them and
     * collectCustomHeaders never returns them. "reliable" is not in this set, so it also appears
     * among the custom headers.
     */
    private static final Set<String> RESERVED_KEYS = new HashSet<>();

    static {
        RESERVED_KEYS.add("initiator");
        RESERVED_KEYS.add("target");
        RESERVED_KEYS.add("action");
        RESERVED_KEYS.add("cslr");
        RESERVED_KEYS.add("cslw");
        RESERVED_KEYS.add("csuw");
        RESERVED_KEYS.add("sslr");
        RESERVED_KEYS.add("error_code");
        RESERVED_KEYS.add("response_code");
        RESERVED_KEYS.add("reason");
        RESERVED_KEYS.add("authorization");
        RESERVED_KEYS.add("authenticate");
    }

    private final Message message;
    //Holds the custom headers parsed from the "header" section.
    private Map<String, Object> customHeaders;

    MessageHeader(final Message message) {
        this.message = message;
    }

    //Parses all the custom headers and puts them into a separate Map.
    private Map<String, Object> collectCustomHeaders() {
        // Builds a fresh map on each call and keeps values as org.json holds them, so nested
        // objects stay JSONObject instances; a missing header section gives an empty map.
        final Map<String, Object> headers = new HashMap<>();
        final JSONObject jsonHeaders = message.getJson().optJSONObject("header");
        if (jsonHeaders != null) {
            final Iterator<String> iterator = jsonHeaders.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                if (!RESERVED_KEYS.contains(key)) {
                    headers.put(key, jsonHeaders.opt(key));
                }
            }
        }
        return headers;
    }

    //region Getters & Setters
    public String getAction() {
        return message.getString("header", "action");
    }

    public void setErrorCode(final int errorCode) {
        message.putInt("header", "error_code", errorCode);
    }

    public void setCslr(final Integer cslr) {
        // cslr must not be null, because it is unboxed into putInt's int parameter.
        message.putInt("header", "cslr", cslr);
    }

    public void setAction(final String action) {
        message.putString("header", "action", action);
    }

    public void putCustomHeader(final String key, final Object value) {
        // A reserved key is ignored without error. Otherwise a null value is not stored, but the
        // cache is still rebuilt.
        if (!RESERVED_KEYS.contains(key)) {
            message.putValue("header", key, value);
            customHeaders = collectCustomHeaders();
        }
    }

    public void setAuthorization(final Map<String, String> authorization) {
        if (authorization != null) {
            // Copies the map into a nested JSON object under "authorization"; a null map leaves
            // any existing value in place.
            final JSONObject jsonObject = new JSONObject(authorization);
            message.putValue("header", "authorization", jsonObject);
        }
    }

    public Map<String, String> getAuthenticate() {
        // Always returns a new map, which is empty when the header or the authenticate object is
        // missing. optString turns non-string values into their text, e.g. 5 into "5".
        final Map<String, String> result = new HashMap<>();
        final JSONObject header = message.getJson().optJSONObject("header");
        if (header != null) {
            final JSONObject authenticate = header.optJSONObject("authenticate");
            if (authenticate != null) {
                final Iterator<String> iterator = authenticate.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    result.put(key, authenticate.optString(key));
                }
            }
        }
        return result;
    }

    public void setCslw(final Integer cslw) {
        message.putInt("header", "cslw", cslw);
    }

    public void setInitiator(final String initiator) {
        message.putString("header", "initiator", initiator);
    }

    public void putAllCustomHeaders(final Map<String, ?> headers) {
        if (headers != null) {
            for (final Map.Entry<String, ?> entry : headers.entrySet()) {
                if (!RESERVED_KEYS.contains(entry.getKey())) {
                    message.putValue("header", entry.getKey(), entry.getValue());
                }
            }
            // Rebuilt once after the whole batch rather than per entry; a null map leaves both the
            // JSON and the cache untouched.
            customHeaders = collectCustomHeaders();
        }
    }

    public Integer getSslr() {
        return message.getInteger("header", "sslr");
    }

    public void setCsuw(final Integer csuw) {
        message.putInt("header", "csuw", csuw);
    }

    public void setReason(final String reason) {
        message.putString("header", "reason", reason);
    }

    public Integer getErrorCode() {
        return message.getInteger("header", "error_code");
    }

    public void setTarget(final String target) {
        message.putString("header", "target", target);
    }

    /**
     * Returns a {@link Map} containing all custom headers.
     * Ensure to not modify the returned Map
     *
     * @return the custom headers as Map
     */
    public Map<String, ?> getCustomHeaders() {
        // Built on the first call and reused afterwards. The returned map is the cached instance
        // itself, so changes to it alter what later calls return.
        if (customHeaders == null) {
            customHeaders = collectCustomHeaders();
        }
        return customHeaders;
    }

    public String getInitiator() {
        return message.getString("header", "initiator");
    }

    public String getReason() {
        return message.getString("header", "reason");
    }

    public Integer getResponseCode() {
        return message.getInteger("header", "response_code");
    }

    public String getTarget() {
        return message.getString("header", "target");
    }

    public boolean isReliable() {
        // False when the header section or the key is absent.
        return message.getBoolean("header", "reliable");
    }

    @Override
    public String toString() {
        // Empty string when there is no header section.
        return message.getJson().optString("header");
    }
    //endregion
}
