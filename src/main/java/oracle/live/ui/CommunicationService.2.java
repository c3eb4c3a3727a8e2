package oracle.live.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.util.Log;
import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.Participant;
import app.live.call.PauseState;
import app.live.call.SessionClient;
import app.live.call.StreamInfo;
import app.conversation.ConversationImpl;
import app.conversation.StreamImpl;
import listener.ListenerTag;
import listener.ResponseListener;
import app.live.call.listener.StreamStateListener;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.live.view.AppSettings;
import app.live.view.StatusProvider;
import app.resource.ids.LargeResourceIdSet;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;

public class CommunicationService extends Service implements KycListener, SessionListener, EventSink, SpotlightController.EventListener, ListenerTag {

    private static final String TAG = CommunicationService.class.getCanonicalName();

    private static final Localisation strings = Localisation.getInstance();

    private boolean autoStart;
    private boolean onHold;

    /**
     * Performs the association with a new agent during a transfer.
     */
    private AgentAssociator agentAssociator;

    private Timer keepAliveTimer;
    private Timer dialogTimer;

    /**
     * Ends the call when the network does not recover in time.
     */
    private Timer connectionTimeoutTimer;

    private Timer agentTimeoutTimer;

    // transfer state flags
    private boolean associated;
    private boolean muted;

    private Timer preTestTimer;

    IBinder binder;
    ExecutorService executor;
    PeerConnectionFactory peerConnectionFactory;
    private EglBase eglBase;
    private EglBase.Context eglContext;
    private Context appContext2;

    // transfer
    SessionState2 session;

    private boolean outgoingCallPending;

    private EventHandler callController;

    private ResponseListener audioManager;

    /**
     * The state of an ongoing transfer.
     */
    private TransferState transferState = TransferState.NONE;

    /**
     * Indicates whether a new agent associator has to be created.
     */
    private boolean firstCall = true;

    private boolean agentTimedOut = false;

    private CameraManager cameraManager = null;
    private CallState3 callState = CallState3.DISCONNECTED;
    private ParticipantHolder settings = new ParticipantHolder();
    private Deque<String> scenarioQueue = new ArrayDeque<>();
    boolean hiddenScreenShare = false;
    private StateTracker callLog = new StateTracker();
    int captureFps = 30;
    private MessageDialog textSnippetDialog = null;

    // only to be used as model data
    Context appContext = null;

