// Stand-in for the WebRTC library's class org.webrtc.PeerConnectionFactory, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Builder builder) {
            applicationContext = builder.applicationContext;
            fieldTrials = builder.fieldTrials;
            enableInternalTracer = builder.enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            private Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            videoEncoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            videoDecoderFactory = factory;
            return this;
        }

        /**
         * Unlike the library, which throws IllegalStateException when initialize() was not called
         * first, this stub builds the factory without that check.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    static volatile InitializationOptions initializationOptions;

    final Options options;
    final AudioDeviceModule audioDeviceModule;
    private final VideoEncoderFactory videoEncoderFactory;
    private final VideoDecoderFactory videoDecoderFactory;

    private PeerConnectionFactory(Builder builder) {
        options = builder.options;
        audioDeviceModule = builder.audioDeviceModule;
        videoEncoderFactory = builder.videoEncoderFactory;
        videoDecoderFactory = builder.videoDecoderFactory;
    }

    /**
     * This only stores the options, whereas the library also loads and initializes its native code
     * here.
     */
    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        if (observer == null) {
            throw new NullPointerException("PeerConnection.Observer is null");
        }
        return new PeerConnection(this, configuration, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * The constraints are ignored in this stub, while the library passes them to the native audio
     * source.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source argument is ignored in this stub, while the library builds the track on that
     * source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * isScreencast is ignored in this stub.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.attach(track);
        return track;
    }

    List<VideoCodecInfo> videoCodecs() {
        Map<String, VideoCodecInfo> byName = new LinkedHashMap<>();
        VideoCodecInfo[][] lists = {
                videoEncoderFactory == null ? null : videoEncoderFactory.getSupportedCodecs(),
                videoDecoderFactory == null ? null : videoDecoderFactory.getSupportedCodecs()};
        for (VideoCodecInfo[] list : lists) {
            for (VideoCodecInfo info : list == null ? new VideoCodecInfo[0] : list) {
                if (info != null) {
                    byName.putIfAbsent(info.name.toUpperCase(), info);
                }
            }
        }
        if (byName.isEmpty()) {
            for (VideoCodecInfo info : VideoCodecInfo.defaults()) {
                byName.put(info.name, info);
            }
        }
        return new ArrayList<>(byName.values());
    }
}
