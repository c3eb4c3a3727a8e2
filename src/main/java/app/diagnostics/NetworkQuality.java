/*
 * Gives each network quality level a numeric code equal to its declaration position, and turns
 * codes back into levels.
 */
package app.diagnostics;

import java.util.HashMap;
import java.util.Map;

public enum NetworkQuality {
    NOT_AVAILABLE, BAD, GOOD;

    private static final Map<Long, NetworkQuality> codeMapping = new HashMap<Long, NetworkQuality>();

    static {
        // Keys count up from zero in declaration order, matching the ordinal codes, so BAD gets 1.
        long i = 0;
        for (NetworkQuality quality : values()) {
            codeMapping.put(i++, quality);
        }
    }

    private long code;

    private NetworkQuality() {
        this.code = this.ordinal();
    }

    public static NetworkQuality getByCode(long code) {
        NetworkQuality quality = codeMapping.get(code);
        // Any unmatched code, such as 3 or -1, yields NOT_AVAILABLE rather than null.
        if (quality == null) {
            return NOT_AVAILABLE;
        } else {
            return quality;
        }
    }

    public long getCode() {
        return this.code;
    }
}
