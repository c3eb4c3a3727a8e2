// Stand-in for the WebRTC library's class org.webrtc.VideoSource, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = frame -> {
        if (!disposed) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void attach(VideoTrack track) {
        tracks.add(track);
    }

    @Override
    public void dispose() {
        super.dispose();
        tracks.clear();
    }
}
