// Loopback replacement of the signalling server for runs and tests: helpers that build and read
// {control, header, payload} frames.
package stubs.server;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Static helpers for the JSON frames of the signalling protocol (org.json, as the client uses). */
public final class Frames {
    public static final String VERSION = "3.0";

    private Frames() {
    }

    // A new frame; null arguments are left out, like the client's MessageFactory.create.
    public static JSONObject create(String type, String action, String pkg, String sessionId,
                                    String subsessionId, String correlationId) {
        JSONObject f = new JSONObject();
        put(control(f), "type", type);
        put(control(f), "package_type", pkg);
        put(control(f), "session_id", sessionId);
        put(control(f), "subsession_id", subsessionId);
        put(control(f), "correlation_id", correlationId);
        put(control(f), "version", VERSION);
        put(header(f), "action", action);
        payload(f);
        return f;
    }

    // A reply of the given type to a request: package, ids, correlation, action and stream headers
    // copied.
    public static JSONObject reply(JSONObject request, String type) {
        JSONObject f = create(type, action(request), pkg(request), sessionId(request),
                subsessionId(request), correlationId(request));
        copyHeader(request, f, "stream_id");
        copyHeader(request, f, "stream_type");
        return f;
    }

    public static JSONObject control(JSONObject f) {
        return section(f, "control");
    }

    public static JSONObject header(JSONObject f) {
        return section(f, "header");
    }

    public static JSONObject payload(JSONObject f) {
        return section(f, "payload");
    }

    private static JSONObject section(JSONObject f, String name) {
        JSONObject s = f.optJSONObject(name);
        if (s == null) {
            s = new JSONObject();
            put(f, name, s);
        }
        return s;
    }

    public static String type(JSONObject f) {
        return str(f, "control", "type");
    }

    public static String action(JSONObject f) {
        return str(f, "header", "action");
    }

    // The package type; "register" when absent, as the client routes it.
    public static String pkg(JSONObject f) {
        String p = str(f, "control", "package_type");
        return p == null ? "register" : p;
    }

    public static String sessionId(JSONObject f) {
        return str(f, "control", "session_id");
    }

    public static String subsessionId(JSONObject f) {
        return str(f, "control", "subsession_id");
    }

    public static String correlationId(JSONObject f) {
        return str(f, "control", "correlation_id");
    }

    public static Integer sequence(JSONObject f) {
        return integer(f, "control", "sequence");
    }

    public static Integer ackSequence(JSONObject f) {
        return integer(f, "control", "ack_sequence");
    }

    public static String headerString(JSONObject f, String key) {
        return str(f, "header", key);
    }

    public static String sdp(JSONObject f) {
        return str(f, "payload", "sdp");
    }

    // A string value, or null when the section or key is missing or JSON null.
    public static String str(JSONObject f, String section, String key) {
        JSONObject s = f.optJSONObject(section);
        if (s == null || !s.has(key) || s.isNull(key)) {
            return null;
        }
        return s.optString(key);
    }

    public static Integer integer(JSONObject f, String section, String key) {
        JSONObject s = f.optJSONObject(section);
        if (s == null || !s.has(key) || s.isNull(key)) {
            return null;
        }
        Object v = s.opt(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void copyHeader(JSONObject from, JSONObject to, String key) {
        JSONObject h = from.optJSONObject("header");
        if (h != null && h.has(key) && !h.isNull(key)) {
            put(header(to), key, h.opt(key));
        }
    }

    // Puts a value, skipping null; maps and collections become JSON objects and arrays.
    public static JSONObject put(JSONObject o, String key, Object value) {
        if (value == null) {
            return o;
        }
        if (value instanceof Map || value instanceof Collection) {
            value = JSONObject.wrap(value);
        }
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot put " + key, e);
        }
        return o;
    }

    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject copy(JSONObject f) {
        return parse(f.toString());
    }

    public static JSONArray array(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v);
        }
        return a;
    }

    // "type/action", e.g. "request/start"; for logs and predicates.
    public static String describe(JSONObject f) {
        return type(f) + "/" + action(f);
    }
}
