package oracle.live.ui;

import org.json.JSONObject;

public interface JsonEventListener {

    void onJsonEvent(String name, JSONObject reqObj);

}
