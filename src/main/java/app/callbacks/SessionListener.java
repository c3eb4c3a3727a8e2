/*
 * Session lifecycle callbacks: start, a changed ICE server list, connection errors and integer
 * state changes.
 */
package app.callbacks;

import java.util.List;

import app.signaling.SignalingConnection;

public interface SessionListener {
    public void onStart();
    public void onTracksChanged(List<SignalingConnection.IceServer> rawIceServers);
    public void onError(SignalingConnection.ConnectionState error);
    public void onStateChanged(int state);
}
