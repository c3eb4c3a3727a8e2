/*
 * Callback that receives a SessionClient connection state through onResponse.
 */
package listener;

import app.live.call.SessionClient;

public interface ResponseListener {

    void onResponse(SessionClient.ConnectionState state);
}
