/*
 * Holds the peer, stream and video track for one participant, with the stream's id cached as the
 * track id. setStream needs a non-null stream because it reads the id at once. clear drops the
 * peer, stream and track, but trackId keeps the last stream's id until the next setStream.
 */
package oracle.live.ui;

import app.signaling.CallView;
import app.signaling.ManagedMediaCall;
import org.webrtc.VideoTrack;

class TrackHolder {

    private CallView peer;
    private ManagedMediaCall stream;
    private VideoTrack videoTrack;
    /**
     * Set only by setStream; clear does not reset it.
     */
    private String trackId;

    String getTrackId() {

        return trackId;
    }

    void setStream(ManagedMediaCall stream) {

        this.stream = stream;
        // The id is read once here, so a later change of the stream's id is not reflected in
        // getTrackId.
        this.trackId = stream.getId();
    }

    void setPeer(CallView peer) {

        this.peer = peer;
    }

    void setVideoTrack(VideoTrack track) {

        this.videoTrack = track;
    }

    ManagedMediaCall getStream() {

        return this.stream;
    }

    CallView getPeer() {

        return this.peer;
    }

    VideoTrack getVideoTrack() {

        return this.videoTrack;
    }

    void clear() {

        this.peer = null;
        this.stream = null;
        this.videoTrack = null;
    }
}
