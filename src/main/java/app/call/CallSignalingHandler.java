package app.call;

import java.util.Map;

import org.webrtc.MediaStream;

import app.signaling2.Message;

/**
 * Provides call event callbacks.
 */
interface CallSignalingHandler {

    /**
     * One handler instance is shared by every call in the same state, so per-call data must live
     * on the Call passed in.
     */
    void onHangup(Call call, Map<String,?> customHeaders);

    /**
     * Reached from Call.update and updateWithoutParams.
     */
    void onCallUpdate(Call call, CallConfig config, Map<String,?> customHeaders, MediaStream[] localStreams);

    void onRequest(Call call, Message frame);

    void onStart(Call call, CallConfig callConfig, Map<String,?> customHeaders, MediaStream... localStreams);

    void onError(Call call, Message frame);

    void onMessage(Call call, Message frame);

    /**
     * Invoked following receipt of a response frame.
     *
     * @param call  the call executing the callback
     * @param frame the frame
     */
    void onResponse(Call call, Message frame);

    /**
     * Reached from Call.accept.
     */
    void onAccept(Call call, CallConfig callConfig, Map<String,?> customHeaders, MediaStream[] localStreams);

}
