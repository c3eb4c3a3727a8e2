package oracle.live.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import listener.EventTag;
import listener.ListenerTag;
import listener.ResponseListener;
import recording.MediaDirective;
import app.live.call.ConnectionState;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.live.view.StatusProvider;
import app.live.view.config.LiveOptions;
import app.resource.AppResources;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Service that holds the call session, WebRTC factory, ringtone and fragment stack. Most state
 * changes are posted to the executor, so they run in submission order off the caller's thread.
 */
public class CommunicationService extends Service
        implements AnnotationCallback, ShareEventListener, StatusCallbacks, ForegroundTracker.ForegroundListener, ListenerTag {
    private static final String TAG = CommunicationService.class.getCanonicalName();
    /**
     * Off 500 ms, then on 500 ms.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{500L, 500L};
    private static final Localisation strings = Localisation.getInstance();

    private String associateName;
    private boolean associated;
    private boolean inCall;
    private CallController callController;
    private Timer dialogTimer;
    private Timer pendingTimer;
    private Timer connectionTimeoutTimer;
    private KycVerifier mediaSession;

    private boolean pendingFlag;
    private boolean autoStart;
    private Timer agentTimer;
    private boolean autoReconnectEnabled;
    private boolean cameraSwitching;
    IBinder binder;
    ExecutorService executor;
    PeerConnectionFactory peerConnectionFactory;
    private EglBase eglBase;
    private EglBase.Context eglContext;
    private Vibrator vibrator;
    private Context appContext2;
    private MediaPlayer mediaPlayer;
    SessionState2 session;
    private boolean associateDone;
    private Stoppable eventHandler;

    private CallState2 callState2 = CallState2.NONE;
    private CountdownListener callbackListener = null;
    private ResponseListener audioManager;
    private String lastMessage = null;

    /**
     * Written both inside executor tasks and directly from callbacks, so volatile keeps the latest
     * value visible across threads.
     */
    private volatile KycVerifier.VerificationState verificationState = KycVerifier.VerificationState.NONE;
    private Set<LayoutConfig> communicationFragments = new HashSet<>();
    private Deque<String> scenarioQueue = new ArrayDeque<>();
    boolean localVideoActive = false;

    private MceSurfaceViewRenderer localRenderer2;

    protected int captureWidth2;

    protected int captureHeight2;

    private StateTracker callLog = new StateTracker();
    private StateTracker remoteStats = new StateTracker();
    /**
     * Default of 180000 ms (3 minutes), replaced by onProgress.
     */
    private int agentTimeoutMs = 180000;

    private Deque<CallEventListener2> callbacks = new ArrayDeque<>();
    int captureFps = 30;

    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    private MceSurfaceViewRenderer localRenderer;

    private LayoutConfig activeConversation;

    public class AgentAssociatorTask extends TimerTask {
        @Override
        public void run() {
            agentAssociator.offerCallbackOnTimeout();
        }
    }

    public boolean isVideoEnabled() {
        return session != null && session.captureResources != null && session.captureResources.videoTrack != null
                && session.captureResources.videoTrack.enabled();
    }

    protected void startRingtone() {
        if (CallMode.AUDIO_ONLY.equals(LiveOptions.callMode) ||
                CallMode.AUDIO_VIDEO.equals(LiveOptions.callMode)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Any running ringtone or vibration is stopped first, so only one player or
                    // vibrator loops at a time.
                    if (mediaPlayer != null || vibrator != null) {
                        stopRingtone();

                    }

                    // No ringtone while recovering or in test mode. Stopping the old one above
                    // still happens.
                    if(isRecovering() || isTestMode())
                        return;

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (isVibrateMode(audioManager)) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                        // API 26 and later need VibrationEffect. Repeat index 0 replays the whole
                        // 500/500 ms pattern until the vibrator is cancelled.
                        if (Build.VERSION.SDK_INT >= 26) {
                            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0));
                        } else {
                            vibrator.vibrate(VIBRATE_PATTERN, 0);
                        }
                    } else if (isSilentMode(audioManager)) {
                        return;
                    } else {
                        // Created with a notification-request usage and a fresh audio session id.
                        // The player loops until stopRingtone releases it.
                        mediaPlayer = MediaPlayer.create(CommunicationService.this,
                                LayoutConfig.useAlternateRingtone ?
                                        AppResources.Raw.ringtoneAlternate :
                                        AppResources.Raw.ringtoneDefault,
                                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build(),
                                audioManager.generateAudioSessionId());
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                    }
                }
            });

        }
    }

    public void setDisplayText(CharSequence text) {
        if (session != null)
            session.displayText = text;
    }

    public void removeCommunicationFragment(final LayoutConfig l) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                communicationFragments.remove(l);

                // The service may stop only after the last registered fragment is gone.
                if (communicationFragments.size() == 0) {
                    stopServiceIfIdle();
                }
            }
        });
    }

    @Override
    public void onAssociateSuccess(String userId, String conversationKey) {
        if (session != null) {
            session.userId = userId;
            session.conversationKey = conversationKey;
            // Reset first, so a null or empty key always leaves the flag false.
            session.hasConversationKey = false;
            Log.i(TAG, ": setting session state conversation key to : '" + (conversationKey != null ? conversationKey : "") + "'");
            if (conversationKey != null && !conversationKey.isEmpty()) {
                session.hasConversationKey = true;
            }
            LiveOptions.setConversationKeyPresent(session.hasConversationKey);
        }

        // Set even when there is no session, so later checks see association as finished.
        associateDone = true;

        // During a transfer the stream is not started here; the transfer path handles it.
        if (isTransferring()) {
            Log.d(TAG, "TRANSFER: onAssociateSuccess suppressing makeOutGoingCall because we are transferring");
        } else {
            startStreamIfConnected();
        }
    }

    public void dismissFragment() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Verification state is reset even when the fragment cannot be removed.
                verificationState = KycVerifier.VerificationState.NONE;
                mediaSession = null;

                Fragment callFragment = getActiveCallController();

                FragmentManager fragmentManager = callFragment.getFragmentManager();
                // A null manager means the fragment is not attached, so there is nothing to
                // remove.
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(callFragment);
                    transaction.commit();
                }
            }
        });
    }

    public Window2 getScreenShareStream() {
        if (session == null || session.conversation == null || getCurrentCall() == null || session.screenShareStream == null) {
            Log.i(TAG, "No participant or no SS stream!");

            return null;
        }

        return getCurrentCall().getWindow(session.screenShareStream.getStreamId());
    }

    public boolean isConnectionLost() {
        return session != null && session.connectionLost;
    }

    public void processScenarioQueue() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                localVideoActive = false;

                clearMediaState();
                String direction = getCallDirection();

                // Drops entries from the head of the queue until one matches the current
                // direction. The matching entry stays queued, because getFirst below only reads
                // it.
                while (scenarioQueue.size() > 0 && !isNextCommand(direction)) {
                    scenarioQueue.poll(); //remove the scenario
                }

                if (scenarioQueue.size() > 0) {
                    String scenario = scenarioQueue.getFirst();

                    if (scenario != null && scenario.startsWith(direction)) {
                        // Strips the direction prefix. With a direction of length 3, a scenario
                        // "abcX" yields the configuration "X".
                        String s = scenario.substring(direction.length());

                        Log.i(TAG, "Pop up Scenario Configuration: " + s);
                        localVideoActive = ChatUtils.applyConfiguration(s);

                        if (localVideoActive) {
                            activateLocalVideo();
                        }
                    }
                }

                // A missing session counts as disconnected, so listeners still get a DISCONNECTED
                // update.
                if (session == null || session.callState == CallState3.DISCONNECTED) {
                    setCallState(CallState3.DISCONNECTED);
                }
            }
        });
    }

    public void popCommunicationFragment() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LayoutConfig fr = null;

                try {
                    // Takes the most recently pushed callback. An empty stack is logged and leaves
                    // activeConversation unchanged.
                    fr = (LayoutConfig) callbacks.pop();
                } catch (NoSuchElementException e) {
                    Log.d(TAG, "No communication fragment to pop", e);
                }

                if (fr != null) {
                    activeConversation = fr;
                }
            }
        });
    }

    @Override
    public void onVerifyResult(StatusProvider.LiveState c) {
        verificationState = KycVerifier.VerificationState.VERIFIED_RESULT;
        endCall(c);
    }

    public BaseVideoView.ScreenMode getLayoutMode() {
        return (session == null) ? BaseVideoView.detectScreenMode() : session.screenMode;
    }

    public void startNetverify() {
        // Created on the caller's thread but used on the executor. dismissFragment clears it
        // again.
        if (mediaSession == null) {
            mediaSession = new KycVerifier(this);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start Netverify!");

                mediaSession.startInitiate();
            }
        });
    }

    public void setMuted(boolean b) {
        this.cameraSwitching = b;
    }

    @Override
    public Resources getResources() {
        // Before a base context is attached, super.getResources would fail, so null is returned
        // instead.
        if (getBaseContext() == null) {
            return null;
        } else {
            return super.getResources();
        }
    }

    @Override
    public void onVerifyStatus() {
        this.verificationState = KycVerifier.VerificationState.VERIFIED_STATUS;

        WeakReference<Activity> activityWeakReference = VerifyStatusActivity.activityRef;

        // The activity is held weakly and may already be gone; the status is then dropped.
        if (activityWeakReference == null) {
            return;
        }

        Activity activity = activityWeakReference.get();

        if (activity == null) {
            return;
        }

        ((VerifyStatusActivity) activity).showVerifiedStatus();
    }

    public void clearPendingMessages() {
        if (session != null) {
            session.pendingMessages.clear();
        }
    }

    public MceSurfaceViewRenderer getLocalRenderer3() {
        return this.localRenderer;
    }

    public boolean hasPeerConnection() {
        return session != null && session.client != null;
    }

    public void setAutoReconnect(boolean b) {
        this.autoReconnectEnabled = b;
    }

    public enum CallState2 {
        NONE,
        USER_TO_CONFFIRM,
        RECONNECTING,
        CONNECTED,
        USER_REJECTED,
        FAILED,
        CLOSED
    }

    protected void sendParticipantEvent(final MediaConfig tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session != null && session.conversation != null && getCurrentCall() != null) {
                    if (session.localWindow != null) {
                        getParticipantInfo().setMediaConfig(tag);
                    }
                }
            }
        });
    }

    @Override
    public void onNotice(String s) {
        if (session == null) {
            Log.w(TAG, "Received sse event in wrong state, just ignore it!");
            return;
        }

        try {
            // A non-numeric notice is stored as -1.
            session.noticeValue = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            session.noticeValue = -1;
        }

        CallEventListener2 activeCallback = getActiveCallback();

        if (activeCallback != null) {
            activeCallback.onCallConnected();
        }
    }

    public void clearPendingActions() {
        if (session != null) {
            session.pendingActions.clear();
            session.pendingActionResults.clear();
        }
    }

    public VideoTrack getRemoteVideoTrack2() {
        return session == null ? null : session.remoteVideoTrack;
    }

    public void setRehydrationState(final ConnectionState connectionState) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Set Rehydration State according to ConnectionState: " + connectionState);

                // Other connection states leave callState2 unchanged.
                switch (connectionState) {
                    case CONNECTED:
                        callState2 = CallState2.CONNECTED;
                        break;
                    case RECONNECTING:
                        callState2 = CallState2.RECONNECTING;
                        break;
                    case FAILED:
                        callState2 = CallState2.FAILED;
                        break;
                    case CLOSED:
                        callState2 = CallState2.CLOSED;
                        break;
                    default:
                        break;
                }

                // On reconnect, the current call state is reapplied so that listeners resync.
                if (ConnectionState.CONNECTED == connectionState
                        && session != null) {
                    setCallState(session.callState);
                }
            }
        });
    }

    public void dispatchCallResult(final AnnotateStreamType s, final AnnotateType annotationType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    getActiveCallback().onStatsUpdated(s, annotationType);
                }
            }
        });
    }

    public void applyCaptureFormat() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session == null || session.captureResources == null || session.captureResources.capturer == null) {
                    return;
                }

                CaptureResources resources = session.captureResources;

                int w = captureWidth2;
                int h = captureHeight2;

                resources.capturer.changeCaptureFormat(w, h, captureFps);
            }
        });
    }

    @Override
    public void onImageReceived(String loadId, String fileId, final Bitmap bitmap) {
        // The key joins both ids with "||". A repeated pair replaces the earlier bitmap.
        bitmapCache.put(loadId + "||" + fileId, bitmap);

        CallEventListener2 callback = getActiveCallback();

        if (callback != null) {
            callback.onRoomJoined();
        }
    }

    private final class CaptureResources {
        private SurfaceTextureHelper surfaceHelper;
        private VideoTrack videoTrack;
        private VideoSource videoSource;
        private VideoCapturer capturer;
        private MediaStream mediaStream;
    }

    public Point getWindowSize() {
        if (session != null && hasResources()) {
            // Sizes are keyed by the current orientation.
            return (Point) session.windowSizes.get(getResources().getConfiguration().orientation);
        } else {
            return null;
        }
    }

    public void toggleHold() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Window2[] streamInfos = getStreamInfos();

                if (streamInfos == null || streamInfos.length == 0 || session == null) {
                    Log.d(TAG, "Failed to find streamInfos.");
                    return;
                }

                if (getCallState() == CallState3.HELD) {
                    session.heldTitle = null;

                    for (Window2 info : streamInfos) {
                        info.setPauseState(new MediaDirective(false, false));
                    }

                    // Resuming returns to the state saved by saveState when the hold began, not to
                    // a fixed state.
                    setCallState(session.previousMediaState);
                    getActiveCallback().onAudioEnabledChanged(false);
                } else {
                    session.heldTitle = getCurrentCall().getTitle();
                    // The pre-hold state must be saved before the state becomes HELD. Otherwise
                    // previousMediaState would record HELD, and resuming could never leave the
                    // hold.
                    session.saveState();

                    setCallState(CallState3.HELD);
                    getActiveCallback().onAudioEnabledChanged(true);

                    for (Window2 info : streamInfos) {
                        MediaDirective mediaDirective;

                        // Visible audio-video windows get a different directive when local video
                        // is paused or remote video is on. Every other window gets (true, true).
                        if (info.isVisible() && "audiovideo" == info.getType()
                                && (isVideoPaused() || isRemoteVideoOn())) {
                            mediaDirective = new MediaDirective(true, false);
                        } else {
                            mediaDirective = new MediaDirective(true, true);
                        }

                        info.setPauseState(mediaDirective);
                    }
                }
            }
        });
    }

    public void setStatusListener(CountdownListener callback) {
        this.callbackListener = callback;
    }

    public void setVideoPaused(boolean b) {
        if (session != null) {
            session.videoPaused = b;
        }
    }

    protected boolean isTestMode() {
        return LiveOptions.testMode;
    }

    @Override
    public String getSubtitle() {
        return associateName;
    }

    void startConnection(boolean testMode) {
        // In test mode, association counts as already done, so streaming need not wait for
        // onAssociateSuccess.
        associateDone = testMode;

        prepareSession();

        // The client is created only once per session. Its state starts as CLOSED until a
        // connection is reported.
        if (session.client == null) {
            session.connectionState = ConnectionState.CLOSED;
            session.client = ChatUtils.createClient(this, audioManager = new CommunicationService.PeerObserver(),
                    getServiceAddress(), getResources());
            session.client.withMessageHandler(new CommunicationService.EmptyListener());
        }

        // Cancels any earlier timeout before scheduling a new one, so at most one connection
        // timeout is pending.
        if (connectionTimeoutTimer != null) {
            connectionTimeoutTimer.cancel();
            connectionTimeoutTimer = null;
        }

        if (!testMode) {
            connectionTimeoutTimer = new Timer();
            CommunicationService.PreTestTimeoutTask task = new CommunicationService.PreTestTimeoutTask();
            // 180000 ms = 3 minutes. Test mode schedules no timeout.
            connectionTimeoutTimer.schedule(task, 180000L); // 3 minutes
        }
    }

    public BaseVideoView.WindowSize getWindowMode() {
        return (session == null) ? BaseVideoView.WindowSize.BIG_WINDOW : session.windowSize;
    }

    void initPeerConnectionFactory() {
        // A non-null eglBase marks the one-time setup as done. Later calls reuse the same EGL
        // context and factory, and PeerConnectionFactory.initialize runs once.
        if (this.eglBase == null) {
            this.eglBase = EglBase.create();
            this.eglContext = this.eglBase.getEglBaseContext();
            this.appContext2 = this.getApplicationContext();

            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.getApplicationContext())
                    .setFieldTrials("WebRTC-IntelVP8/Enabled/")
                    .setEnableInternalTracer(true)
                    .createInitializationOptions());
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            AudioDeviceModule audioDeviceModule = createAudioDeviceModule2();

            CommunicationService.SoftwareEncoderFactory encoderFactory = new CommunicationService.SoftwareEncoderFactory();
            CommunicationService.LxVideoDecoderFactory decoderFactory = new CommunicationService.LxVideoDecoderFactory();
            this.peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
            Log.d(TAG, "Peer connection factory created.");

            // The factory keeps its own reference to the audio device module, so this handle can
            // be released once the factory is built.
            audioDeviceModule.release();
            NetworkQualityMonitor.getInstance().setCommunicationService(this);
        }
    }

    public void addCommunicationFragment(final LayoutConfig l) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                communicationFragments.add(l);
            }
        });
    }

    public void setMicrophoneEnabled(boolean b) {
        if (session != null) {
            session.microphoneEnabled = b;
        }
    }

    public void resumeStreams() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Window2[] streamInfos = getStreamInfos();

                if (streamInfos == null || streamInfos.length == 0 || session == null) {
                    Log.d(TAG, "Failed to find streamInfos.");
                    return;
                }

                for (Window2 info : streamInfos) {
                    info.show();
                }
            }
        });
    }

    @Override
    public void onVerificationCompleted(String idIssuingCountry) {
        verificationState = KycVerifier.VerificationState.VERIFIED_RESULT;
        endCall(StatusProvider.LiveState.LIVE_VERIFICATION_COMPLETE);
    }

    boolean endCallIfAlone() {
        if (session == null || session.conversation == null) {
            return true;
        } else {
            Conversation c = session.conversation;

            boolean isAlone = false;

            // The local user is alone if no window managers remain, or if the only one left has
            // the same title as the current call.
            if (c.getWindowManagers().isEmpty()) {
                isAlone = true;
            } else {
                if (session.conversation.getWindowManagers().size() == 1) {
                    WindowManager2 wm = (WindowManager2) session.conversation.getWindowManagers().get(0);

                    // alone when the only remaining participant is the local one
                    if (wm != null && wm.getTitle().equals(getCurrentCall().getTitle())) {
                        isAlone = true;
                    }
                }
            }

            if (isAlone) {
                // A new Timer thread is created on every call. DISCONNECTED is set 2000 ms later
                // on that thread, after the live state has been reported and the conversation
                // ended.
                Timer t = new Timer();

                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setCallState(CallState3.DISCONNECTED);
                    }
                }, 2000L);

                reportLiveState(strings.getString(AppResources.Strings.callEnded), StatusProvider.LiveState.LIVE_ENDED);
                endConversation();

                stopServiceIfIdle();
                return true;
            } else {
                return false;
            }
        }
    }

    public void pushCommunicationFragment(final CallEventListener2 callFragment) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Pushed to the front, so popCommunicationFragment and the active callback see the
                // newest fragment first.
                callbacks.push(callFragment);

                // With a call already running, the new fragment is synced at once and the speaker
                // is turned off.
                if (isCallActive2()) {
                    setSpeakerOn(false);
                    syncFragment(null);
                }
            }
        });
    }

    public void setCallLayout(BaseVideoView.ScreenMode screenMode) {
        if (session != null) {
            session.selectedScreenMode = screenMode;
            releaseVideoSource();
        }
    }

    @Override
    public void showMessage(String message) {
        lastMessage = message;
        CallEventListener2 callback = getActiveCallback();

        if (callback != null) {
            callback.onCallEnded();
        }
    }

    public void startNextScenario(final boolean isCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String dir = getCallDirection();

                // The head scenario runs only if it matches the direction, and only while the call
                // is not disconnected unless LiveOptions.keepScenarios is set. Otherwise media
                // state and the last message are cleared and the controller restarts.
                if (isNextCommand(dir) && (getCallState() != CallState3.DISCONNECTED
                        || LiveOptions.keepScenarios)) {
                    Log.i(TAG, "Use the first Scenario in the queue. ");
                    handleScenario(isCallback);
                } else {
                    localVideoActive = false;
                    clearMediaState();
                    lastMessage = null;
                    callController.start();
                }
            }
        });
    }

    public boolean isCallActive() {
        return session != null && session.callActive;
    }

    public void setEventHandler(final Stoppable l) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventHandler = l;
            }
        });
    }

    public void setRemoteRenderer(MceSurfaceViewRenderer renderer) {
        this.localRenderer2 = renderer;
    }

    @Override
    public void onProgress(int timeoutMs) {
        this.agentTimeoutMs = timeoutMs;
    }

    public enum TransferState {
        NONE,
        STARTED,
        ASSOCIATE_OBTAINED
    }

    public enum ScreenShareState {
        DISABLED,
        REQUEST,
        CONNECTING,
        PAUSED,
        ENABLED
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

    final class EmptyListener implements EventTag {
    }

    public class PreTestTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Closes the idle connection only if it is still open and no stream or video share has
            // started.
            if (session != null && session.client != null
                    && session.connectionState != ConnectionState.CLOSED
                    && !hasActiveStream() && !isVideoShareEnabled()) {
                try {
                    session.client.disconnect();
                    session.connectionState = ConnectionState.CLOSED;
                    session.client = null;
                } catch (NullPointerException e) {
                    Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut. " +
                            "It may has been closed by call end event");
                }
            }
        }
    }

    public class SoftwareEncoderFactory implements VideoEncoderFactory {
        private final VideoEncoderFactory softwareEncoder = new SoftwareVideoEncoderFactory();

        @Override
        public VideoEncoder createEncoder(VideoCodecInfo codec) {
            return softwareEncoder.createEncoder(codec);
        }

        @Override
        public VideoCodecInfo[] getSupportedCodecs() {
            return softwareEncoder.getSupportedCodecs();
        }

        public SoftwareEncoderFactory() {
            Log.d(TAG, "LxVideoEncoderFactory");
        }
    }

    public class LxVideoDecoderFactory implements VideoDecoderFactory {
        private final VideoDecoderFactory softwareFactory = new SoftwareVideoDecoderFactory();
        private final VideoDecoderFactory decoderFactory;

        @Override
        public VideoDecoder createDecoder(VideoCodecInfo codec) {
            return this.decoderFactory.createDecoder(codec);
        }

        @Override
        public VideoCodecInfo[] getSupportedCodecs() {
            return softwareFactory.getSupportedCodecs();
        }

        public LxVideoDecoderFactory() {
            Log.d(TAG, "LxVideoDecoderFactory");
            // Decoding always goes through the software factory.
            this.decoderFactory = this.softwareFactory;
        }
    }

    public class LocalBinder extends Binder {
        public CommunicationService getService() {
            return CommunicationService.this;
        }
    }

    public class AgentWaitTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "WaitingForAgentTimeoutTask running");

            // The timeout is recorded even when the callback dialog keeps the call alive.
            agentTimedOut = true;

            CallEventListener2 callback = getActiveCallback();

            // While the callback dialog is showing, the user is deciding, so the call is kept.
            if (!agentAssociator.isDialogShowing()) {
                Log.d(TAG, "WaitingForAgentTimeoutTask: callback dialog is not visible, handling timeout normally");

                if (callback != null) {
                    callback.onHideControls();
                }

                cancelCall();
            } else {
                Log.d(TAG, "WaitingForAgentTimeoutTask: callback dialog is visible, so NOT ending call");
            }
        }
    }

}
