package app.call;

import org.json.JSONException;
import org.json.JSONObject;

import app.signaling3.JsonUtils;

/**
 * This class specifies the media types exchanged by peers.
 */

public final class CallConfig {

    /**
     * Accepts a plain integer or an SDP bandwidth value with an "AS:" prefix; "AS:512" and "512"
     * both give 512. Null or non-numeric text gives 0.
     */
    protected static int parseBitrate(String code) {
        if (code != null) {
            int firstvalid = 0;
            if (code.startsWith("AS:")) {
                firstvalid += 3;
            }
            try {
                return Integer.parseInt(code.substring(firstvalid));
            } catch (NumberFormatException e) {
                return 0;
            } catch (NullPointerException e) {
                return 0;
            }
        }
        return 0;
    }

    private int maxVideoBitrate;
    private MediaDirection audioDirection;
    private MediaDirection videoDirection;
    private DataChannelConfig[] dataChannelConfigs;

    public CallConfig() {
        this.audioDirection = this.videoDirection = MediaDirection.NONE;
        this.dataChannelConfigs = null;
        this.maxVideoBitrate = 0;
    }

    /**
     * This constructor leaves data channels null.
     */
    public CallConfig(MediaDirection audioDirection, MediaDirection videoDirection, int maxVideoBitrate) {

        this.audioDirection = audioDirection;
        this.videoDirection = videoDirection;
        this.maxVideoBitrate = maxVideoBitrate;
    }

    public CallConfig(MediaDirection audioDirection, MediaDirection videoDirection, int maxVideoBitrate, DataChannelConfig... dataChannelConfig) {
        this.audioDirection = audioDirection;
        this.videoDirection = videoDirection;
        this.maxVideoBitrate = maxVideoBitrate;
        this.dataChannelConfigs = dataChannelConfig;
    }

    /**
     * Returns the media direction for audio media
     */
    public MediaDirection getAudioDirection() {
        return audioDirection;
    }

    /**
     * Add one or more {@link DataChannelConfig} to the session.
     *
     * @param dccs the data channel configurations to add.
     * @return the list of data channel configurations of the session.
     */
    public DataChannelConfig[] addDataChannels(DataChannelConfig... dccs) {
        // Null or empty input returns the current array unchanged, which may be null. With no
        // existing channels, the given array itself is kept, so later changes to it show here.
        // Otherwise a new array holds the old entries followed by the new ones; 2 existing plus 1
        // gives length 3, with the new one at index 2. Duplicates are kept.
        if (dccs == null || dccs.length <= 0) return dataChannelConfigs;
        if (dataChannelConfigs == null || dataChannelConfigs.length <= 0) {
            dataChannelConfigs = dccs;
            return dccs;
        }

        final DataChannelConfig[] curDcc = dataChannelConfigs;
        final DataChannelConfig[] newMergeDccs = new DataChannelConfig[curDcc.length + dccs.length];

        System.arraycopy(curDcc, 0, newMergeDccs, 0, curDcc.length);
        System.arraycopy(dccs, 0, newMergeDccs, dataChannelConfigs.length, dccs.length);

        dataChannelConfigs = newMergeDccs;
        return newMergeDccs;
    }

    /**
     * @return the data channel configuration of the session.
     */
    public DataChannelConfig[] getDataChannelConfigs() {
        return dataChannelConfigs;
    }

    /**
     * Returns the maximum bandwidth for video.
     */
    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    /**
     * A null object changes nothing. A missing direction, or "none" in any case, becomes NONE;
     * other values are lowercased before lookup. Data channels are replaced only when the key is
     * present. A missing or non-numeric bitrate resets to 0.
     */
    protected void parseJson(JSONObject allConfig) throws JSONException {
        if (allConfig == null) return;
        String audioConfig = JsonUtils.getString(allConfig, "audioConfig");
        this.audioDirection = (audioConfig == null || audioConfig.equalsIgnoreCase("none")) ? MediaDirection.NONE : MediaDirection.getMediaDirection(audioConfig.toLowerCase());
        String videoConfig = JsonUtils.getString(allConfig, "videoConfig");
        this.videoDirection = (videoConfig == null || videoConfig.equalsIgnoreCase("none")) ? MediaDirection.NONE : MediaDirection.getMediaDirection(videoConfig.toLowerCase());

        JSONObject[] dccs = JsonUtils.getJsonObjectArray(allConfig, "dataChannelConfig");
        if (dccs != null) {
            dataChannelConfigs = new DataChannelConfig[dccs.length];
            for (int i = 0; i < dccs.length; i++) {
                DataChannelConfig dcc = new DataChannelConfig();
                dcc.parseJson(dccs[i]);
                dataChannelConfigs[i] = dcc;
            }
        }
        maxVideoBitrate = parseBitrate(JsonUtils.getString(allConfig, "maxVideoBitrate"));

    }

    /**
     * @return Returns a boolean indicating if this session contains data channels
     */
    public boolean hasDataChannels() {
        // Only a null check, so an empty array still counts as having data channels.
        return dataChannelConfigs != null;
    }

    /**
     * @return true if the call-configurations support receiving audio.
     */
    public boolean receivesAudio() {
        // SEND_RECV counts for both sending and receiving; NONE counts for neither.
        return MediaDirection.SEND_RECV.equals(audioDirection) || MediaDirection.RECV_ONLY.equals(audioDirection);
    }

    /**
     * @return true if the call-configurations support receiving video.
     */
    public boolean receivesVideo() {
        return MediaDirection.SEND_RECV.equals(videoDirection) || MediaDirection.RECV_ONLY.equals(videoDirection);
    }

    /**
     * @return true if the call-configurations support sending audio. Else false.
     */
    public boolean sendsAudio() {
        return MediaDirection.SEND_RECV.equals(audioDirection) || MediaDirection.SEND_ONLY.equals(audioDirection);
    }

    /**
     * @return true if the call-configurations support sending video.
     */
    public boolean sendsVideo() {
        return MediaDirection.SEND_RECV.equals(videoDirection) || MediaDirection.SEND_ONLY.equals(videoDirection);
    }

    /**
     * Returns the media direction for video media
     */
    public MediaDirection getVideoDirection() {
        return videoDirection;
    }

    @Override
    public String toString() {
        return "audio=" + this.audioDirection + ", video=" + this.videoDirection + ", datachannel=" + this.hasDataChannels();
    }

}
