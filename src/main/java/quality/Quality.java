/*
 * Three-level quality rating whose codes equal declaration order: NOT_AVAILABLE is 0, BAD is 1 and
 * GOOD is 2. getByCode looks a code up in a static table and returns NOT_AVAILABLE for any code
 * without an entry, such as 7.
 */
package quality;

import java.util.HashMap;
import java.util.Map;

public enum Quality {
    NOT_AVAILABLE,
    BAD,
    GOOD;

    private long code;

    private Quality() {
        this.code = this.ordinal();
    }
    private static final Map<Long,Quality> codeMapping;

    static {
        codeMapping = new HashMap<Long,Quality>();
        long code = 0;
        for (Quality q : Quality.values()) {
            codeMapping.put(code++, q);
        }
    }

    public static Quality getByCode(long code) {
        Quality quality = codeMapping.get(code);
        return quality == null ? NOT_AVAILABLE : quality;
    }

    public long getCode() {
        return this.code;
    }
}
