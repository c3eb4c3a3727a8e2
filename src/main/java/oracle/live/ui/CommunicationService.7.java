package oracle.live.ui;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import app.live.call.ActiveCall;
import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import listener.EventTag;
import listener.ListenerTag;
import listener.ResponseListener;
import app.live.call.rtc.PeerCall;
import app.call.audio.Localisation;
import app.live.view.LiveFragment;
import app.live.view.LiveLayout;
import app.live.view.StatusProvider;
import app.resource.ids.LargeResourceIdSet;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

public class CommunicationService extends Service implements AnnotationCallback, ShareEventListener, StatusCallbacks,
        ForegroundTracker.ForegroundListener, ListenerTag {

    private static CommunicationService instance;

    private static final String TAG = CommunicationService.class.getCanonicalName();

    private static boolean debugMode = false;

    private static final Localisation strings = Localisation.getInstance();

    private String associateName;

    private boolean associated;

    private boolean inCall;

    private boolean ringing;

    private boolean pendingFlag;

    private MceSurfaceViewRenderer mainRenderer;

    private AgentAssociator agentAssociator;

    private MeetingSessionManager sessionManager;

    private Timer timer;

    private boolean sharingFlag;

    private boolean recovering;

    private boolean autoStart;

    private CallMessenger participantSource;

    private boolean callTransferred;

    IBinder binder;

    ExecutorService executor;

    PeerConnectionFactory peerConnectionFactory;

    private EglBase eglBase;
    private EglBase.Context eglContext;

    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;

    SessionState2 session;

    private boolean associateDone;

    private ForegroundTracker accountManager;

    private Stoppable callController;
    private ResponseListener audioManager;
    private LayoutConfig activeCallback;

    private volatile boolean pausedFlag;

    private CallState2 callConnectionState = CallState2.NONE;
    private TransferState transferState = TransferState.NONE;

    private Deque<Object> pendingEvents = new ArrayDeque<>();

    private boolean agentTimedOut = false;

    private volatile KycVerifier.VerificationState verificationState = KycVerifier.VerificationState.NONE;

    private CallState3 callState = CallState3.DISCONNECTED;

    private Set<LayoutConfig> communicationFragments = new HashSet<>();
    private Deque<String> scenarioQueue = new ArrayDeque<>();

    boolean localVideoActive = false;

    private VideoSinkHolder callLog = new VideoSinkHolder();

    private Deque<CallEventListener2> callbacks = new ArrayDeque<>();

    protected int captureWidth = 1280;
    protected int captureHeight = 720;

    private LiveLayout.LayoutListener callback = new LiveLayout.LayoutListener() {};

    public final class DrawPath {
        public int index = 0;
        public List<AnnotationPoint> annotations = new ArrayList<>();
        public String[] annotationIds;
        public AnnotateStreamType direction;
        public AnnotateType scenarioType;
        public int count;
        public float scale;
        public String label;

        public DrawPath(int drawIndex, String[] ids) {
            this.index = drawIndex;
            this.annotationIds = ids;
        }

        public DrawPath(AnnotateStreamType streamType, AnnotateType scenarioType, int drawIndex,
                        List<AnnotationPoint> pointPositionList, int color, float widthParameter, String label) {
            this.direction = streamType;
            this.scenarioType = scenarioType;
            this.index = drawIndex;
            this.annotations = pointPositionList;
            // count holds the color int and scale holds the width ratio passed in.
            this.count = color;
            this.scale = widthParameter;
            this.label = label;
        }
    }

    public static final class AnnotationPoint {
        public float x;
        public float y;

        public AnnotationPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    final class EmptyListener implements EventTag {
    }

    // encoder based on software impl
    public class SoftwareEncoderFactory implements VideoEncoderFactory {

        private final VideoEncoderFactory softwareEncoder = new SoftwareVideoEncoderFactory();

        public SoftwareEncoderFactory() {
            Log.d(TAG, "LxVideoEncoderFactory");
        }

        @Override
        public VideoEncoder createEncoder(VideoCodecInfo info) {
            return softwareEncoder.createEncoder(info);
        }

        @Override
        public VideoCodecInfo[] getSupportedCodecs() {
            return softwareEncoder.getSupportedCodecs();
        }
    }

    public class LocalBinder extends Binder {
        public CommunicationService getService() {
            return CommunicationService.this;
        }
    }

    /**
     * Each rating maps to a fixed value. getCallQualityRating returns null for values that are not
     * listed, such as 2.
     */
    public enum CallQualityRating {
        NONE(-1),
        BAD(1),
        GOOD(50),
        EXCELLENT(100);

        private static Map<Integer, CallQualityRating> callQualityRatingMap = new HashMap<Integer, CallQualityRating>();
        private int value;

        static {
            for (CallQualityRating p : CallQualityRating.values()) {
                callQualityRatingMap.put(p.value, p);
            }
        }

        private CallQualityRating(int value) {
            this.value = value;
        }

        public static CallQualityRating getCallQualityRating (int i) {
            return callQualityRatingMap.get(i);
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return getCallQualityRating(value).name();
        }
    }

    public enum CallState2 {
        NONE, USER_TO_CONFFIRM, RECONNECTING, CONNECTED, USER_REJECTED, FAILED, CLOSED
    }

    public enum ScreenShareState {
        DISABLED, REQUEST, CONNECTING, PAUSED, ENABLED
    }

    public enum CallState3 {
        DISCONNECTED, CONNECTING, CONNECTED_AUDIO, HELD, PREVIEW_VIDEO, SHARE_VIDEO, CONNECTED_SCREEN_SHARE
    }

    public Map<WindowManager2, Boolean> getStreamEnabledMap() {
        if (session == null) {
            return null;
        }
        return session.streamEnabledMap;
    }

    public boolean isLocalVideoEnabled() {
        return session != null && session.localVideoTrack != null && session.localVideoTrack.enabled();
    }

    public void resetScreenShareRequest() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A pending request is hidden before it is cleared.
                if (participantSource != null) {
                    hideScreenShare();
                    participantSource = null;
                }
                ScreenShareState requestState = getVideoShareState();
                if (requestState == null) {
                    return;
                }
                if (requestState.equals(ScreenShareState.REQUEST)) {
                    setVideoShareState(ScreenShareState.DISABLED);
                }
                // With no stream left after the reset, the whole call is cancelled.
                if (!hasActiveStream()) {
                    cancelCall();
                }
            }
        });
    }

    public void setConnectionPaused(boolean b) {
        ringing = b;
    }

    @Override
    public void onTitleChanged(String associateFullName) {
        Log.d(TAG, "TRANSFER: CommunicationService has detected onAssociateFullName: "
                + associateFullName);
        setCallerName(associateFullName);
    }

    public String getConversationId() {
        return session == null ? null : session.conversationId;
    }

    /**
     * True only while a call is up and both the requested and the current mode are audio only.
     */
    public boolean isAudioOnlyCall() {
        if (session != null) {
            if (getCallState() == CallState3.DISCONNECTED) {
                return false;
            }
            if (LiveFragment.uiOptions.requestedMode == CallMode.AUDIO_ONLY
                    && LiveFragment.uiOptions.currentMode == CallMode.AUDIO_ONLY) {
                return true;
            }
        }
        return false;
    }

    public void setPreviewSize(Point size) {
        // Sizes are stored per orientation so portrait and landscape keep separate values.
        if (session != null && hasResources()) {
            int orientation = getResources().getConfiguration().orientation;
            session.previewSizes.put(orientation, size);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.i(TAG, "##### [Git Version]: Branch = release/20.10.1, Commit = c0b355439e43107f41ac3a6008db2442aa1e5104");
        binder = new LocalBinder();
        // One worker thread runs every queued task in order, so state touched inside these tasks
        // is never changed by two tasks at once.
        executor =
                Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        // Exceptions thrown by a task are only logged, so a failing task does not
                        // show up as a crash.
                        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread t, Throwable e) {
                                Log.e(TAG, "Uncaught Exception from Executor tasks", e);
                            }
                        });
                        return t;
                    }
                });
        // Queued before any other task, so all later executor work runs after the peer connection
        // factory exists.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initPeerConnectionFactory();
            }
        });
        sessionManager = new MeetingSessionManager(this);
        accountManager = ForegroundTracker.getInstance(getApplicationContext());
        accountManager.addListener(this);
        LiveFragment.liveConfig.onLayoutChanged(callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeConnection();
        callbacks.clear();
        communicationFragments.clear();
        scenarioQueue.clear();
        if (accountManager != null) {
            accountManager.clearListeners();
        }
        // Runs after every task already queued, not straight away.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ignoreEvent();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service: onStart called");
        // Asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task. This clears the conversation properties and
        // disconnects the client.
        Log.e(TAG, "Service Ends");
        if (session != null) {
            if (session.conversation != null) {
                session.conversation.addProperties(null);
            }
            if (session.client != null) {
                session.client.disconnect();
            }
        }
    }

    @Override
    public void setState(int errorCode) {
        // The scenario id is queued before the error is handled. Example: error code 5 queues
        // "errorScenario5".
        queueStreamId("errorScenario" + errorCode);
        handleErrorCode(errorCode);
    }

    class ScreenShareStarter implements Runnable {

        @Override
        public void run() {
            // A screen share stream needs a connected signalling client, otherwise nothing is
            // started.
            if (session == null || session.client == null
                    || session.connectionState != SessionClient.ConnectionState.CONNECTED) {
                Log.e(TAG, ScreenShareStarter.class.getName() + " Connection not available. Please log in again.");
                return;
            }

            // Creates a conversation on demand so the share has a conversation to attach to.
            if (session.conversation == null) {
                Log.i(TAG, ScreenShareStarter.class.getName()
                        + " no conversation in sessionState when creating screen share stream, create one now");
                startOutgoingConversation("screenshare");
            }
            // A pending remote share request is accepted before our own stream starts, then
            // dropped so it is not accepted twice.
            if (participantSource != null) {
                participantSource.accept();
                participantSource = null;
            }
            try {

                ActiveCall c = session.conversation.startCall(null, null, null);

                CallEventListener2 activeListener = getActiveListener();
                // The new call reuses the active fragment's listener only when the active listener
                // is a LayoutConfig that has one.
                if (activeListener != null && activeListener instanceof LayoutConfig
                        && ((LayoutConfig) activeListener).getListener() != null) {
                    c.setListener(((LayoutConfig) activeListener).getListener());
                }

                c.setStateListener(new ScreenShareStateListener(c));
                c.initFactory(peerConnectionFactory);
                c.addStreams(null, createScreenShareStream());
                session.screenShareStream = c;
                // During a transfer the share state is left untouched.
                if (!isTransferring()) {
                    setVideoShareState(ScreenShareState.CONNECTING);
                }
                Log.d(TAG, "TRANSFER: screen share stream " + c.getCallId() + " started from "
                        + session.conversation.getLocalId());
            } catch (Exception ex) {
                Log.e(TAG, "TRANSFER: Error while creating screen share stream", ex);
            }
        }
    }

    public void startScreenShare() {
        Log.d(TAG, "TRANSFER: creating our outgoing screen share stream");
        executor.execute(new ScreenShareStarter());
    }

    public CallMessenger getIncomingMessenger() {
        return session == null ? null : session.incomingMessenger;
    }

    public boolean isCallActive2() {
        return associated;
    }

    // Detaches every outgoing video track from the main call's peer connection.
    protected void removeVideoSenders() {
        PeerConnection peerConnection = ((PeerCall) session.mainStream).getClient().getPeerConnection();
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null && "video".equals(sender.track().kind())) {
                peerConnection.removeTrack(sender);
            }
        }
    }

    public void setRemoteVideoListener(BaseVideoView.WindowSize windowSize) {
        if (session != null) {
            session.remoteWindowSize = windowSize;
        }
    }

    @Override
    public void onBackground() {
        Log.d(TAG, "CommunicationService: onBecomeBackground");
        pauseVideoCapture();
        // While debugMode is set, the app-state message is not sent when going to the background.
        // The capture is still paused.
        if (!debugMode) {
            relayAppState(false);
        } else {
            Log.d(TAG, "In requesting screenshare state, so suppressing background relay message");
        }
    }

    void ensureSessionState() {
        if (session == null) {
            session = new SessionState2();
        }
    }

    public Integer getParticipantCount() {
        return session == null ? null : session.participantCount;
    }

    public boolean isVideoPaused2() {
        return inCall;
    }

    public void setQualityListener(BaseVideoView.ScreenMode screenMode) {
        if (session != null) {
            session.screenMode = screenMode;
            releaseVideoSource();
        }
    }

    @Override
    public void onAssociateSuccess(String agentId) {
        if (session != null) {
            session.agentId = agentId;
        }
        associateDone = true;
        // During a transfer the association is recorded but no new outgoing call is made.
        if (isTransferInProgress()) {
            Log.d(TAG, "TRANSFER: onAssociateSuccess suppressing makeOutGoingCall because we are transferring");
        } else {
            makeOutgoingCall();
        }
    }

    public CallMessenger getOutgoingMessenger() {
        return session == null ? null : session.outgoingMessenger;
    }

    public boolean isConnected() {
        return CallState2.CONNECTED.equals(getCallState3());
    }

    // Detaches every outgoing video track from the screen share call's peer connection.
    protected void removeScreenShareVideoSenders() {
        PeerConnection peerConnection = ((PeerCall) session.screenShareStream).getClient().getPeerConnection();
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null && "video".equals(sender.track().kind())) {
                peerConnection.removeTrack(sender);
            }
        }
    }

    public void setRenderer(MceSurfaceViewRenderer textInputActivity) {
        mainRenderer = textInputActivity;
    }

    @Override
    public void onStatusChanged(String status) {
        associateName = status;
    }

    public MediaConfig getMediaConfig() {
        return session == null ? null : session.mediaConfig;
    }

    public boolean isTransferring() {
        return session != null && session.screenShareActive;
    }

    public void setPendingShare(boolean b) {
        pendingFlag = b;
    }

    @Override
    public void onVerificationResult(StatusProvider.LiveState selectedState) {
        verificationState = KycVerifier.VerificationState.VERIFIED_RESULT;
        // The verification screen is reached through a weak reference, so it is finished only if
        // it still exists.
        WeakReference<Activity> reference = VerifyStatusActivity.activityRef;
        if (reference != null) {
            Activity activity = reference.get();
            if (activity != null) {
                activity.finish();
            }
        }
        endCall(selectedState);
    }

    public void endCall() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setLocalOnHold(true);
                reportLiveState(strings.getString(LargeResourceIdSet.callEndedText), StatusProvider.LiveState.LIVE_ENDED);
                endConversation();

                stopServiceIfIdle();

                updateCallState(CallState3.DISCONNECTED);

                // Runs only if verification is enabled and had reached VERIFIED_STATUS when the
                // call ended. The result is incomplete, or canceled when sharingFlag was set. The
                // flag is cleared so it is counted once.
                if (LiveFragment.uiOptions.verificationEnabled
                        && verificationState == KycVerifier.VerificationState.VERIFIED_STATUS) {

                    StatusProvider.LiveState selectedState = StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE;

                    if (sharingFlag) {
                        sharingFlag = false;
                        selectedState = StatusProvider.LiveState.LIVE_VERIFICATION_CANCELED;
                    }

                    onVerifyResult(selectedState);
                }
            }
        });
    }

    public CharSequence getStatusText() {
        return session == null ? null : session.statusText;
    }

    public boolean isHoldActive() {
        return session != null && session.holdActive;
    }

    public void requestScreenShare(final CallMessenger requestStream) {

        executor.execute(new Runnable() {
            @Override
            public void run() {

                ScreenShareState requestState = getVideoShareState();
                // With no known share state, any incoming request is declined at once and not
                // stored.
                if (requestState == null) {
                    if (requestStream != null) {
                        requestStream.decline(CallMessenger.MSG_DISALLOW_ADD_STREAM);
                    }
                    return;
                }
                // Kept so resetScreenShareRequest or ScreenShareStarter can hide or accept it
                // later.
                participantSource = requestStream;

                // Only a DISABLED share moves to REQUEST. Requests arriving in any other state are
                // only stored.
                if (requestState.equals(ScreenShareState.DISABLED)) {
                    setVideoShareState(ScreenShareState.REQUEST);
                    // Already in screen share mode, so sharing starts without waiting for the
                    // user.
                    if (CallMode.SCREEN_SHARE.equals(LiveFragment.uiOptions.currentMode)) {
                        startScreenShare();
                    }
                }
            }
        });
    }

    public void setLandscapeSize(Point size) {
        // Stored per current orientation, like setPreviewSize.
        if (session != null && hasResources()) {
            int orientation = getResources().getConfiguration().orientation;
            session.landscapeSizes.put(orientation, size);
        }
    }

    @Override
    public void onForeground() {
        setRemoteSharingVisible(true);
        releaseVideoCapture();
        relayAppState(true);
    }

    /**
     * paths must hold at least one map. Color, width ratio and objectId come from the first map
     * only, while every map adds one point. All values are read as strings. The color must be in a
     * form Color.parseColor accepts.
     */
    void drawAnnotation(List<Map<?, ?>> paths, CallEventListener2 tracker, AnnotateStreamType streamType,
                        AnnotateType scenarioType, int pointCount) {
        Log.d(TAG, "DrawAnnotation... ");
        String col = (String) (paths.get(0).get("color"));
        int colorInt = Color.parseColor(col);

        float widthParameter = Float.parseFloat((String) (paths.get(0).get("ratio")));
        List<AnnotationPoint> pointPositionList = new ArrayList<AnnotationPoint>();
        for (Map<?, ?> map : paths) {
            Float x1 = Float.valueOf((String) (map.get("x")));
            Float y1 = Float.valueOf((String) (map.get("y")));
            pointPositionList.add(new AnnotationPoint(x1, y1));
        }

        Log.d(TAG, "create drawPath: pointPositionList.size = " + pointPositionList.size() + " color = " + col);
        String label = (String) (paths.get(0).get("objectId"));
        DrawPath drawPath = new DrawPath(streamType, scenarioType, pointCount, pointPositionList, colorInt,
                widthParameter, label);

        // The listener is told about the path even when there is no session to store it in.
        if (tracker != null) {
            tracker.onCallModeChanged(drawPath);
        }

        if (session == null) {
            return;
        }
        Log.d(TAG, "add drawPath to drawPathList");
        List<DrawPath> items;
        // Only screen share paths and video paths for END_USER or ASSOCIATE are kept. Any other
        // combination is dropped.
        if (AnnotateType.SCREEN_SHARE == scenarioType) {
            items = session.screenSharePaths;
        } else if (AnnotateType.VIDEO == scenarioType) {
            if (AnnotateStreamType.END_USER == streamType) {
                items = session.endUserPaths;
            } else if (AnnotateStreamType.ASSOCIATE == streamType) {
                items = session.associatePaths;
            } else {
                return;
            }
        } else {
            return;
        }
        items.add(drawPath);
    }

    public CharSequence getSubtitle2() {
        return session == null ? null : session.subtitle;
    }

    public boolean isRemoteSharing() {
        return session != null && session.remoteSharing;
    }

    public void setStateListener(BaseVideoView.WindowSize windowSize) {
        if (session != null) {
            session.localWindowSize = windowSize;
        }
    }

    @Override
    public void onVerificationIncomplete() {
        verificationState = KycVerifier.VerificationState.VERIFIED_RESULT;
        endCall(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
    }

    public void setAllStreamsEnabled(final boolean muted) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Window2[] streamInfos = getStreamInfos();
                // A null or empty stream list, or no session, means nothing is muted or unmuted.
                if (streamInfos == null || streamInfos.length == 0 || session == null) {
                    Log.d(TAG, "Failed to find streamInfos.");
                    return;
                }
                for (Window2 window : streamInfos) {
                    window.setMuted(muted);
                }
            }
        });
    }

    public CallState3 getCallState2() {
        return callState;
    }

    /**
     * Prefix match on the head of the queue. An empty queue or a null head gives false.
     */
    public boolean isNextCommand(String start) {

        return scenarioQueue.size() > 0 &&
                scenarioQueue.getFirst() != null &&
                scenarioQueue.getFirst().startsWith(start);
    }

    public void redrawAllAnnotations() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session.screenSharePaths.size() > 0) {
                    redrawAnnotations(AnnotateStreamType.END_USER, AnnotateType.SCREEN_SHARE);
                }
                if (session.endUserPaths.size() > 0) {
                    redrawAnnotations(AnnotateStreamType.END_USER, AnnotateType.VIDEO);
                }
                if (session.associatePaths.size() > 0) {
                    redrawAnnotations(AnnotateStreamType.ASSOCIATE, AnnotateType.VIDEO);
                }
            }
        });
    }

    void storeShortCode(String shortCode) {
        if (shortCode != null) {
            LiveFragment.deviceInfo.putValue("shortCode", shortCode);
        } else {
            LiveFragment.deviceInfo.removeValue("shortCode");
        }
    }

    @Override
    public void startAuthCallPolling(String code, String type, String signature) {

        verificationState = KycVerifier.VerificationState.INITIATED;

        final Timer pollTimer = new Timer();

        // poll every second until a listener is available to take the request
        pollTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                CallEventListener2 activeListener = getActiveListener();
                if (activeListener != null) {
                    activeListener.startAuthPolling(code, type, signature);
                    pollTimer.cancel();
                }
            }
        }, 0L, 1000L);
    }

    public void setVideoEnabled(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (getRemoteVideoTrack2() != null) {
                    getRemoteVideoTrack2().setEnabled(enabled);
                }
            }
        });
    }

    public LayoutConfig getActiveCallback() {
        return activeCallback;
    }

    public boolean isRecovering() {
        return recovering;
    }

    /**
     * While paused, the event is kept in pendingEvents and true tells the caller not to process it
     * now.
     */
    protected boolean queueIfBusy(Object sequence) {
        if (pausedFlag) {
            pendingEvents.offer(sequence);
            return true;
        }
        return false;
    }

    public void setSpeakerEnabled(boolean enabled) {
        if (session != null) {
            session.speakerEnabled = enabled;
        }
    }

    @Override
    public void showError(String callerName) {
        queueStreamId(callerName);
        sendScenarioInitiatedSuccessEvent();
        finishAssociation();
    }

    public void cancelCall() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setLocalOnHold(true);
                agentTimedOut = false;
                // Three cases: an associator exists; there is no session yet, so only the queue
                // entry is removed; or there is a live session.
                if (agentAssociator != null) {
                    removeCall();
                    endCall();
                    reportLiveState(strings.getString(LargeResourceIdSet.callEndedText), StatusProvider.LiveState.LIVE_CANCELED);
                } else if (session == null) {
                    AgentAssociator.removeFromQueue(getCallId(), getSubtitle());
                    reportLiveState(strings.getString(LargeResourceIdSet.callEndedText), StatusProvider.LiveState.LIVE_CANCELED);
                } else {
                    // The queue entry is removed only while still connecting, or in preview before
                    // the connection is established.
                    if (CallState3.CONNECTING == session.callState
                            || (CallState3.PREVIEW_VIDEO == session.callState && getConnectionType() != Call2.State.ESTABLISHED)
                    ) {
                        AgentAssociator
                                .removeFromQueue(getCallId(), getSubtitle());
                    }
                    if (session.conversation != null) {
                        try {
                            session.conversation.addProperties(null);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared even if clearing the properties throws, so the conversation
                            // is not reused.
                            session.conversation = null;
                        }
                    } else {
                        endCall();
                        reportLiveState(strings.getString(LargeResourceIdSet.callEndedText), StatusProvider.LiveState.LIVE_CANCELED);
                    }
                }
                // The state always ends as DISCONNECTED after a cancel. It is only updated when it
                // has changed.
                if (getCallState() != CallState3.DISCONNECTED) {
                    updateCallState(CallState3.DISCONNECTED);
                }
            }
        });
    }

    public int getErrorCode() {
        return session == null ? -1 : session.errorCode;
    }

    public boolean canTransfer() {
        // forceTransfer overrides the rule. Otherwise a transfer needs recovery in progress and no
        // active call.
        return LayoutConfig.forceTransfer || (isRecovering() && getCallState2() == CallState3.DISCONNECTED);
    }

    // Picks the smallest supported capture format that is at least as large as the preferred resolution.
    void chooseCaptureFormat(CameraEnumerator enumerator, String deviceName) {

        List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(deviceName);
        Point preferedSize = NetworkQualityMonitor.getInstance().getDefaultResolution();
        int preferedResolution = preferedSize.x * preferedSize.y;

        Map<Integer, CameraEnumerationAndroid.CaptureFormat> resolutionHashMap = new TreeMap<>();

        for (CameraEnumerationAndroid.CaptureFormat format : formats) {
            resolutionHashMap.put(format.width * format.height, format);
        }

        // Stays 0 only when the camera reports no formats, which leaves the current capture size
        // in place.
        Integer matchResolution = 0;
        // Stops at the first size that reaches the preferred one. If none does, the loop runs out
        // on the largest size. Example: preferred 1280x720 = 921600 with formats 640x480 (307200),
        // 1280x720 (921600) and 1920x1080 (2073600) picks 1280x720. A preferred 2560x1440 would
        // fall back to 1920x1080.
        for (Map.Entry<Integer, CameraEnumerationAndroid.CaptureFormat> integerCaptureFormatEntry : resolutionHashMap.entrySet()) {
            matchResolution = integerCaptureFormatEntry.getKey();
            if (matchResolution >= preferedResolution) {
                break;
            }
        }

        if (matchResolution != 0) {
            CameraEnumerationAndroid.CaptureFormat resultFormat = resolutionHashMap.get(matchResolution);
            captureWidth = resultFormat.width;
            captureHeight = resultFormat.height;
        }
    }
}
