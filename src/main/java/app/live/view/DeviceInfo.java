/*
 * Holds device description strings for a client, plus an optional behaviours JSON object. Three
 * built-in keys are filled once from Build: the device type, the manufacturer and model, and the
 * OS release and SDK level. Callers may put and remove any other key, but touching a built-in key
 * throws IllegalArgumentException. A new or changed custom value is reported to the registered
 * TitleListener, and toJson and toMap export the current values.
 */
package app.live.view;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import oracle.live.ui.TitleListener;
import app.signaling3.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private Map<String, String> values = new HashMap<>();
    private JSONObject behaviours;
    private TitleListener listener;

    public DeviceInfo() {
        values.put("devType", "Mobile (Android)");
        values.put("devDesc", deviceName());
        values.put("osVersion", osInfo());
    }

    private String deviceName() {
        return Build.MANUFACTURER + ", " + Build.MODEL;
    }

    private String osInfo() {
        return Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT;
    }

    /**
     * Only the three keys set in the constructor are protected; any other key, null included,
     * counts as custom.
     */
    private boolean isCustomKey(String key) {
        return !"devType".equals(key) && !"devDesc".equals(key) && !"osVersion".equals(key);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        if (isCustomKey(key)) {
            values.remove(key);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void put(String key, String value) {
        // A null value is rejected like a built-in key, so a stored value is never null.
        if (isCustomKey(key) && value != null) {
            String oldValue = values.get(key);
            values.put(key, value);
            if (listener != null) {
                // The listener fires only on a new or different value; putting "a" twice under one
                // key notifies once.
                if (oldValue == null || !oldValue.equals(value)) {
                    listener.onTitlesChanged(key, value);
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void parseBehaviours(String json) {
        try {
            // Invalid JSON leaves the previous behaviours in place and only prints the stack
            // trace.
            behaviours = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setListener(TitleListener listener) {
        this.listener = listener;
    }

    public JSONObject toJson() {
        JSONObject info = new JSONObject();
        for (String key : values.keySet()) {
            JsonUtils.putValue(info, key, values.get(key));
        }
        JsonUtils.putValue(info, "behaviours", behaviours);
        return info;
    }

    public Map<String, String> toMap() {
        // A fresh map is returned, so a caller's edits do not reach the stored values.
        Map<String, String> map = new HashMap<>();
        for (String key : values.keySet()) {
            map.put(key, values.get(key));
        }
        return map;
    }

}
