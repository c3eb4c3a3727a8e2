/*
 * Parses SDP text once, in the constructor, into media sections that each hold a media type, port
 * and direction, plus the value of the last b= line found in a video section. getCallConfig turns
 * these into a CallConfig and getReversedCallConfig flips its directions. Equality and hash code
 * use only the raw SDP string.
 */
package app.call;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The local representation for the sessions description session protocol of an announced session.
 *
*/
public final class SessionDescription2 {

    private final String sdp;
    /**
     * Parsed from the last b= line in a video section, or 0 when there is none.
     */
    private int bandwidth;

    private final List<MediaSection> mediaSections = new LinkedList<MediaSection>();

    public SessionDescription2(final String sdp) {
        this.sdp = sdp;
        this.bandwidth = 0;
        // CR and LF are separate delimiters, so empty lines are skipped and both CRLF and bare LF
        // endings work.
        StringTokenizer sTok = new StringTokenizer(sdp, "\r\n");
        MediaSection desc = null;
        while (sTok.hasMoreElements()) {
            String line = sTok.nextToken();
            // Splits at the first "=" only, so "a=rtpmap:111 opus/48000/2" gives type "a" and
            // value "rtpmap:111 opus/48000/2"; lines without "=" are ignored.
            final String[] parts = line.split("=", 2);
            if (parts.length > 1) {
                final String type = parts[0];
                final String value = parts[1];
                switch (type) {
                    case "m": // media description
                        desc = new MediaSection(value);
                        mediaSections.add(desc);
                        break;
                    // Attributes before the first m= line are session level and are ignored.
                    case "a":
                        // attribute e.g. a=sendonly
                        if (desc != null) {
                            applyMediaDirection(desc, value);
                        }
                        break;
                    // Only b= lines inside video sections count, and a later one overwrites an
                    // earlier one.
                    case "b":
                        // e.g. b=AS:400 (Bandwidth AS: Application-Specific Maximum)
                        if (desc != null && desc.getMediaType().equals("video")) {
                            parseBandwidth(value);
                        }
                        break;
                }
            }
        }
    }

    public static String getSessionId(String sdp) {
        if (sdp != null) {
            StringTokenizer sTok = new StringTokenizer(sdp, "\r\n");
            while (sTok.hasMoreElements()) {
                String line = sTok.nextToken();
                if (line.startsWith("o")) {
                    final String v = line.substring(2);
                    final int startDash = v.indexOf(' ');
                    final String sessionId = v.substring(startDash + 1, v.indexOf(' ', startDash + 1));
                    return sessionId;
                }
            }
        }
        return null;
    }

    /**
     * Sets the given direction for this media description.
     *
     * @param desc
     *            the desc
     * @param direction
     *            the direction
     */
    private static void applyMediaDirection(MediaSection desc, final String direction) {
        // Only values equal to one of the four direction strings match, so attributes like
        // "rtpmap:..." leave the direction unchanged.
        MediaDirection dir = MediaDirection.getMediaDirection(direction);
        if (dir != null) {
            desc.setDirection(dir);
        }
    }

    private void parseBandwidth(String value) {
        int bitrate = CallConfig.parseBitrate(value);
        this.bandwidth = bitrate;
    }

    /**
     * Directions default to NONE and the last audio or video section wins; an application section
     * yields an empty data channel array, otherwise the array stays null.
     */
    public CallConfig getCallConfig() {
        MediaDirection audioDirection = MediaDirection.NONE;
        MediaDirection videoDirection = MediaDirection.NONE;
        DataChannelConfig[] dataChannelconfigs = null;
        for (final  MediaSection md : getMediaSections()) {
            if (md.getMediaType().equals("audio"))
                audioDirection = md.getDirection();
            else if (md.getMediaType().equals("video")) {
                videoDirection = md.getDirection();
            } else if (md.getMediaType().equals("application")) {
                if (dataChannelconfigs == null)
                    dataChannelconfigs = new DataChannelConfig[0];
            }
        }
        return new CallConfig(audioDirection, videoDirection, bandwidth, dataChannelconfigs);
    }

    /**
     * Returns the {@link MediaSection}s of this session description.
     *
     * @return the media sections
     */
    public List<MediaSection> getMediaSections() {
        return mediaSections;
    }

    /**
     * Gets the reversed call config. Other way round :)
     *
     * @return the reversed call config
     */
    public CallConfig getReversedCallConfig() {
        // Bitrate and data channel configs are kept; e.g. SEND_ONLY audio becomes RECV_ONLY while
        // SEND_RECV and NONE stay as they are.
        CallConfig cfg = getCallConfig();
        return new CallConfig(cfg.getAudioDirection().getOppositeDirection(), cfg.getVideoDirection()
                .getOppositeDirection(), cfg.getMaxVideoBitrate(), cfg.getDataChannelConfigs());
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact class, so only another SessionDescription2 with identical SDP text is
        // equal.
        if (obj != null && SessionDescription2.class == obj.getClass()) {
            return this.sdp.equals(((SessionDescription2) obj).sdp);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return sdp.hashCode();
    }

    final static class MediaSection {


        /**
         * Stays SEND_RECV when the section has no direction attribute or its port is 0.
         */
        private MediaDirection direction = MediaDirection.SEND_RECV;

        private final String mediaType;

        private final int port;

        public MediaSection(String line) {
            // e.g. audio 26104 RTP/AVP 111 103 104 9 102 0 8 106 105 13 126
            final String[] parts = line.split(" ", 3);
            if (parts.length < 2)
                throw new IllegalArgumentException("Malformed media-field in sdp " + line);
            this.mediaType = parts[0];
            this.port = Integer.parseInt(parts[1]);

        }

        /**
         * Gets the direction of this media description, either sending only, receiving only, sending and receiving or inactive.
         *
         * @return the direction
         */
        public MediaDirection getDirection() {
            return direction;
        }

        /**
         * Sets the direction, unless the port is 0.
         *
         * @param direction
         *            the new direction
         */
        public void setDirection(MediaDirection direction) {
            if (this.port != 0) {
                this.direction = direction;
            }
        }

        /**
         * Gets the port.
         *
         * @return the port
         */
        public int getPort() {
            return port;
        }

        /**
         * Gets the media type. e.g. audio or video
         *
         * @return the type
         */
        public String getMediaType() {
            return mediaType;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && MediaSection.class == o.getClass()) {
                MediaSection md = (MediaSection) o;
                // The port is not compared; hashCode uses the same two fields, keeping the two
                // methods consistent.
                return (this.direction == md.direction && this.mediaType.equals(md.mediaType));
            }
            return false;
        }

        @Override
        public int hashCode() {
            return 31 * mediaType.hashCode() + (direction != null ? direction.hashCode() : 0);
        }
    }


}
