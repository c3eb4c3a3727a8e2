/*
 * Collects non-null key-value pairs into one map and wraps it as a parameter list for relay
 * instructions. An empty builder yields an empty list; otherwise the result is a one-element list
 * holding that map.
 */
package relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamsBuilder {

    private Map params = new HashMap();

    private ParamsBuilder(){

    }

    public static ParamsBuilder create(){
        return new ParamsBuilder();
    }

    public List<Map<?,?>> toList(){
        List list = new ArrayList();
        if(params != null && !params.isEmpty()){
            list.add(params);
        }
        return list;
    }

    public ParamsBuilder put(String key, Object value){
        if(key != null && value != null){
            params.put(key,value);
        }
        return this;
    }
}
