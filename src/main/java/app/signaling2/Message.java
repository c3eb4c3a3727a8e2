/*
 * Wraps one org.json JSONObject and exposes it through three views: ControlHeader, MessageHeader
 * and MessagePayload. All three read and write that same object through the package-private
 * accessors here. Values sit two levels deep as section, then key, e.g.
 * {"control":{"sequence":3}}. Writes create the section on demand and ignore null values, while
 * reads return null or false when the section or key is missing. Every message starts with an
 * empty "payload" section, because the MessagePayload constructor adds it.
 */
package app.signaling2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message is basically a wrapper around a JSON Object.
 *
 */
public final class Message {

    private final JSONObject json;
    private final ControlHeader control;
    private final MessageHeader header;
    private final MessagePayload payload;

    public Message() {
        this(new JSONObject());
    }

    public Message(final String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * json is assigned before the views are built, so each view sees it; building MessagePayload
     * adds the payload section as a side effect.
     */
    private Message(final JSONObject json) {
        this.json = json;
        control = new ControlHeader(this);
        header = new MessageHeader(this);
        payload = new MessagePayload(this);
    }

    <T> T getAs(final String section, final String key, final Class<T> type) {
        // A missing section or key gives null. A value of another type makes type.cast throw
        // ClassCastException, e.g. reading "3" as Number.
        final JSONObject jsonObject = json.optJSONObject(section);
        return (jsonObject == null) ? null : type.cast(jsonObject.opt(key));
    }

    public ControlHeader getControl() {
        return control;
    }

    JSONArray getJsonArray(final String section, final String key) {
        return getAs(section, key, JSONArray.class);
    }

    /**
     * Adds an empty object only when the key is absent. If the section exists but is not an
     * object, the later getJSONObject in putValue throws JSONException, and putValue rethrows it
     * as IllegalArgumentException.
     */
    void ensureSection(final String section) {
        try {
            if (!json.has(section)) {
                json.put(section, new JSONObject());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid arguments. String: " + section);
        }
    }

    //region Message methods
    void putInt(final String section, final String key, final int value) {
        putValue(section, key, value);
    }

    void putValue(final String section, final String key, final Object value) {
        // Null values are skipped rather than stored, so passing null never removes or overwrites
        // an existing field.
        if (value != null) {
            try {
                ensureSection(section);
                json.getJSONObject(section).put(key, value);
            } catch (JSONException ex) {
                throw new IllegalArgumentException("Invalid arguments. Param: " + key + ", value: " + value, ex);
            }
        }
    }

    void putString(final String section, final String key, final String value) {
        putValue(section, key, value);
    }

    public String getControlString() {
        return control.toString();
    }

    boolean getBoolean(final String section, final String key) {
        final JSONObject jsonObject = json.optJSONObject(section);
        // False when either the section or the key is missing.
        return (jsonObject == null) ? false : jsonObject.optBoolean(key);
    }

    Integer getInteger(final String section, final String key) {
        final Number n = getAs(section, key, Number.class);
        // intValue truncates, so a stored 2.9 reads as 2.
        return (n == null) ? null : n.intValue();
    }

    public String toRedactedString() {
        // Only the top-level "payload" section is masked; every other section is copied into the
        // redacted object by reference.
        final Set<String> sensitiveKeys = new HashSet<>();
        Collections.addAll(sensitiveKeys, "payload");

        final JSONObject redacted = new JSONObject();
        for (final Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            final String key = iterator.next();
            try {
                // A masked section keeps its key, but its content becomes the literal string ****;
                // a key whose put throws is left out.
                redacted.put(key, (sensitiveKeys.contains(key) ? "****" : json.get(key)));
            } catch (JSONException ignored) {
            }

        }
        String result;
        try {
            // Indents by two spaces and falls back to compact form if pretty-printing throws.
            result = redacted.toString(2);
        } catch (JSONException e) {
            result = redacted.toString();
        }
        return result;
    }

    String getString(final String section, final String key) {
        return getAs(section, key, String.class);
    }

    public MessageHeader getHeader() {
        return header;
    }

    /**
     * Returns the live object. Edits made through it bypass the null skipping and the section
     * creation, and they do not refresh MessageHeader's cached custom headers.
     */
    public JSONObject getJson() {
        return json;
    }

    public MessagePayload getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            return json.toString();
        }
    }
    //endregion
}
