/*
 * Null-tolerant helpers over org.json. Most getters return null for a null input object and use
 * the opt* lookups, while the map and array readers throw JSONException when a required element is
 * missing or has the wrong type. Several getters follow org.json defaults for missing keys instead
 * of returning null.
 */
package app.signaling3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * A null result means only that the object was null; a missing or non-boolean key gives false
     * from optBoolean.
     */
    public static Boolean getBoolean(JSONObject json, String key) {
        if (null == json) {
            return null;
        } else {
            return json.optBoolean(key);
        }
    }

    /**
     * Reads the object under "entry" and maps each of its keys to its array; a missing "entry" or
     * a non-array value throws JSONException.
     */
    public static Map<String,JSONArray> getJsonArrayMap(final JSONObject json)
            throws JSONException {
        if (null == json) {
            return null;
        }
        final Map<String, JSONArray> map = new HashMap<>();
        final JSONObject entries = json.getJSONObject("entry");
        for (final Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            map.put(key, entries.getJSONArray(key));
        }
        return map;
    }

    /**
     * Keeps item order; a null array gives null, and an empty one gives an empty JSONArray.
     */
    public static JSONArray toJsonArray(final Object[] items) {
        if (null == items) {
            return null;
        }
        final JSONArray array = new JSONArray();
        for (final Object item:items) {
            array.put(item);
        }
        return array;
    }

    /**
     * Does nothing when the object or value is null, and rethrows a JSONException from put, such
     * as for a non-finite number, as IllegalArgumentException naming the key and value.
     */
    @SuppressWarnings("unused")
    public static void putValue(
            final JSONObject json, final String key, final Object value) {
        if (null != json && null != value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(
                        "Invalid arguments. Param: " + key + ", value: " + value, e);
            }
        }
    }


    public static String[] toStringArray(JSONArray array) throws JSONException {
        if (null == array) {
            return null;
        }
        final String[] result = new String[array.length()];
        for (int idx = 0; idx < array.length(); ++idx) {
            result[idx] = array.getString(idx);
        }
        return result;
    }

    /**
     * A missing or non-numeric key yields 0 from optInt, not null.
     */
    public static Integer getInteger(JSONObject json, String key) {
        if (null == json) {
            return null;
        } else {
            return json.optInt(key);
        }
    }

    public static Map<String, JSONObject> getJsonObjectMap(final JSONObject json)
            throws JSONException {
        if (null == json) {
            return null;
        }
        final Map<String, JSONObject> result = new HashMap<>();
        final JSONObject entries = json.getJSONObject("entry");
        for (final Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            result.put(key, entries.getJSONObject(key));
        }
        return result;
    }

    /**
     * Takes the object named objectName, which must exist, and reads its "entry" object as
     * getJsonArrayMap does; a null json returns null.
     */
    public static Map<String,JSONArray> getNestedJsonArrayMap(
            final JSONObject json, final String objectName) throws JSONException {
        if (null == json) {
            return null;
        }
        final Map<String, JSONArray> map = new HashMap<>();
        final JSONObject object = json.getJSONObject(objectName);
        return getJsonArrayMap(object);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        if (null == json) {
            return null;
        } else {
            return json.optJSONObject(key);
        }
    }

    /**
     * Returns null when the key is missing or not an array; each element must be a JSON object or
     * getJSONObject throws.
     */
    public static JSONObject[] getJsonObjectArray(JSONObject json, String key)
            throws JSONException {
        if (null == json) {
            return null;
        } else {
            final JSONArray jsonArray = json.optJSONArray(key);
            if (null == jsonArray) {
                return null;
            }
            final JSONObject[] result = new JSONObject[jsonArray.length()];
            for (int idx = 0; idx < jsonArray.length(); ++idx) {
                result[idx] = jsonArray.getJSONObject(idx);
            }
            return result;
        }
    }

    /**
     * Follows the same path as getNestedJsonArrayMap, but each "entry" value must be an object.
     */
    public static Map<String, JSONObject> getNestedJsonObjectMap(
            final JSONObject json, final String objectName) throws JSONException {
        if (null == json) {
            return null;
        }
        final Map<String, JSONObject> map = new HashMap<>();
        final JSONObject object = json.getJSONObject(objectName);
        return getJsonObjectMap(object);
    }

    /**
     * A missing key gives the empty string from optString, while the text "null" is returned as
     * null.
     */
    public static String getString(JSONObject json, String key) {
        if (null == json) {
            return null;
        } else {
            final String value = json.optString(key);
            return "null".equals(value) ? null : value;
        }
    }

    /**
     * Returns null for a missing or non-array key; elements are read by position with getString.
     */
    public static String[] getStringArray(JSONObject json, String key)
            throws JSONException {
        if (null == json) {
            return null;
        } else {
            final JSONArray jsonArray = json.optJSONArray(key);
            if (null == jsonArray) {
                return null;
            }
            final String[] result = new String[jsonArray.length()];
            for (int idx = 0; idx < jsonArray.length(); ++idx) {
                result[idx] = jsonArray.getString(idx);
            }
            return result;
        }
    }
}
