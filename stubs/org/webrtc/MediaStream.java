// Stand-in for the WebRTC library's class org.webrtc.MediaStream, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return track != null && !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return track != null && !videoTracks.contains(track) && videoTracks.add(track);
    }

    boolean removeTrack(MediaStreamTrack track) {
        return audioTracks.remove(track) | videoTracks.remove(track);
    }

    public String getId() {
        return id;
    }

    public void dispose() {
        for (MediaStreamTrack track : audioTracks) {
            track.dispose();
        }
        for (MediaStreamTrack track : videoTracks) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
