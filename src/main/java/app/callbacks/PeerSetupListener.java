/*
 * Single callback reporting that a peer of a given remote kind is ready.
 */
package app.callbacks;

import app.stream.AudioVideoStream.RemoteKind;

public interface PeerSetupListener {
    public void onPeerReady(RemoteKind mrcp);
}
