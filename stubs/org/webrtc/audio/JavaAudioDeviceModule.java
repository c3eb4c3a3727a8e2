// Stand-in for the WebRTC library's class org.webrtc.audio.JavaAudioDeviceModule, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc.audio;

import android.content.Context;

// Holds its settings; with no audio engine it never records, plays or reports an error.
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    /**
     * Empty here, while the library's enum has constants for a start exception and a state
     * mismatch.
     */
    public enum AudioRecordStartErrorCode { }

    public enum AudioTrackStartErrorCode { }

    public static class Builder {
        private final Context context;
        private boolean hardwareEchoCanceler;
        private boolean hardwareNoiseSuppressor;
        private AudioRecordErrorCallback recordErrorCallback;
        private AudioTrackErrorCallback trackErrorCallback;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Kept as given. On a device without a hardware echo canceler the library's builder clears
         * this flag and logs, and it does the same for the noise suppressor; this stub makes
         * neither check.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            hardwareEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            hardwareNoiseSuppressor = use;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            recordErrorCallback = callback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            trackErrorCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    final Context context;
    final boolean hardwareEchoCanceler;
    final boolean hardwareNoiseSuppressor;
    final AudioRecordErrorCallback recordErrorCallback;
    final AudioTrackErrorCallback trackErrorCallback;
    volatile boolean released;

    private JavaAudioDeviceModule(Builder builder) {
        context = builder.context;
        hardwareEchoCanceler = builder.hardwareEchoCanceler;
        hardwareNoiseSuppressor = builder.hardwareNoiseSuppressor;
        recordErrorCallback = builder.recordErrorCallback;
        trackErrorCallback = builder.trackErrorCallback;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public void release() {
        released = true;
    }
}
