/*
 * Builds one name/value map and wraps it as the parameter list that addPayload expects.
 */
package l.a.a.relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayloadBuilder {

    private Map params = new HashMap();

    private PayloadBuilder() { }

    public static PayloadBuilder create() {
        return new PayloadBuilder();
    }

    /**
     * Returns an empty list if nothing was put; otherwise a list holding this builder's own map.
     */
    public List<Map<?,?>> asList() {
        List list = new ArrayList();
        if (params != null && !params.isEmpty()) {
            list.add(params);
        }
        return list;
    }

    /**
     * Skips null names and null values; a repeated name overwrites the earlier value.
     */
    public PayloadBuilder put(String name, Object value) {
        if (value!=null && name!=null) {
            params.put(name, value);
        }
        return this;
    }

}
