/*
 * Enum of two view types, each carrying a string tag that toString returns; a static map built at
 * class load resolves a tag back to its constant and gives null for unknown tags.
 */
package oracle.live.ui;

import java.util.HashMap;
import java.util.Map;

public enum CallViewListener {
    VIDEO("video"),
    SCREEN_SHARE("screen_share");

    private static Map<String, CallViewListener> annotateTypeMap = new HashMap<String, CallViewListener>();

    static {
        for (CallViewListener annotateType : CallViewListener.values()) {
            // Keys are the tags, not the constant names.
            annotateTypeMap.put(annotateType.toString(), annotateType);
        }
    }

    private String value;

    CallViewListener(String value) {
        this.value = value;
    }

    public static CallViewListener getAnnotateType(String annotateType) {
        return annotateTypeMap.get(annotateType);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
