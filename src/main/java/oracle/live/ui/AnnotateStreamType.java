/*
 * Maps each annotation stream to its wire string and back. The static block fills the lookup map
 * once from values(), keyed by toString(), which returns the same string as getValue().
 * getAnnotateStreamType therefore returns null for any unknown or null string.
 */
package oracle.live.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Annotation Stream Types
 */
public enum AnnotateStreamType {
    END_USER("annotate_customer_stream"),
    ASSOCIATE("annotate_associate_stream");

    /**
     *  Map to store Annotation stream types mapping to string.
     */
    private static Map<String, AnnotateStreamType> annotateStreamTypeMap = new HashMap<>();

    static {
        AnnotateStreamType[] annotateStreamTypes = AnnotateStreamType.values();
        for (AnnotateStreamType item : annotateStreamTypes) {
            annotateStreamTypeMap.put(item.toString(), item);
        }
    }

    public static AnnotateStreamType getAnnotateStreamType(String type) {
        return annotateStreamTypeMap.get(type);
    }

    private String value;

    AnnotateStreamType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return value;
    }
}
