package oracle.live.api;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import app.signaling3.JsonUtils;
import oracle.live.ui.MessageListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device information sent to the remote side: the fixed "devType", "devDesc" and "osVersion"
 * entries, custom entries and optional behaviours.
 * Changes to custom entries are reported to the MessageListener.
 */
public class DeviceInfo {

    private Map<String, String> properties = new HashMap<>();
    private MessageListener listener;
    private JSONObject behaviours;

    public DeviceInfo() {
        properties.put("devType", "Mobile (Android)");
        properties.put("devDesc", getDeviceDescription());
        properties.put("osVersion", getOsVersion());
    }

    private String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + ", " + model;
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT;
    }

    /**
     * Any key other than the three fixed ones, including null, counts as custom.
     */
    private boolean isCustomKey(String key) {
        if ("devType".equals(key) ||
                "devDesc".equals(key) ||
                "osVersion".equals(key)) return false;
        return true;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public JSONObject toJson() {
        JSONObject dev = new JSONObject();

        for (String key : properties.keySet()) {
            JsonUtils.putValue(dev, key, properties.get(key));
        }
        JsonUtils.putValue(dev, "behaviours", behaviours);

        return dev;
    }

    /**
     * Fixed keys and null values are rejected. The listener hears only real changes, so repeating
     * a value reports nothing.
     */
    public void setProperty(String key, String value) {
        if (!isCustomKey(key) || value == null) {
            throw new IllegalArgumentException();
        }

        String oldValue = properties.get(key);
        properties.put(key, value);
        if (listener != null && (oldValue == null || !oldValue.equals(value))) {
            listener.showText(key, value);
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a new map, so edits to it leave the stored entries untouched.
     */
    public Map<String, String> getAllProperties() {
        Map<String,String> res = new HashMap<>();
        for(String key : properties.keySet()) {
            res.put(key, properties.get(key));
        }
        return res;
    }

    /**
     * Removing an absent key does nothing, and removal is never reported to the listener.
     */
    public void removeProperty(String key){
        if ( !isCustomKey(key)){
            throw  new IllegalArgumentException();
        }
        properties.remove(key);
    }

    public void setBehaviours(String json) {
        try {
            // On invalid JSON the earlier behaviours are kept and only the stack trace is printed.
            behaviours = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * The names below are the ones the service reads; each one does what the member it calls does.
     */

    public String get(String key) {
        return getProperty(key);
    }

    public String getValue(String key) {
        return getProperty(key);
    }

    public void put(String key, String value) {
        setProperty(key, value);
    }

    public void putValue(String key, String value) {
        setProperty(key, value);
    }

    public void removeValue(String key) {
        removeProperty(key);
    }

    /**
     * The entries sent as the headers of an outgoing conversation: a copy of all properties, as
     * getAllProperties gives, without the behaviours.
     */
    public Map<String, String> getHeaders() {
        return getAllProperties();
    }
}
