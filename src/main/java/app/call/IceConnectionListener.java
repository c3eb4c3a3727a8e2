/*
 * Callback that receives each new ICE connection state of a peer connection.
 */
package app.call;

import org.webrtc.PeerConnection;

public interface IceConnectionListener {

	void onIceConnectionChange(PeerConnection.IceConnectionState newState);

}
