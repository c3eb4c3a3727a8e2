package oracle.live.ui;

import org.webrtc.MediaStream;

import app.live.call.Call2;

/**
 * Told when a stream's local or remote media is added or removed (Call2.setListener).
 */
public interface CallMarker {
    void onStreamAdded(Call2.StreamEvent event, MediaStream stream);
}
