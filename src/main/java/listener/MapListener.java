/*
 * Callback that receives a call state together with a map of event data.
 */
package listener;

import java.util.Map;

import app.live.call.Call2;

public interface MapListener {

    void onMapEvent(Call2.CallState2 callState, Map<String, ?> eventData);
}
