/*
 * Holds one participant's call, video track and source window, plus the call id copied when the
 * participant is set. clear drops the three object references but keeps the id, so
 * getParticipantId still returns the last id afterwards.
 */
package oracle.live.ui;

import app.live.call.ActiveCall;
import app.live.call.Window2;
import org.webrtc.VideoTrack;

class ParticipantHolder {
    private Window2 source;
    private ActiveCall participant;
    private VideoTrack videoTrack;
    private String participantId;

    String getParticipantId() {
        return participantId;
    }

    ActiveCall getParticipant() {
        return participant;
    }

    Window2 getSource() {
        return source;
    }

    VideoTrack getVideoTrack() {
        return videoTrack;
    }

    void clear() {
        this.source = null;
        this.participant = null;
        this.videoTrack = null;
    }

    void setParticipant(ActiveCall participant) {
        this.participant = participant;
        // Reads the id from participant right away, so a null participant throws here.
        this.participantId = participant.getCallId();
    }

    void setSource(Window2 source) {
        this.source = source;
    }

    void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }
}
