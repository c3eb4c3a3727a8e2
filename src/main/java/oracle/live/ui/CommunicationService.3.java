package oracle.live.ui;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import livesdk.assets.android.res.R;
import livesdk.core.rtc.Call;
import livesdk.core.rtc.Client;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import livesdk.core.rtc.Participant;
import app.live.call.PauseState;
import app.conversation.ConversationImpl;
import app.conversation.StreamImpl;
import livesdk.core.rtc.listeners.StreamListener;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import livesdk.core.ui.LiveEvents;
import app.live.view.LiveFragment;

public class CommunicationService extends Service
        implements AnnotationCallback, ShareEventListener, ForegroundListener, StatusMonitor.StatusCallbacks, StreamListener {

    private static final String TAG = CommunicationService.class.getCanonicalName();
    private static final Localisation strings = Localisation.getInstance();
    CallSession session;
    IBinder binder;
    ExecutorService executor;
    PeerConnectionFactory peerConnectionFactory;
    private EglBase eglBase;
    private LiveEvents.LiveState liveState;
    private TransferState transferState = TransferState.NONE;
    private CountdownListener callbackListener = null;
    private ParticipantHolder settings = new ParticipantHolder();
    protected int captureWidth;
    protected int captureHeight;
    private AgentAssociator agentAssociator;
    private MceSurfaceViewRenderer localRenderer;
    private boolean sharePending;
    boolean localVideoActive = false;
    private SessionHelper sessionHelper = new SessionHelper();
    /**
     * Frame rate passed to startCapture for screen capture.
     */
    int captureFps = 30;

    public class AgentAssociatorTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread; agentAssociator must be set by the time it fires.
            agentAssociator.offerCallbackOnTimeout();
        }
    }

    public class PreTestTimeoutTask extends TimerTask {

        @Override
        public void run() {

            // Runs on the timer thread. It tears down only a connection that is still open and is
            // carrying neither a stream nor a video share. Setting the state to CLOSED and
            // clearing the client makes every later check on them skip the connection.
            if (session != null && session.client != null && session.connectionState != Client.ConnectionState.CLOSED) {
                if (!hasActiveStream() && !isVideoShareEnabled()) {
                    try {
                        session.client.disconnect();
                        session.connectionState = Client.ConnectionState.CLOSED;
                        session.client = null;

                    } catch (NullPointerException e) {
                        Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut." +
                                " It may has been closed by call end event");
                    }
                }
            }
        }
    }

    private boolean associated;
    private boolean autoStart;
    private volatile KycVerifier.VerificationState verificationState = KycVerifier.VerificationState.NONE;
    private Context appContext;

    private Timer keepAliveTimer;

    private AudioDeviceModule createAudioDeviceModule() {

        // Audio errors are ignored.
        JavaAudioDeviceModule.AudioRecordErrorCallback recordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback trackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
            }
        };

        // Requires appContext to be set before this is called.
        return JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioRecordErrorCallback(recordErrorCallback)
                .setAudioTrackErrorCallback(trackErrorCallback)
                .createAudioDeviceModule();
    }

    protected boolean hasNoVideoSender() {

        if (session != null && session.call != null) {

            // No session or call counts as having no video sender. A sender with a null track is
            // not counted.
            for (RtpSender rtpSender : ((StreamImpl) session.call).getCall().getPeerConnection().getSenders()) {
                if (rtpSender.track() != null && "video".equals(rtpSender.track().kind()))
                    return false;
            }
        }

        return true;
    }


    /**
     * Always decodes in software; no hardware decoder is offered.
     */
    public class LxVideoDecoderFactory implements VideoDecoderFactory {

        private final VideoDecoderFactory softwareFactory =
                new SoftwareVideoDecoderFactory();

        private final VideoDecoderFactory decoderFactory;


        public LxVideoDecoderFactory() {
            Log.d(TAG, "LxVideoDecoderFactory");
            decoderFactory = softwareFactory;

        }

        public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
            return decoderFactory.createDecoder(codecInfo);

        }

        public VideoCodecInfo[] getSupportedCodecs() {
            return decoderFactory.getSupportedCodecs();
        }

    }

    private boolean firstCall = true;

    private boolean associateDone;

    private void startOutgoingConversation(String target) {

        // Used only for the log line; read before session.conversation is replaced below.
        String existInId = session != null && session.client != null && session.conversation != null ? session.conversation.getKey() : null;

        Log.d(TAG, "TRANSFER: Making outgoing conversation. key : '" + existInId + "'");

        Map<String, String> headers = LiveFragment.deviceInfo.getHeaders();

        // Requires session and session.client to be non-null. startAvStream checks both before
        // calling this.
        session.conversation = session.client.createVideoCall();
        session.conversation.withSubject(getSubject());
        session.conversation.withTarget(session.target);
        session.conversation.withHeaders(headers);
        session.conversation.withDefaults();

        MediaConfig mediaConfig = ChatUtils.createRemoteMediaState();

        session.conversation.withParticipant(session.localParticipantId, target, mediaConfig, null);
        session.conversation.setListener(new ParticipantListener());
        session.conversation.withMediaType(Conversation.MediaType.video);

        CallEventListener callback = getActiveCallback();
        // The cast assumes the active callback is a LayoutConfig.
        if (callback != null) {
            ((ConversationImpl) session.conversation).setTrackListener(((LayoutConfig) callback).getTrackListener());
        }
    }

    /**
     * Falls back from "direction" to "appLocation" to "outgoing".
     */
    private String getCallDirection() {
        String direction = LiveFragment.deviceInfo.get("direction");
        if (direction == null) {
            direction = LiveFragment.deviceInfo.get("appLocation");
        }
        if (direction == null) {
            direction = "outgoing";
        }
        return direction;
    }

    /**
     * Holds what one screen capture created, so it can be reused when the sender's track is
     * replaced.
     */
    private final class CaptureResources {
        private MediaStream mediaStream;
        private SurfaceTextureHelper surfaceHelper;
        private VideoCapturer capturer;
        private VideoTrack videoTrack;
        private VideoSource videoSource;
    }

    private VideoCapturer createFakeScreenCapturer() {
        final String fakeVideoFileName = "fake_screenshare_video.y4m";
        // The cache file is overwritten on every call. It is copied from the raw resource in
        // 1024-byte chunks before FileVideoCapturer opens it by path.
        final String FILE = getCacheDir() + "/" + fakeVideoFileName;
        File file = new File(FILE);
        VideoCapturer videoCapturerAndroid = null;
        if (isFakeCaptureEnabled()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = getResources().openRawResource(R.raw.fake_screenshare_video);
                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                videoCapturerAndroid = new FileVideoCapturer(file.getAbsolutePath());
            } catch (IOException e) {
                Log.d(TAG, "Create Fake screen capturer error:" + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.d(TAG, "Fake screen share video is close error:" + e.getMessage());
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.d(TAG, "Fake screen share video os close error:" + e.getMessage());
                    }
                }
            }
        }
        return videoCapturerAndroid;
    }


    private MediaStream createScreenShareStream() {
        if (session == null) {
            return null;
        }


        MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

        // Created lazily and kept on the session, so a later replaceVideoTrack can reuse the
        // capturer and track instead of starting a new capture.
        CaptureResources captureResources = session.captureResources;
        if (captureResources == null) {
            captureResources = new CaptureResources();
            session.captureResources = captureResources;
        }
        // During a transfer, a file-backed capturer is used. Its track is added disabled, capture
        // is never started, and only the stream is stored in CaptureResources. A later
        // replaceVideoTrack therefore finds no capturer and opens a real screen capture.
        if (isTransferring()) {
            VideoCapturer videoCapturerAndroid = createFakeScreenCapturer();
            // createFakeScreenCapturer returns null when fake capture is off or copying fails. The
            // stream is then returned without a video track.
            if (videoCapturerAndroid != null) {
                VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid.isScreencast());

                videoCapturerAndroid.initialize(SurfaceTextureHelper.create("FakeScreenCaptureThread", eglBase.getEglBaseContext()),
                        appContext, videoSource.getCapturerObserver());
                final VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
                videoTrack.setEnabled(false);
                mediaStream.addTrack(videoTrack);

            }
        } else {
            Intent screenIntent = LayoutConfig.screenCaptureIntent;
            VideoCapturer videoCapturerAndroid = new ScreenCapturerAndroid(
                    screenIntent, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.d(TAG, "User revoked permission to capture the screen.");
                }
            });
            // Create video source from the screen capturer.
            VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid.isScreencast());
            int videoWidth = captureWidth;
            int videoHeight = captureHeight;
            Log.d(TAG, "createScreenShareMediaStream: " + videoWidth + "*" + videoHeight);
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", eglBase.getEglBaseContext());
            videoCapturerAndroid.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
            videoCapturerAndroid.startCapture(videoWidth, videoHeight, captureFps);
            final VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
            videoTrack.setEnabled(true);
            mediaStream.addTrack(videoTrack);
            captureResources.surfaceHelper = surfaceTextureHelper;
            captureResources.capturer = videoCapturerAndroid;
            captureResources.videoSource = videoSource;
            captureResources.videoTrack = videoTrack;
        }
        captureResources.mediaStream = mediaStream;
        Log.d(TAG, "PeerConnectionFactory: createScreenShareMediaStream() done!");
        return mediaStream;
    }

    private void removeCall() {
        Log.d(TAG, "Removing call");
        // firstCall is reset only when an associator exists to cancel.
        if (agentAssociator != null) {
            agentAssociator.cancelPending();
            firstCall = true;
            Log.d(TAG, "Can reset agentAssociator");
        }
    }

    /**
     * Each stored id removes at most the first path whose label matches. A null list or no ids
     * gives false. DrawPath keeps Object equality, so removeAll removes exactly the matched
     * instances.
     */
    private boolean removeMatchingAnnotations(List<DrawPath> participants, DrawPath storedAnnotations) {
        if (participants == null) {
            return false;
        }
        boolean removedRecords = false;
        List<DrawPath> markers = new ArrayList<>();
        if (storedAnnotations.annotationIds != null && storedAnnotations.annotationIds.length > 0) {
            for (String annoId : storedAnnotations.annotationIds) {
                for (DrawPath p : participants) {
                    if (annoId.equals(p.label)) {
                        markers.add(p);
                        removedRecords = true;
                        break;
                    }
                }
            }
        }
        if (removedRecords) {
            participants.removeAll(markers);
        }
        return removedRecords;
    }

    private void startAvStream() {
        Log.d(TAG, "TRANSFER: we are creating an AV stream");
        if (session != null && session.client != null && session.connectionState == Client.ConnectionState.CONNECTED) {
            try {
                startOutgoingConversation("audiovideo");
                MediaConfig mediaState = ChatUtils.createLocalMediaState();
                // On a PSTN call, audio is set inactive. If video is inactive too, it becomes
                // recvonly, so the offer still has one active media direction.
                if (isPstnCall()) {
                    Log.d(TAG, "PSTN Upgrade: Set AudioConfig to inactive");
                    mediaState.setAudioDirection(MediaConfig.Direction.inactive);
                    if (mediaState.getVideoDirection().equals(MediaConfig.Direction.inactive)) {
                        Log.d(TAG, "PSTN Upgrade: Also change VideoConfig from inactive to recvonly (otherwise XMS has no media and cannot create call)");
                        mediaState.setVideoDirection(MediaConfig.Direction.recvonly);
                    }
                }
                PauseState pauseState = PauseState.createDefault();
                pauseState.setPausedBy(getCurrentCall().getTitle());
                // When the current mode is not AUDIO_VIDEO, the pause state marks this call as an
                // upgrade of an existing session.
                if (LiveFragment.uiOptions.currentMode != CallMode.AUDIO_VIDEO) {
                    pauseState.getPauseResume().setUpgraded(true);
                }
                session.call = session.conversation.joinCall(null, mediaState, pauseState);
                session.call.setPeerHandlers(this, StreamImpl.RemoteTrackType.REMOTE_VIDEO);
                CallEventListener callback = getActiveCallback();

                if (callback != null && callback instanceof LayoutConfig) {
                    if (((LayoutConfig) callback).getCallListener() != null) {
                        session.call.setListener(((LayoutConfig) callback).getCallListener());
                    }
                }
                session.call.setStateListener(new AvStateListener(session.call));
                session.call.initFactory(peerConnectionFactory);
                Log.d(TAG, "Getting local media streams");
                session.remoteStream = createLocalMediaStream(mediaState);
                session.call.addStreams(null, session.remoteStream);
                Log.d(TAG, "Conversation started from " + session.conversation.getLocalId());

            } catch (Exception e) {
                Log.e(TAG, "Error while starting a conversation", e);
            }
        } else {
            Log.e(TAG, this.getClass().getName() + " Connection not available. Please log in again.");
        }
    }


    private void logTransferState() {
        if (session != null && session.conversation != null) {
            Log.d(TAG, "TRANSFER: =======================================================================");
            Log.d(TAG, "TRANSFER: On Updating: " + session.updateInfo);
            Log.d(TAG, "TRANSFER: New AV variable reference: " + (session.newAvCall == null ? "null" : session.newAvCall.getCallId()));
            Log.d(TAG, "TRANSFER; newAssociateAVStreamEstablished: " + session.associateAvEstablished);
            Log.d(TAG, "TRANSFER: Current AV variable reference: " + (session.call == null ? "null" : session.call.getCallId()));

            // Besides logging, this closes the current conversation.
            session.conversation.close();
        }
    }


    private void replaceVideoTrack() {

        // If a screen capturer already exists, its track is re-enabled instead of opening a second
        // screen capture. This path expects session, session.avStream and the stored videoTrack to
        // be non-null; the shown code always stores capturer and videoTrack together.
        if (session.captureResources != null && session.captureResources.capturer != null) {
            session.captureResources.videoTrack.setEnabled(true);
            for (RtpSender rtpSender : ((StreamImpl) session.avStream).getCall().getPeerConnection().getSenders()) {
                // Reuse path: the first sender with no track, or with a video track, gets the
                // stored track. An empty sender slot counts, so the track can be attached where no
                // video was sent yet.
                if (rtpSender.track() == null || "video".equals(rtpSender.track().kind())) {
                    rtpSender.setTrack(session.captureResources.videoTrack, false);
                    break;
                }
            }
            return;
        }

        Intent screenIntent = LayoutConfig.screenCaptureIntent;
        VideoCapturer videoCapturerAndroid = new ScreenCapturerAndroid(
                screenIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d(TAG, "User revoked permission to capture the screen.");
            }
        });
        // Create video source from the screen capturer.
        VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid.isScreencast());
        int videoWidth = captureWidth;
        int videoHeight = captureHeight;
        Log.d(TAG, "createScreenShareMediaStream: " + videoWidth + "*" + videoHeight);
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", eglBase.getEglBaseContext());
        videoCapturerAndroid.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        videoCapturerAndroid.startCapture(videoWidth, videoHeight, captureFps);
        final VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
        videoTrack.setEnabled(true);

        for (RtpSender rtpSender : ((StreamImpl) session.avStream).getCall().getPeerConnection().getSenders()) {
            // New-capture path: only a sender that already carries video is replaced. If no sender
            // has a video track, the new track is created and recorded but not sent.
            if (rtpSender.track() != null && "video".equals(rtpSender.track().kind())) {
                rtpSender.setTrack(videoTrack, false);
                break;
            }

        }
        // The new capturer is recorded only if the session already holds CaptureResources.
        // Otherwise the next call builds yet another capturer.
        if (session.captureResources != null) {
            session.captureResources.surfaceHelper = surfaceTextureHelper;
            session.captureResources.capturer = videoCapturerAndroid;
            session.captureResources.videoSource = videoSource;
            session.captureResources.videoTrack = videoTrack;
        }
    }

    private void clearMediaState() {
        ChatUtils.resetCallOptions();
        ChatUtils.clearMessages();
        ChatUtils.resetVideoSetting();
    }

    /**
     * isVideoShareEnabled is checked before the null checks below. While sharing, session is
     * assumed to be non-null.
     */
    private void endConversation() {
        Log.d(TAG, "endConversation");
        if (isVideoShareEnabled()) {
            stopLocalVideo(true);
            session.avStream = null;
            setVideoShareState(ScreenShareState.DISABLED);
        }
        if (session != null && session.conversation != null) {
            session.conversation.addProperties(null);
        }
        if (session != null && session.client != null) {
            try {
                session.client.disconnect();
            } catch (Exception e) {
                Log.i(TAG, "Exception when closing connection: ", e);
            }
            // The state is set and the client cleared even if disconnect threw, so no later path
            // reuses this client.
            session.connectionState = Client.ConnectionState.CLOSED;
            session.client = null;
        }
        stopLocalVideoTrack();
        // With keepSession set, the session object survives for reuse. Only its client and
        // connection state were reset above.
        if (session != null && !session.keepSession) {
            session = null;
        }
    }

    /**
     * Only the first scribble's "annotationIds" is read, so an empty list throws. A SCREEN_SHARE
     * annotation type wins over the stream type. Any other stream type leaves the list null, so
     * nothing is removed or dispatched.
     */
    void associateAnnotation(final List<Map<?, ?>> scribbles, AnnotateStreamType streamType, AnnotateType annotationType, int index) {
        if (session != null) {
            String associations = (String) scribbles.get(0).get("annotationIds");
            DrawPath checkScribble = new DrawPath(index, ChatUtils.parseArray(associations));
            List<DrawPath> freshSaves = null;
            if (AnnotateType.SCREEN_SHARE == annotationType) {
                freshSaves = getDrawPaths();
            } else if (AnnotateStreamType.END_USER == streamType) {
                freshSaves = getDrawPathsQ();
            } else if (AnnotateStreamType.ASSOCIATE == streamType) {
                freshSaves = getParticipants();

            }
            if (removeMatchingAnnotations(freshSaves, checkScribble)) {
                dispatchCallResult(streamType, annotationType);
            }
        }
    }

    public final class DrawPath {

        public int index = 0;
        public List<AnnotationPoint> annotations = new ArrayList<>();
        public AnnotateStreamType direction;
        public AnnotateType scenarioType;
        public int count;
        public float scale;
        public String label;
        public String[] annotationIds;

        public DrawPath(int index, String[] annotationIds) {
            this.index = index;
            this.annotationIds = annotationIds;
        }

        public DrawPath(AnnotateStreamType streamType, AnnotateType annotationType, int index, List<AnnotationPoint> points, int max, float scale, String label) {
            this.direction = streamType;
            this.scenarioType = annotationType;
            this.index = index;
            this.annotations = points;
            this.count = max;
            this.scale = scale;
            this.label = label;
        }
    }

    /**
     * Returns reference to settings.
     */
    public ParticipantHolder getSettings() {
        return settings;
    }


    /**
     * Local video and media state are reset, and the active callback is closed, for every code.
     * Code 0 or an empty string reports no error.
     */
    public void handleErrorCode(int code) {

        String msg = null;
        localVideoActive = false;
        clearMediaState();
        if (code != 0) {
            msg = strings.getString(code);
            if (msg != null && !msg.isEmpty()) {
                reportLiveState(msg, LiveEvents.LiveState.LIVE_ERROR);
            }
        }
        CallEventListener layoutConfig = getActiveCallback();
        if (layoutConfig != null) {
            layoutConfig.onClose();
        }
    }

    public boolean isAutoStart() {
        return autoStart;
    }


    public void switchCamera() {

        // Runs on the executor. Only a CameraVideoCapturer can switch, and the switch result is
        // ignored.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!canSwitchCamera()) {
                    if (callbackListener != null) {
                        callbackListener.onTick(R.string.camera_switch_error);
                    }
                    return;
                }
                if (session != null && session.capturer != null) {
                    if (session.capturer instanceof CameraVideoCapturer) {
                        ((CameraVideoCapturer) session.capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                            @Override
                            public void onCameraSwitchDone(boolean isFrontCamera) {
                            }

                            @Override
                            public void onCameraSwitchError(String errorDescription) {
                            }
                        });
                    }
                }
            }
        });
    }

    public enum ReconnectState {NONE, USER_TO_CONFFIRM, RECONNECTING, CONNECTED, USER_REJECTED, FAILED, CLOSED}

    public enum ScreenShareState {DISABLED, REQUEST, CONNECTING, PAUSED, ENABLED}

    public enum CallState {DISCONNECTED, CONNECTING, CONNECTED_AUDIO, HELD, PREVIEW_VIDEO, SHARE_VIDEO, CONNECTED_SCREEN_SHARE}

    public BaseVideoView.ScreenMode getCurrentState() {
        if (session == null) {
            return BaseVideoView.detectScreenMode();
        }
        return session.screenMode;
    }

    public boolean isSharingAllowed() {
        // Sharing needs video held while audio is not held.
        return LiveFragment.uiOptions.videoHeld && !LiveFragment.uiOptions.audioHeld;
    }

    public void sendScenarioInitiatedSuccessEvent() {
        Log.d(TAG, "sendScenarioInitiatedSuccessEvent");
        String existingKey = getActiveKey();
        if (existingKey != null) {
            startConnection(false);
        }

        localVideoActive = true;
        clearPendingState();
        // This local shadows the countdown-listener field. onBackPressed and onRinging go to the
        // active callback.
        CallEventListener callbackListener = getActiveCallback();
        if (callbackListener != null) {
            callbackListener.onBackPressed();
        }

        if (session == null || session.callState == CallState.DISCONNECTED) {
            setSessionState(CallState.DISCONNECTED);
        }

        // A new associator is made only while firstCall is true; removeCall sets it back to true
        // after cancelling pending work. The call below needs agentAssociator to be non-null.
        if (firstCall) {
            Log.d(TAG, "Creating new agentAssociator");
            agentAssociator = new AgentAssociator(this);
        }

        agentAssociator.fetchMaxWaitTime();

        if (callbackListener != null) {
            callbackListener.onRinging();
        }

        if (LiveFragment.uiOptions.screenShareHeld && verificationState == KycVerifier.VerificationState.NONE) {
            // The null check keeps at most one polling timer. The timer clears the field when it
            // stops, so a later call can schedule again.
            if (keepAliveTimer == null) {
                keepAliveTimer = new Timer();
                // Polls every 200 ms until screen sharing has started.
                keepAliveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (ScreenShareFlags.shareStarted) {
                            // skipRestart suppresses exactly one restart and is then reset.
                            // Otherwise local video is stopped before verification starts.
                            if (ScreenShareFlags.skipRestart) {
                                ScreenShareFlags.skipRestart = false;
                            } else {
                                stopLocalVideoTrack();
                                startNetverify();
                            }
                            keepAliveTimer.cancel();
                            keepAliveTimer = null;
                        }

                    }
                }, 0, 200);
            }
        }
    }

    protected boolean isBigWindowShown() {
        // && binds tighter than ||. CONNECTING alone, or an audio-only call, is enough; the other
        // three states also need auto-start.
        return getSmallWindowMode() == BaseVideoView.WindowMode.BIG_WINDOW &&
                (CallState.CONNECTING == getCallState() ||
                        CallState.CONNECTED_AUDIO == getCallState() && isAutoStart() ||
                        CallState.PREVIEW_VIDEO == getCallState() && isAutoStart() ||
                        CallState.SHARE_VIDEO == getCallState() && isAutoStart() ||
                        isAudioOnlyCall());

    }

    public Call.State getConnectionType() {
        if (session != null && session.call != null) {
            return session.call.getCallState();
        }
        return Call.State.NONE;
    }

    public MceSurfaceViewRenderer getLocalRenderer() {
        return localRenderer;
    }

    public boolean isVideoAllowed() {
        NetworkQualityMonitor monitor = NetworkQualityMonitor.getInstance();
        // An audio-video mode, current or requested, takes precedence over the screen-share check.
        // Every remaining mode uses the fair-quality check.
        if (LiveFragment.uiOptions.currentMode == CallMode.AUDIO_VIDEO || LiveFragment.uiOptions.requestedMode == CallMode.AUDIO_VIDEO) {
            return monitor.hasWeakQuality();
        } else {
            if (LiveFragment.uiOptions.currentMode == CallMode.SCREEN_SHARE) {
                return monitor.needsRecovery();
            } else {
                return monitor.isQualityFair();
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    protected boolean isRemoteVideoEnabled() {
        Participant remoteWindow = getParticipantInfo();
        // False whenever session, call, participant or its media config is missing.
        if (session == null || session.call == null || remoteWindow == null || remoteWindow.getMediaConfig() == null)
            return false;
        return remoteWindow.getMediaConfig().isReceivingVideo();
    }


    public VideoTrack getRemoteVideoTrack() {
        return session == null ? null : session.videoTrack;
    }


    public void setCallActive(boolean active) {
        if (session != null) {
            session.active = active;
            // Deactivating also drops pending ids, so they are not kept into the next active
            // period.
            if (!active) { // reset pending messages
                session.pendingIds.clear();
            }
        }
    }

}
