// Stand-in for the WebRTC library's class org.webrtc.VideoTrack, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final AtomicLong frames = new AtomicLong();
    private volatile int lastWidth;
    private volatile int lastHeight;

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    // Every frame counts for the stats; the sinks get it only while the track is enabled.
    void deliver(VideoFrame frame) {
        if (disposed) {
            return;
        }
        frames.incrementAndGet();
        lastWidth = frame.getRotatedWidth();
        lastHeight = frame.getRotatedHeight();
        if (enabled()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }

    long frameCount() {
        return frames.get();
    }

    int lastWidth() {
        return lastWidth;
    }

    int lastHeight() {
        return lastHeight;
    }

    @Override
    void dispose() {
        super.dispose();
        sinks.clear();
    }
}