    // this kicks off when a network disconnect event occurs
    // we only invoke this if the disconnect does not return
    // inside of the desired time frame.
    private class NetworkDisconnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "End the call since networkDisconnect timeout");
            // Clearing the field before cancelCall means a network_recover arriving afterwards
            // finds no timer to cancel.
            connectionTimeoutTimer = null;
            cancelCall();
        }
    }

    // diagnostic testing time when utilize the pre-test timer
    public class PreTestTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // close connection if connection is open
            if (session != null && session.sessionClient != null) {
                // The connection is closed only if it is still open, no stream is active and
                // screen share is disabled. Otherwise the timeout does nothing.
                if (session.connectionState != SessionClient.ConnectionState.CLOSED
                        && !hasActiveStream() && !isVideoShareEnabled()) {
                    try {
                        session.sessionClient.disconnect();
                        // Marking the state CLOSED and dropping the client keeps closeConnection
                        // and this task from disconnecting the same client twice.
                        session.connectionState = SessionClient.ConnectionState.CLOSED;
                        session.sessionClient = null;
                    } catch (NullPointerException ex) {
                        Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut. It may has been closed by call end event");
                    }

                }
            }
        }
    }

    // agent transfer
    public class AgentAssociatorTask extends TimerTask {
        @Override
        public void run() {
            agentAssociator.offerCallbackOnTimeout();
        }
    }

    /**
     * Decoder factory that uses the software decoders.
     */
    public class LxVideoDecoderFactory implements VideoDecoderFactory {

        private final VideoDecoderFactory softwareFactory = new SoftwareVideoDecoderFactory();

        private final VideoDecoderFactory decoderFactory;

        public LxVideoDecoderFactory() {
            Log.d(TAG, "LxVideoDecoderFactory");
            // Both fields refer to the same software factory.
            decoderFactory = softwareFactory;
        }
    }

    /**
     * The CallQualityRating enum defines meaningful indications of a call's
     * quality.
     */
    public enum CallQualityRating {
        NONE(-1), BAD(1), GOOD(50), EXCELLENT(100);

        /**
         * Holds the map of quality value to rating, used by the reverse lookup.
         */
        private static Map<Integer, CallQualityRating> callQualityRatingMap = new HashMap<>();

        /**
         * Defines the permitted value per call quality rating type.
         */
        private int value;

        static {
            CallQualityRating[] callQualities = values();
            // build the map for quick lookup of value to ranking.
            for (CallQualityRating c : callQualities) {
                callQualityRatingMap.put(c.value, c);
            }
        }

        /**
         * Constructs a qualitative descriptor for a call based on the value.
         *
         * @param n
         *            The value of the rating.
         */
        CallQualityRating(int n) {
            this.value = n;
        }

        /**
         * Retrieves the call quality indication that corresponds to the provided
         * n value. If the value does not exist in the map then the return is
         * null.
         *
         * @param n
         *            The numeric ranking of the call quality.
         * @return A CallQualityRating instance.
         */
        public static CallQualityRating getCallQualityRating(int n) {
            // Returns null for any value that is not one of -1, 1, 50 or 100, e.g. 0.
            return callQualityRatingMap.get(n);
        }

        /**
         * Retrieves the numeric ranking associated with the enumerated value.
         * @return The mapped value.
         */
        public int getValue() {
            return value;
        }

        /**
         * Returns the name of the rating mapped to this value.
         * @return The mapped name.
         */
        @Override
        public String toString() {
            // Every constant has a distinct value, so the lookup always returns this constant and
            // its own name.
            return getCallQualityRating(value).name();
        }
    }

    /**
     * Moves NONE -> STARTED on transfer_started, then to ASSOCIATE_OBTAINED on
     * transfer_start_stream, and back to NONE on transfer_stopped, transfer_failed or
     * transfer_completed.
     */
    public enum TransferState {
        NONE, STARTED, ASSOCIATE_OBTAINED
    }

    public enum CallState2 {
        NONE,
        USER_TO_CONFFIRM,
        RECONNECTING,
        CONNECTED,
        USER_REJECTED,
        FAILED,
        CLOSED,
    }

    public enum ScreenShareState {
        DISABLED, REQUEST, CONNECTING, PAUSED, ENABLED
    }

    public enum CallState3 {
        DISCONNECTED,
        CONNECTING,
        CONNECTED_AUDIO,
        HELD,
        PREVIEW_VIDEO,
        SHARE_VIDEO,
        CONNECTED_SCREEN_SHARE
    }

    /**
     * Handles a command received for the call.
     *
     * @param call The call the command arrived on.
     * @param command The name of the command.
     * @param config The media configuration sent with the command.
     * @param params The parameters of the command.
     * @param messenger Used to answer the command.
     */
    private void handleCommand(Call2 call, String command, MediaConfig config, List<Map<?, ?>> params,
                               CallMessenger messenger) {
        CallEventListener2 callback = getActiveCallback();
        switch (command) {
            case "hidden_screen_share": {
                Log.d(TAG, "TRANSFER: We have received a hidden_screen_share message: FSS in effect");
                CallOptions options = AppSettings.callOptions;
                if (options.screenShareEnabled || options.fullScreenShareEnabled || options.hiddenShareEnabled) {
                    if (session != null) {
                        session.hiddenScreenShare = true;
                        session.screenShareChanged = false;
                    }
                    hideScreenShare();
                }
                break;
            }
            case "media_direction":
                if (callback != null) {
                    StreamInfo streamInfo = call.getConference().getStreamRegistry().findStream(call.getCallId());
                    if (streamInfo == null) {
                        // Returns instead of breaking, so onCommandHandled is not reached when the
                        // stream is unknown.
                        return;
                    }
                    // Video counts as added only when video is enabled app-wide, the stream was
                    // not sending video before, and the new config sends it. It counts as removed
                    // when the stream was sending and the new config does not. Any other
                    // combination notifies nothing.
                    if (AppSettings.callOptions.isVideoEnabled() && !streamInfo.getMediaConfig().isSendingVideo()
                            && config.isSendingVideo()) {
                        callback.onVideoAdded(config, messenger);
                    } else if (streamInfo.getMediaConfig().isSendingVideo() && !config.isSendingVideo()) {
                        callback.onVideoRemoved(config, messenger);
                    }
                }
                break;
            case "send_text_snippet": {
                // Assumes params holds at least one map and that message and messageSender are
                // Strings. The values are read here, off the UI thread.
                Activity activity = getActiveCallController().getActivity();
                String message = (String) params.get(0).get("message");
                String sender = (String) params.get(0).get("messageSender");
                ChatUtils.runOnUiThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Displaying text snippet '" + message + "' from " + sender);
                        // Only one snippet dialog is shown at a time. A newer message replaces the
                        // one on screen.
                        if (textSnippetDialog != null && textSnippetDialog.isShowing()) {
                            Log.d(TAG, "Note: first, dismissing the text snippet dialog currently showing");
                            textSnippetDialog.dismiss();
                        }
                        textSnippetDialog = new MessageDialog(activity, "Message from Associate", sender + ": " + message,
                                strings.getString(LargeResourceIdSet.ok), null);
                        textSnippetDialog.show();
                    }
                });
                break;
            }
            // Unlike most cases, this one dereferences session and callback without a null check,
            // so both must be set when a transfer message arrives.
            case "transfer_started":
                Log.d(TAG, "TRANSFER: We have been told that a transfer is underway (current AV stream is "
                        + session.avCall.getCallId() + ")");
                transferState = TransferState.STARTED;
                callback.onTransferStarted();
                // Records the id of the stream in use before the transfer.
                session.previousCallId = session.avCall.getCallId();
                break;
            case "transfer_stopped":
                Log.d(TAG, "TRANSFER: We have been told that the call transfer was stopped");
                transferState = TransferState.NONE;
                callback.onTransferEnded();
                // Dropping the associate call and its established flag lets a later transfer start
                // from a clean state.
                session.associateCall = null;
                session.associateStreamEstablished = false;
                break;
            case "transfer_failed":
                Log.d(TAG, "TRANSFER: We have been told that the call transfer failed");
                transferState = TransferState.NONE;
                callback.onTransferEnded();
                session.associateCall = null;
                session.associateStreamEstablished = false;
                break;
            case "annotate_associate_stream":
            case "annotate_customer_stream": {
                Log.d(TAG, "Handle annotate_customer_stream event");
                String orientation = (String) params.get(0).get("orientation");
                // 1 = portrait, 2 = landscape, 0 = unknown
                int orientationCode;
                if ("portrait".equals(orientation)) {
                    orientationCode = 1;
                } else if ("landscape".equals(orientation)) {
                    orientationCode = 2;
                } else {
                    orientationCode = 0;
                }
                String annotationType = (String) params.get(0).get("annotation_type");
                AnnotateType annotateType;
                if (annotationType == null) {
                    annotateType = AnnotateType.SCREEN_SHARE;
                } else {
                    annotateType = AnnotateType.getAnnotateType(annotationType);
                }
                String mode = (String) params.get(0).get("mode");
                // A switch on a null String throws NullPointerException, so a missing mode becomes
                // "" and falls to the default branch.
                if (mode == null) {
                    mode = "";
                }
                switch (mode) {
                    case "pan":
                        break;
                    case "draw":
                        // Both annotate commands share this code. The stream type is derived from
                        // the command name itself.
                        drawAnnotation(params, callback, AnnotateStreamType.getAnnotateStreamType(command), annotateType,
                                orientationCode);
                        break;
                    case "erase":
                        associateAnnotation(params, AnnotateStreamType.getAnnotateStreamType(command), annotateType,
                                orientationCode);
                        break;
                    default:
                        Log.d(TAG, "Unknown annotation mode: " + mode);
                        break;
                }
                break;
            }
            case "hide_screen_share":
                if (session != null) {
                    session.screenShareChanged = true;
                }
                if (settings != null) {
                    settings.setScreenShareTarget(null);
                }
                // The callback is told only when queueIfBusy returns false. The screen share
                // target is cleared either way.
                if (!queueIfBusy("hide_screen_share") && callback != null) {
                    callback.onScreenShareHidden();
                }
                break;
            case "annotate_stop":
                if (callback != null) {
                    callback.setAnnotating(false, AnnotateType.SCREEN_SHARE);
                }
                break;
            case "transfer_start_stream": {
                Log.d(TAG, "TRANSFER: We have been told that a new associate has been obtained");
                transferState = TransferState.ASSOCIATE_OBTAINED;
                callback.onAssociateObtained();
                String target = (String) params.get(0).get("target");
                // A new associator is created only when firstCall is set. Otherwise the existing
                // one is reused for the new target.
                if (firstCall) {
                    Log.d(TAG, "Creating new agentAssociator");
                    agentAssociator = new AgentAssociator(this);
                }
                agentAssociator.associateWith(target);
                break;
            }
            case "network_disconnect": {
                if (callback != null && session != null) {
                    // The participant object is the map key, so network_recover must resolve the
                    // same participant to remove it.
                    Participant participant = call.getConference().getParticipant(session.participantId);
                    session.disconnectedParticipants.put(participant, Boolean.TRUE);
                    callback.setNetworkDisconnected(participant, true);
                }
                // Any earlier disconnect timer is cancelled first, so repeated network_disconnect
                // messages restart a single 20 s window instead of stacking several pending
                // cancelCall tasks.
                Timer timer = connectionTimeoutTimer;
                if (timer != null) {
                    timer.cancel();
                }
                connectionTimeoutTimer = new Timer();
                NetworkDisconnectTimeoutTask task = new NetworkDisconnectTimeoutTask();
                // The call is ended 20000 ms (20 s) after the last network_disconnect unless
                // network_recover cancels this timer first.
                connectionTimeoutTimer.schedule(task, 20000L);
                Log.i(TAG, "Start networkDisconnect Timer");
                break;
            }
            case "show_screen_share":
                if (session != null && session.conversation != null) {
                    session.screenShareChanged = true;
                    // Every stream call in the conversation is checked, and only those whose state
                    // listener is a ScreenShareStateListener are notified.
                    for (Call2 streamCall : ((ConversationImpl) session.conversation).getCalls().values()) {
                        StreamStateListener listener = ((StreamImpl) streamCall).getStateListener();
                        if (listener instanceof ScreenShareStateListener) {
                            ((ScreenShareStateListener) listener).onScreenShareShown();
                        }
                    }
                }
                break;
            case "transfer_completed":
                Log.d(TAG, "TRANSFER: We have been told that the call transfer is complete");
                transferState = TransferState.NONE;
                callback.onTransferEnded();
                Log.d(TAG, "TRANSFER: Ending screenshare");
                endScreenShareStream();
                // The original AV stream is ended only once the new associate's stream is
                // established. Otherwise it stays up, and only the screen share stream has been
                // ended.
                if (session.associateStreamEstablished) {
                    Log.d(TAG, "TRANSFER: Ending original AV stream to DAE 1");
                    session.avCall.end(null);
                } else {
                    Log.d(TAG, "TRANSFER: error (??) - have received transfer_completed but DAE2's AV stream not yet established");
                }
                break;
            case "video_annotate_start":
                if (callback != null) {
                    callback.setAnnotating(true, AnnotateType.VIDEO);
                }
                break;
            case "freeze_customer_stream":
                if (callback != null) {
                    callback.freezeCustomerStream();
                }
                break;
            case "unfreeze_customer_stream":
                if (callback != null) {
                    callback.unfreezeCustomerStream();
                }
                break;
            case "annotate_start":
                if (callback != null) {
                    callback.setAnnotating(true, AnnotateType.SCREEN_SHARE);
                }
                break;
            case "stop_screen_share":
                if (hasActiveStream()) {
                    stopScreenShare();
                } else {
                    endScreenShareStream();
                }
                break;
            case "add_stream":
                Log.d(TAG, "Handle add_stream event, will add ScreenShare stream...");
                // A null session is rejected the same way as a held call.
                if (session != null && session.callState != CallState3.HELD) {
                    requestScreenShare(null);
                } else {
                    Log.w(TAG, "The call is held, cannot accept add_stream request!");
                    messenger.respond(CallMessenger.REJECTED);
                }
                break;
            case "network_recover": {
                if (callback != null && session != null) {
                    Participant participant = call.getConference().getParticipant(session.participantId);
                    session.disconnectedParticipants.remove(participant);
                    callback.setNetworkDisconnected(participant, false);
                }
                Timer timer = connectionTimeoutTimer;
                if (timer != null) {
                    timer.cancel();
                    connectionTimeoutTimer = null;
                    Log.i(TAG, "Cancel networkDisconnect Timer since network recoverd");
                }
                try {
                    // Blocks the thread handling this command for 3000 ms, so later commands on
                    // the same thread wait behind it. The remote track is toggled only after this
                    // pause.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // toggle the remote track to restart rendering after the network came back
                if (session != null && session.remoteMedia != null && session.remoteMedia.track != null) {
                    // Turning the remote track off and back on after a 100 ms gap is what restarts
                    // rendering. Both steps are skipped when there is no remote media or track.
                    session.remoteMedia.track.setEnabled(false);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    session.remoteMedia.track.setEnabled(true);
                }
                break;
            }
            case "video_annotate_stop":
                if (callback != null) {
                    callback.setAnnotating(false, AnnotateType.VIDEO);
                }
                break;
            default:
                Log.d(TAG, "Unknown command: " + command);
                break;
        }
        onCommandHandled();
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    private void cancelPendingTimer() {
        Timer timer = preTestTimer;
        if (timer != null) {
            timer.cancel();
            preTestTimer = null;
        }
    }

    private void handleStreamAdded(Participant participant) {
        if (AppSettings.callOptions.isTransferEnabled() && ChatUtils.isAssociate(participant)) {
            StreamInfo streamInfo = getSelectedStreamInfo();
            // Only an associate stream that is not receiving video switches the UI to audio only.
            if (streamInfo != null && !streamInfo.getMediaConfig().isReceivingVideo()) {
                Log.d(TAG, "TRANSFER: have streamInfo and should not receive video: looking for listener");
                CallEventListener2 callback = getActiveCallback();
                if (callback != null) {
                    callback.onReceiveOnlyAudio();
                }
            } else {
                Log.d(TAG, "TRANSFER: Note: CommunicationService.handleStreamAdded did nothing because no corresponding streamInfo found");
            }
        }
    }

    private void applyParticipantMedia() {
        if (session != null && session.conversation != null && getSelectedParticipant() != null) {
            // Ending the call when no other participant remains takes precedence over applying
            // media.
            if (endCallIfAlone()) {
                return;
            }
            if (!ChatUtils.isEnded(session.conversation)) {
                // Uses the first stream of the selected participant, so that participant must have
                // at least one stream.
                MediaConfig config = ((StreamInfo) getSelectedParticipant().getStreams().get(0)).getMediaConfig();
                CallEventListener2 callback = getActiveCallback();
                if (config.isSendingVideo()) {
                    if (callback != null) {
                        callback.showLocalVideo(session.videoTrack);
                    }
                } else if (config.getDirection() == MediaConfig.Direction.inactive) {
                    setConnectionSubState(CallState3.CONNECTED_AUDIO);
                }
                if (callback != null) {
                    callback.onMediaUpdated();
                }
            }
            return;
        }
        Log.d(TAG, "No participant is selected");
    }

    private void stopMediaMonitor() {}

    private void closeVerification(StatusProvider.LiveState state) {
        WeakReference<Activity> reference = VerifyStatusActivity.instance;
        if (reference != null) {
            Activity activity = reference.get();
            if (activity != null) {
                activity.finish();
            }
        }
        reportLiveState("", state);
        dismissFragment();
        getActiveCallController().callPanel.setActive(false);
    }

    private void startStreamWhenReady() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing starts until the connection is CONNECTED with a participant id. Until
                // then the pending flag stays set, so a later call can start the stream.
                if (outgoingCallPending) {
                    SessionState2 current = session;
                    if (current != null && current.sessionClient != null
                            && current.connectionState == SessionClient.ConnectionState.CONNECTED
                            && current.participantId != null) {
                        CallEventListener2 callback = getActiveCallback();
                        if (CallMode.SCREEN_SHARE.equals(AppSettings.callOptions.callMode)) {
                            if (callback != null) {
                                callback.startScreenShare(session.participantId);
                            }
                        } else {
                            Log.d(TAG, "TRANSFER: we are calling startStream from inside makeOutGoingCall..");
                            startStream();
                        }
                        // Cleared after starting, so a repeated invocation does not start a second
                        // stream. Setting firstCall lets the next transfer create a new
                        // associator.
                        outgoingCallPending = false;
                        firstCall = true;
                        Log.d(TAG, "Can reset agentAssociator");
                        if (callback != null) {
                            callback.onStreamStarted();
                        }
                    }
                }
            }
        });
    }

    private void setCallState(CallState3 callState) {
        this.callState = callState;
    }

    /**
     * Idempotent: the client is nulled after disconnecting, so later calls do nothing.
     */
    private void closeConnection() {
        if (session != null) {
            SessionClient client = session.sessionClient;
            if (client != null) {
                client.disconnect();
                session.connectionState = SessionClient.ConnectionState.CLOSED;
                session.sessionClient = null;
            }
        }
    }

    /**
     * Returns whether screen share is in any state other than disabled for the
     * current call.
     */
    private boolean isVideoShareEnabled() {
        return session != null && session.screenShareState != ScreenShareState.DISABLED;
    }

    /**
     * Returns null when neither the callback nor appContext gives a context. Otherwise the session
     * is created if absent, the local stream and its audio track are created once, and a video
     * track is added only when video is sent and the stream has none yet.
     */
    private MediaStream createLocalMediaStream2(MediaConfig mediaDirection) {
        CallEventListener2 activeCallback = getActiveCallback();
        Context context;
        if (activeCallback != null) {
            context = activeCallback.getContext();
        } else {
            context = this.appContext;
        }
        String cameraDeviceName = null;
        if (context == null) {
            return null;
        }

        if (cameraManager == null) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }

        if (session == null) {
            session = new SessionState2();
        }

        if (session.localStream == null) {
            Log.d(TAG, "PeerConnectionFactory: createLocalMediaStream()");
            session.localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

            // PSTN calls get a local stream with no audio track.
            if (!isPstnCall()) {
                session.audioSource = peerConnectionFactory
                        .createAudioSource(new MediaConstraints());
                session.audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", session.audioSource);
                session.audioTrack.setEnabled(true);
                session.localStream.addTrack(session.audioTrack);
            }
        }

        // Guarding on an empty video track list keeps a second camera track from being added when
        // the stream is rebuilt, e.g. for a new associate.
        if (session.localStream != null && mediaDirection.isSendingVideo() && session.localStream.videoTracks.isEmpty()) {
            CameraEnumerator enumerator = new Camera2Enumerator(context);
            String[] deviceNames = enumerator.getDeviceNames();
            boolean shouldBeFront = AppSettings.cameraSettings.useFrontCamera;
            // find the front or back camera depending on the settings
            for (String deviceName : deviceNames) {
                if ((shouldBeFront && enumerator.isFrontFacing(deviceName)) ||
                        (!shouldBeFront && enumerator.isBackFacing(deviceName))) {
                    cameraDeviceName = deviceName;
                    break;
                }
            }
            // Called even when no camera was found, with a null name.
            chooseCaptureFormat(enumerator, cameraDeviceName);

            if (cameraDeviceName != null) {
                session.cameraId = cameraDeviceName;
                if (session.capturer == null) {
                    session.capturer =
                            enumerator.createCapturer(
                                    cameraDeviceName, new CameraVideoCapturer.CameraEventsHandler() {
                                        @Override
                                        public void onCameraError(String s) {

                                        }

                                        @Override
                                        public void onCameraDisconnected() {

                                        }

                                        @Override
                                        public void onCameraFreezed(String s) {

                                        }

                                        @Override
                                        public void onCameraOpening(String s) {

                                        }

                                        @Override
                                        public void onFirstFrameAvailable() {

                                        }

                                        @Override
                                        public void onCameraClosed() {

                                        }
                                    });
                }
                if (session.videoSource == null) {
                    // The source is created as screencast or camera according to the capturer.
                    session.videoSource = peerConnectionFactory.createVideoSource(session.capturer.isScreencast());
                }

                // A new capture helper is created and the capturer initialised each time this
                // branch runs with a camera present.
                session.surfaceHelper = SurfaceTextureHelper.create("LocalVideoCaptureThread", eglBase.getEglBaseContext());
                session.capturer.initialize(session.surfaceHelper, appContext2, session.videoSource.getCapturerObserver());
                if (session.videoTrack == null) {
                    session.videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", session.videoSource);
                    // Local frames are also delivered to callLog.
                    session.videoTrack.addSink(callLog);
                    session.localStream.addTrack(session.videoTrack);
                }
                // The track starts disabled, so no camera frames are sent until it is enabled.
                session.videoTrack.setEnabled(false);
            }
            Log.d(TAG, "PeerConnectionFactory: createLocalMediaStream() done!");
        }
        return session.localStream;
    }

    private void enqueueCommand(String command) {
        if (command != null) {
            String direction = getCallDirection();
            if (!isNextCommand(direction)) {
                // push adds at the head of the deque, so the newest command comes first. The entry
                // is the direction and command joined without a separator.
                scenarioQueue.push(direction + command);
            }
        }
    }

    private boolean hasResources() {
        return getResources() != null;
    }

    /**
     * The createAVStreamForNewAssociate method is used to handle the creation
     * of the stream for the new associate when a transfer is underway.
     *
     * @param streamId The id of the stream to join.
     */
    private void createAVStreamForNewAssociate(String streamId) {
        Log.d(TAG, "TRANSFER: createAVStreamForNewAssociate.. streamId=" + streamId);
        // Requires an open CONNECTED session. Otherwise only an error is logged and no stream is
        // joined.
        if (session != null && session.sessionClient != null
                && session.connectionState == SessionClient.ConnectionState.CONNECTED) {
            try {
                MediaConfig options = ChatUtils.createLocalMediaState();
                PauseState state = PauseState.createDefault();
                // Assumes a participant is selected, since its display name marks who paused the
                // stream.
                state.setPausedBy(getSelectedParticipant().getDisplayName());

                // Any call mode other than AUDIO_VIDEO joins with video disabled.
                if (AppSettings.callOptions.callMode != CallMode.AUDIO_VIDEO) {
                    state.getMediaState().setVideoDisabled(true);
                }
                session.associateCall = session.conversation.joinCall(streamId, options, state);

                Log.d(TAG, "TRANSFER: We have created new associate video stream: id=" + session.associateCall.getCallId() + ", options=" + session.associateCall.getMediaConfig());

                session.associateCall.setPeerHandlers(this, StreamImpl.RemoteTrackType.REMOTE_VIDEO);
                CallEventListener2 activeCallback = getActiveCallback();
                if (activeCallback != null && activeCallback instanceof LayoutConfig
                        && ((LayoutConfig) activeCallback).getCallListener() != null) {
                    session.associateCall.setListener(((LayoutConfig) activeCallback).getCallListener());
                }
                Call2 associateCall = session.associateCall;
                associateCall.setStateListener(new AvStateListener(associateCall));
                session.associateCall.initFactory(peerConnectionFactory);

                Log.d(TAG, "TRANSFER: Getting local media streams for new associate AV stream");

                // The existing local stream is reused. Tracks already present are kept, and only
                // missing ones are added.
                session.localStream = createLocalMediaStream2(options);
                // Reset so that transfer_completed does not end the original AV stream until the
                // new associate stream is reported as established.
                session.associateStreamEstablished = false;
                session.associateCall.addStreams(null, session.localStream);
            } catch (Exception e) {
                Log.e("TRANSFER", "Error while creating stream for new associate", e);
            }
            return;
        }
        Log.e(TAG, getClass().getName() + " Connection not available. Please log in again.");
    }
}
