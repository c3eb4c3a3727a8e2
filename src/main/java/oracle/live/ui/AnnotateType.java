/*
 * Pairs each annotation source, video or screen share, with its wire string. A map filled once in
 * the static block turns a string back into its constant. toString() returns that string, and any
 * unknown or null string gives null.
 */
package oracle.live.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Annotation Types
 */
public enum AnnotateType {
    VIDEO("video"),
    SCREEN_SHARE("screen_share");

    /**
     * Map to store Annotation type mapping to string.
     */
    private static Map<String, AnnotateType> annotateTypeMap = new HashMap<>();

    static {
        AnnotateType[] annotateTypes = AnnotateType.values();
        for (AnnotateType item : annotateTypes) {
            annotateTypeMap.put(item.toString(), item);
        }
    }

    public static AnnotateType getAnnotateType(String type) {
        return annotateTypeMap.get(type);
    }

    private String value;

    AnnotateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
