/*
 * Runs one live call as an Android bound Service, owning the WebRTC factory, a single
 * SessionState2 in session, the ringtone and a stack of listeners whose top entry is the active
 * screen. startCall enters CONNECTING, which arms the agent-wait timers, and asks the
 * AgentAssociator for an agent. startConnection opens the SessionClient; once SessionStateListener
 * sees CONNECTED and an agent id is known, startStreamWhenReady opens the audio-video or
 * screen-share call. Stream listeners and relayed agent commands (handleCommand) then drive
 * setCallState and setScreenShareState. Most work runs on the single-thread executor made in
 * onCreate, in submission order; while pausedFlag is set, events wait in pendingEvents for
 * drainPendingEvents.
 */
package oracle.live.ui;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import app.live.call.CallMessenger;
import app.live.call.Conversation;
import app.call.audio.Localisation;
import listener.ListenerTag;
import listener.ResponseListener;
import app.live.view.StatusProvider;
import oracle.live.api.LiveConfig;
import app.live.view.AppSettings;
import app.live.view.LiveFragment;
import app.resource.ids.LargeResourceIdSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.MediaSource;
import android.app.Activity;
import app.live.call.Call2;
import app.live.call.MediaConfig;
import app.live.call.PauseState;
import app.live.call.SessionClient;
import app.conversation.ConversationImpl;
import app.conversation.StreamImpl;
import app.call.audio.ChatUtils;
import java.lang.ref.WeakReference;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.VideoDecoderFactory;
import android.content.Intent;
import android.media.projection.MediaProjection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.webrtc.FileVideoCapturer;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.util.DisplayMetrics;
import app.live.call.Window2;
import app.live.call.SessionClient.ConnectionState;
import recording.MediaDirective;
import relay.ParamsBuilder;
import app.resource.ids.DrawableIds;
import android.content.res.Configuration;
import android.graphics.Color;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;
import app.live.call.WindowManager2;
import app.call.audio.AudioRouter;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import listener.EventTag;
import app.res.ids.DrawableResources;
import app.res.ids.RawResources;
import app.res.ids.StringResourceIds;
import java.util.NoSuchElementException;
import app.live.call.ActiveCall;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.PeerConnection;
import android.util.SparseArray;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import app.live.view.StatusProvider.LiveState;
import recording.EventType;
import listener.StringEventListener;
import listener.MapListener;
import listener.StreamEventListener;

/**
 * To communicate via this Service, bind to it from an activity.
 *
 * Service that holds the call session, WebRTC factory, ringtone and fragment stack. Most state
 * changes are posted to the executor, so they run in submission order off the caller's thread.
 */
public class CommunicationService extends Service
        implements AnnotationCallback, StatusCallbacks, ForegroundTracker.ForegroundListener, ListenerTag,
                   SessionListener {

	/**
	 * Log tag for every message of the service and its inner classes; getCanonicalName gives the
	 * package-qualified name of the class.
	 */
	private static final String TAG = CommunicationService.class.getCanonicalName();
	/**
	 * Computed once when the class loads, from the constant branch string inside getVersion.
	 */
	public static final String VERSION = getVersion();
	/**
	 * Static, so every instance shares it. When true, onBackground skips sending app_pause to the
	 * agent. setDebugMode writes it and isDebugMode reads it.
	 */
	private static boolean debugMode = false;
	/**
	 * Fetched when the class loads, before onCreate calls Localisation.init; getString is only
	 * called later, from call handling, on this same singleton.
	 */
	private static final Localisation strings = Localisation.getInstance();
	/**
	 * Written by setMuted, including through applyMuteState when drainPendingEvents replays a
	 * queued Boolean event; read by isMuted.
	 */
	private boolean muted;
	private String associateName;
	private boolean connected;
	private boolean inCall;
	protected int screenShareWidth;
	/**
	 * Written by setConnectionPaused and read by isRinging; nothing else in the service reads it.
	 */
	private boolean ringing;
	protected int screenShareHeight;
	private MceSurfaceViewRenderer mainRenderer;
	private MceSurfaceViewRenderer localRenderer;
	private MceSurfaceViewRenderer previewRenderer;
	/**
	 * Created next to agentTimer when the call enters CONNECTING, and cancelled with it when
	 * agentTimer is cancelled on the next state change.
	 */
	private Timer dialogTimer;
	private Timer agentTimeoutTimer;
	private Timer reconnectTimer;
	/**
	 * Non-null only while the 200 ms poll started by sendScenarioInitiatedSuccessEvent waits for
	 * screen sharing to reach ENABLED. The poll cancels and clears it itself, and the null check
	 * there keeps a second scenario from starting a parallel poll.
	 */
	private Timer keepAliveTimer;
	/**
	 * Reconnect timeout. Set when the connection reports RECONNECTING, cancelled and cleared when
	 * it reports CONNECTED, and cleared by ReconnectTimeoutTask just before that task cancels the
	 * call.
	 */
	private Timer pendingTimer;
	private volatile boolean paused;
	private boolean autoStart;
	private boolean screenSharing;
	private boolean previewEnabled;
	private CallMessenger messenger;
	private CallQualityRating callQualityRating;
	private boolean meetingVerified;
	/**
	 * Non-null exactly while the one-second duration ticker runs. updateTimerForState starts a
	 * ticker only when this is null, and cancelPendingTimer clears it, so at most one ticker
	 * exists at a time.
	 */
	private Timer durationTimer;
	/**
	 * While true, both shouldIgnoreState overloads return true. setScreenShareState then does
	 * nothing, and setCallState(DISCONNECTED) returns after notifying the other listeners and
	 * routing audio.
	 */
	private boolean callIgnored;
	/**
	 * The LocalBinder made in onCreate; onBind returns it, so a bound activity gets this service
	 * object itself.
	 */
	IBinder binder;
	private boolean autoReconnectEnabled;
	/**
	 * Single-thread executor created in onCreate. Tasks posted here run one at a time in the order
	 * posted, which keeps the session field consistent between listener callbacks. ignoreEvent
	 * shuts it down after onDestroy.
	 */
	ExecutorService executor;
	private String meetingToken;
	private String associateId;
	/**
	 * Created once by initPeerConnectionFactory; its null check is what makes that method run only
	 * once. Its context backs every SurfaceTextureHelper made for camera and screen capture.
	 */
	private EglBase eglBase;
	private Vibrator vibrator;
	private Context context;
	/**
	 * The looping ringtone started by startRingtone; stopAlerts stops, releases and clears it.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Set when an agent is assigned (onAssociateAssigned, onUpgrade, finishAssociation);
	 * startConnection sets it to its test-mode argument.
	 */
	private boolean associateDone;
	/**
	 * Last state passed to reportLiveState; it is used only to drop a repeated LIVE_CONNECTING or
	 * LIVE_CONNECTED.
	 */
	private StatusProvider.LiveState liveState;
	/**
	 * Fallback screen when the listener stack is empty. getActiveLayout and reportLiveState use
	 * it, and popCommunicationFragment stores here the fragment it pops.
	 */
	private CommunicationFragmentImpl activeConversation;
	/**
	 * Events held back by queueIfBusy while pausedFlag is set. drainPendingEvents empties the
	 * queue in arrival order and dispatches each entry by its runtime type.
	 */
	private Deque<Object> pendingEvents = new ArrayDeque<>();
	/**
	 * Set by AgentWaitTimeoutTask when the agent wait expired. If the callback offer was showing,
	 * declining it later still ends the call through onCallbackDeclined. Entering CONNECTING and
	 * cancelCall reset it.
	 */
	private boolean agentTimedOut = false;
	/**
	 * Looked up lazily by createLocalMediaStream2; canSwitchCamera uses it to test that the next
	 * camera can be opened.
	 */
	private CameraManager cameraManager = null;
	/**
	 * Fragments registered through addCommunicationFragment and removeCommunicationFragment, both
	 * on the executor; when a removal leaves the set empty, stopServiceIfIdle is tried.
	 */
	private Set<CommunicationFragmentImpl> communicationFragments = new HashSet<>();
	/**
	 * processScenarioQueue sets it from ChatUtils.applyConfiguration and switches to preview when
	 * it is true; sendScenarioInitiatedSuccessEvent sets it, and error handling clears it.
	 */
	boolean localVideoActive = false;
	/**
	 * Sink attached to the local camera track when that track is created, so it receives every
	 * local frame; getFragmentState exposes it.
	 */
	private VideoSinkProxy callLog = new VideoSinkProxy();
	private VideoSinkProxy mediaStateListeners = new VideoSinkProxy();
	private VideoSinkProxy remoteStats = new VideoSinkProxy();

    /**
     * Performs the association with a new agent during a transfer.
     */
    private AgentAssociator agentAssociator;

    /**
     * Ends the call when the network does not recover in time.
     */
    private Timer connectionTimeoutTimer;

    // transfer state flags
    private boolean associated;
    /**
     * The EGL context of eglBase, stored together with it and returned by getEglContext.
     */
    private EglBase.Context eglContext;
    /**
     * The application context, stored when the factory is built and passed to the camera
     * capturer's initialize.
     */
    private Context appContext2;

    // transfer
    SessionState2 session;

    /**
     * Set by startCall. startStreamWhenReady opens a stream only while it is true and then clears
     * it, so only the first of its triggers opens a stream.
     */
    private boolean outgoingCallPending;

    /**
     * Holds the SessionStateListener made by startConnection; drainPendingEvents feeds queued
     * connection states back through its onResponse.
     */
    private ResponseListener audioManager;

    /**
     * The state of an ongoing transfer.
     */
    private TransferState transferState = TransferState.NONE;

    /**
     * Indicates whether a new agent associator has to be created.
     */
    private boolean firstCall = true;
    /**
     * Holds the agent's remote screen-share window (source) and the receive-only call opened for
     * it (participant). StreamObserver fills both on a remote screenshare stream_added;
     * hide_screen_share clears the source.
     */
    private ParticipantHolder settings = new ParticipantHolder();
    boolean hiddenScreenShare = false;
    /**
     * The last text-snippet dialog; a new snippet dismisses it first, so only one snippet shows at
     * a time.
     */
    private LiveAlertDialog textSnippetDialog = null;

    // this kicks off when a network disconnect event occurs
    // we only invoke this if the disconnect does not return
    // inside of the desired time frame.
    private class NetworkDisconnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "End the call since networkDisconnect timeout");
            // Cleared before cancelCall so that a later network_disconnect schedules a fresh timer
            // rather than cancelling this finished one. The task runs on the Timer's own thread;
            // cancelCall only posts the teardown to the executor.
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
                // Runs 3 minutes after a non-test startConnection. It closes only a connection
                // that is still open while there is neither an audio-video call nor screen
                // sharing, that is, one on which no stream was started.
                if (session.connectionState != SessionClient.ConnectionState.CLOSED
                        && !hasActiveStream() && !isVideoShareEnabled()) {
                    // This runs on the Timer thread while the executor may clear
                    // session.sessionClient at the same moment, which is why a
                    // NullPointerException is caught here.
                    try {
                        session.sessionClient.disconnect();
                        session.connectionState = SessionClient.ConnectionState.CLOSED;
                        session.sessionClient = null;
                    } catch (NullPointerException ex) {
                        Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut. It may has been closed by call end event");
                    }

                }
            }
        }
    }

    /**
     * The CallQualityRating enum defines meaningful indications of a call's
     * quality.
     */
    public enum CallQualityRating {
        /**
         * Each constant carries a distinct value, which lets callQualityRatingMap invert the
         * mapping without collisions.
         */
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
            // A static block in an enum runs after all constants are constructed, so values() is
            // complete here.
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
            // Exact-value lookup: 50 gives GOOD, while a value between constants, such as 75,
            // gives null.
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
            // Looks the constant up by its own value; the values are distinct, so this returns the
            // constant's own name, e.g. GOOD for 50.
            return getCallQualityRating(value).name();
        }
    }

    /**
     * NONE becomes STARTED on transfer_started and ASSOCIATE_OBTAINED on transfer_start_stream.
     * transfer_stopped, transfer_failed, transfer_completed and handleTransferFailure return it to
     * NONE. isTransferring is true in the two middle states.
     */
    public enum TransferState {
        NONE, STARTED, ASSOCIATE_OBTAINED
    }

    /**
     * Written only by setRehydrationState, from the connection states CONNECTED, RECONNECTING,
     * FAILED and CLOSED; isConnected compares it against CONNECTED.
     */
    public enum CallState2 {
        NONE,
        USER_TO_CONFFIRM,
        RECONNECTING,
        CONNECTED,
        USER_REJECTED,
        FAILED,
        CLOSED,
    }

    /**
     * Changes go through setScreenShareState, which drops repeats and refuses DISABLED to PAUSED.
     * requestScreenShare moves DISABLED to REQUEST, and showScreenShare goes through CONNECTING to
     * ENABLED.
     */
    public enum ScreenShareState {
        DISABLED, REQUEST, CONNECTING, PAUSED, ENABLED
    }

    /**
     * CONNECTED_AUDIO, SHARE_VIDEO and CONNECTED_SCREEN_SHARE count as connected: for them
     * setCallState marks the call active, starts the foreground notification and starts the
     * duration ticker. HELD and PREVIEW_VIDEO leave a running ticker going.
     */
    public enum CallState3 {
        DISCONNECTED,
        CONNECTING,
        CONNECTED_AUDIO,
        HELD,
        PREVIEW_VIDEO,
        SHARE_VIDEO,
        CONNECTED_SCREEN_SHARE
    }
    private boolean sharePending;
    /**
     * Frame rate used by every startCapture and changeCaptureFormat in the service, for camera and
     * screen alike.
     */
    int captureFps = 30;

    /**
     * Scheduled pollIntervalMs (15 s) after entering CONNECTING, on the same Timer as
     * AgentWaitTimeoutTask. Any state change before then cancels it.
     */
    public class AgentAssociatorTask extends TimerTask {
        @Override
        public void run() {
            agentAssociator.offerCallbackOnTimeout();
        }
    }

    /**
     * The screen-capture pipeline of the current session. createScreenShareStream and
     * replaceVideoTrack set capturer and videoTrack together; stopLocalVideo(true) disposes them
     * and sets them back to null. The screen-capture helpers check capturer before touching it.
     */
    private final class CaptureResources {
        private MediaStream mediaStream;
        private SurfaceTextureHelper surfaceHelper;
        private VideoCapturer capturer;
        private VideoTrack videoTrack;
        private VideoSource videoSource;
    }

    /**
     * Created in onCreate. startNextScenario and handleScenario call start(), releaseSession
     * cancels its requests, and hasController asks whether the service is reachable.
     */
    private CallController callController;
    /**
     * Set on the executor by setEventHandler. releaseVideoSource releases it after each
     * screen-mode change, and getCallController casts it.
     */
    private Stoppable callController2;
    private CallStateController eventHandler = new CallStateController();
    /**
     * Holds both agent-wait tasks while the call is CONNECTING. setCallState cancels it on every
     * state change, so leaving CONNECTING in time stops both the timeout and the callback offer.
     */
    private Timer agentTimer;

    /**
     * Created on demand by startNetverify, told to start polling by stopCapture, and cleared by
     * dismissFragment.
     */
    private KycVerifier mediaSession;

    private String conversationKey;

    private String targetId;

    private boolean transferPending;
    /** Suppresses the next restart of local video when screen sharing starts. */
    private boolean skipRestart;

    private boolean speakerOn;

    private boolean agentAssociated;

    private boolean callbackRequested;

    private boolean cameraOff;

    private boolean audioMuted;

    private MceSurfaceViewRenderer surfaceRenderer;



    private volatile boolean running;

    /**
     * Contains the most recent event message from remote party
     */
    private String lastMessage = null;

    /**
     * Delay in milliseconds before AgentAssociatorTask offers a callback while the user waits in
     * CONNECTING.
     */
    private int pollIntervalMs = 15000;

    /**
     * Listeners of the call. The active one is always on top of the stack
     */
    private Deque<CallEventListener2> callbacks = new ArrayDeque<>();

    /**
     * Camera capture size, 1280 x 720 until chooseCaptureFormat picks a supported format near the
     * quality monitor's resolution. createScreenShareStream and replaceVideoTrack also start
     * screen capture at this size.
     */
    protected int captureWidth = 1280;
    protected int captureHeight = 720;

    /**
     * Binder local to the process: getService hands the bound client the service object, so the
     * client calls its public methods directly.
     */
    public class LocalBinder extends Binder {
        public CommunicationService getService() {
            // Return this instance of CommunicationService so clients can call public methods
            return CommunicationService.this;
        }
    }

    // For WebRTC calls
    PeerConnectionFactory peerConnectionFactory;

    /**
     * The current app context, injected by the managing activity.
     * */
    Context appContext = null;

	// Command queued until it can be handled
	private final class PendingRequest {
		/**
		 * drainPendingEvents passes these fields to handleCommand in this order: stream as the
		 * call, streamId as the command name, transceiver as the config, statsList as the
		 * parameters and profile as the messenger.
		 */
		private Call2 stream;
		private String streamId;
		private MediaConfig transceiver;
		private List<Map<?, ?>> statsList;
		private CallMessenger profile;
	}
	private boolean callStarted;
	private boolean serviceStarted;
	private Timer delayTimer;
	private Timer timeoutTimer;
	private Timer retryTimer;
	private boolean sharingFlag;
	private boolean videoPaused;
	private Timer timer;
	private boolean screenOn;
	private String meetingCodeValue;
	private String conversationId;
	private CommunicationFragmentImpl layoutConfig;
	private volatile boolean stopping;
    /**
     * Android vibration pattern: wait 500 ms, then vibrate 500 ms. startRingtone repeats it from
     * index 0, giving a one-second cycle until stopAlerts cancels the vibrator.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{500L, 500L};

    /**
     * Set by setPendingShare and reported by isSwapped.
     */
    private boolean pendingFlag;
    private boolean cameraSwitching;

    /**
     * Rehydration state derived from the connection state; see setRehydrationState.
     */
    private CallState2 callState2 = CallState2.NONE;
    /**
     * Receives the camera_switch_error id when switchCamera finds no usable next camera;
     * clearUserFlag drops it.
     */
    private StatusListener callbackListener = null;

    /**
     * Volatile because verifier callbacks and executor tasks both write it. It moves from NONE to
     * INITIATED (startAuthCallPolling), VERIFIED_STATUS (onVerifyStatus) and VERIFIED_RESULT (the
     * result callbacks); dismissFragment resets it to NONE.
     */
    private volatile KycVerifier.VerificationState verificationState = KycVerifier.VerificationState.NONE;

    /**
     * The renderer registered by setRemoteRenderer and returned by getRemoteRenderer.
     */
    private MceSurfaceViewRenderer localRenderer2;

    /**
     * Target size that applyCaptureFormat switches the screen capturer to; as an int field it is 0
     * until assigned.
     */
    protected int captureWidth2;

    protected int captureHeight2;
    /**
     * Agent wait limit, 180000 ms (3 minutes) by default. setMaxWaitTime replaces it, and the next
     * entry into CONNECTING uses the new value.
     */
    private int agentTimeoutMs = 180000;

    /**
     * Avatar bitmaps keyed as loadId + "||" + fileId, e.g. "img7||s1". reportLiveState clears the
     * cache when the call reaches LIVE_ENDED, LIVE_ERROR or LIVE_CANCELED.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * The conversation's inbound listener: relayed agent commands reach handleCommand on the
     * executor; recording changes are kept on the session.
     */
    final class EmptyListener implements EventTag {
        /**
         * Agent commands arrive on the conversation's thread. Hopping to the executor makes
         * handleCommand run in order with the other state changes and read session from the same
         * thread.
         */
        @Override
        public void onCommand(Conversation conversation, final Call2 call, String from, final String command,
                              final MediaConfig config, final List<Map<?, ?>> arguments, final CallMessenger messenger) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handleCommand(call, command, config, arguments, messenger);
                }
            });
        }

        @Override
        public void onMessage(Conversation conversation, String from, String thread, String content) {
            // Text and data messages are only logged; text snippets meant for the user arrive as
            // the send_text_snippet command instead.
            Log.d(TAG, "Relayed text from " + from + ": " + content);
        }

        @Override
        public void onCallEvent(Conversation conversation, String from, String tag, Map<?, ?> data) {
            Log.d(TAG, "Relayed data " + tag + " from " + from);
        }

        @Override
        public void onRecordingChanged(final boolean recording) {
            // Recording flags also pass through the executor, so setRecording writes session on
            // the same thread as everything else.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    setRecording(recording);
                }
            });
        }
    }

    /**
     * All video encoding goes through WebRTC's software encoders; this factory offers no hardware
     * encoder.
     */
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

    /**
     * decoderFactory is the same object as softwareFactory, so decoders and advertised codecs both
     * come from the software decoder factory.
     */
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
            this.decoderFactory = this.softwareFactory;
        }
    }

    public class AgentWaitTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "WaitingForAgentTimeoutTask running");

            // Recorded first so that, if the callback offer is showing, declining it later still
            // ends the call in onCallbackDeclined.
            agentTimedOut = true;

            CallEventListener2 callback = getActiveCallback();

            // With the offer dialog open, the call is left to the user's answer: accepting ends it
            // through onCallbackInitiated, and declining ends it through agentTimedOut.
            if (!agentAssociator.isDialogShowing()) {
                Log.d(TAG, "WaitingForAgentTimeoutTask: callback dialog is not visible, handling timeout normally");

                if (callback != null) {
                    callback.onHideControls();
                }

                // Controls are hidden before cancelCall, which only posts the teardown to the
                // executor.
                cancelCall();
            } else {
                Log.d(TAG, "WaitingForAgentTimeoutTask: callback dialog is visible, so NOT ending call");
            }
        }
    }

    /**
     * Read by isRecovering. While true, startRingtone stays silent, cancelLive posts the reject
     * even without a connection, and canTransfer may allow a transfer.
     */
    private boolean recovering;

    /**
     * The agent's pending add-stream request. ScreenShareStarter accepts it before starting the
     * share and clears it; resetScreenShareRequest hides the share and clears it instead.
     */
    private CallMessenger participantSource;

    /**
     * When true, startCall leaves the stored dynamic data unchanged.
     */
    private boolean callTransferred;

    /**
     * Foreground tracker the service registers with in onCreate; it calls onForeground and
     * onBackground, and onDestroy clears its listeners.
     */
    private ForegroundTracker accountManager;

    /**
     * Volatile gate for queueIfBusy. While true, connection states, speaker changes and
     * hide_screen_share notices are queued instead of applied.
     */
    private volatile boolean pausedFlag;

    /**
     * Returned by getCallState2; canTransfer treats DISCONNECTED here as allowing a transfer while
     * recovering.
     */
    private CallState3 callState = CallState3.DISCONNECTED;

    /**
     * A layout listener that keeps every default method; onCreate registers it with the live
     * configuration.
     */
    private LiveConfig.LayoutListener callback = new LiveConfig.LayoutListener() {};

    /**
     * One annotation stroke, stored in a session list so it can be redrawn. index holds the
     * orientation code (1 portrait, 2 landscape, 0 unknown) and count holds the colour.
     */
    public final class DrawPath {
        public int index = 0;
        public List<AnnotationPoint> annotations = new ArrayList<>();
        public String[] annotationIds;
        public AnnotateStreamType direction;
        public AnnotateType scenarioType;
        public int count;
        public float scale;
        public String label;

        /**
         * Erase request: it carries only the orientation code and the ids of the strokes to
         * remove, which removeMatchingAnnotations matches against label.
         */
        public DrawPath(int drawIndex, String[] ids) {
            this.index = drawIndex;
            this.annotationIds = ids;
        }

        /**
         * Drawn stroke. The colour goes into count and the width ratio into scale; label holds the
         * agent's objectId, which a later erase matches.
         */
        public DrawPath(AnnotateStreamType streamType, AnnotateType scenarioType, int drawIndex,
                        List<AnnotationPoint> pointPositionList, int color, float widthParameter, String label) {
            this.direction = streamType;
            this.scenarioType = scenarioType;
            this.index = drawIndex;
            this.annotations = pointPositionList;
            this.count = color;
            this.scale = widthParameter;
            this.label = label;
        }
    }

    /**
     * Posted to the executor by startScreenShare; it builds the outgoing screen-share call on the
     * session's conversation.
     */
    class ScreenShareStarter implements Runnable {

        @Override
        public void run() {
            // Screen sharing needs an open signalling connection; without one nothing is created
            // and the share state is unchanged.
            if (session == null || session.sessionClient == null
                    || session.connectionState != SessionClient.ConnectionState.CONNECTED) {
                Log.e(TAG, ScreenShareStarter.class.getName() + " Connection not available. Please log in again.");
                return;
            }

            // A share started before any audio-video call creates the conversation itself, with
            // "screenshare" as the local participant's target.
            if (session.conversation == null) {
                Log.i(TAG, ScreenShareStarter.class.getName()
                        + " no conversation in sessionState when creating screen share stream, create one now");
                startOutgoingConversation("screenshare");
            }
            // The agent's add_stream request is accepted before the new call starts; clearing the
            // field keeps a later run from answering it twice.
            if (participantSource != null) {
                participantSource.accept();
                participantSource = null;
            }
            try {

                // If startOutgoingConversation or this call throws, the catch below logs it and
                // the share state is left unchanged.
                ActiveCall c = session.conversation.startCall(null, null, null);

                CallEventListener2 activeListener = getActiveListener();
                // The new call reuses the active fragment's listener only when the active listener
                // is a CommunicationFragmentImpl that has one.
                if (activeListener != null && activeListener instanceof CommunicationFragmentImpl
                        && ((CommunicationFragmentImpl) activeListener).getListener() != null) {
                    c.setListener(((CommunicationFragmentImpl) activeListener).getListener());
                }

                // Listener, then factory, then streams: the same order startAvStream and
                // createAVStreamForNewAssociate use for their calls.
                c.setStateListener(new ScreenShareStateListener(c));
                c.initFactory(peerConnectionFactory);
                // Outside a transfer, createScreenShareStream also starts screen capture and
                // records the capture resources in the session.
                c.addStreams(null, createScreenShareStream());
                session.screenShareCall = c;
                // During a transfer the share state is left as it is; ScreenShareStateListener
                // moves it to ENABLED once the call is ESTABLISHED.
                if (!isTransferring()) {
                    setScreenShareState(ScreenShareState.CONNECTING);
                }
                Log.d(TAG, "TRANSFER: screen share stream " + c.getCallId() + " started from "
                        + session.conversation.getLocalId());
            } catch (Exception ex) {
                Log.e(TAG, "TRANSFER: Error while creating screen share stream", ex);
            }
        }
    }

	// singleton instance of the service
	private static CommunicationService instance;

	// Queue of pending scenarios
	private Deque<String> scenarioQueue = new ArrayDeque<>();

	/**
	 * The state of the media session.
	 */
	final class SessionState2 {
		/**
		 * All per-call state. A new instance is created on demand (ensureSessionState,
		 * setCallState, createLocalMediaStream2), and the field is set to null when a call ends,
		 * so readers check session for null first.
		 */
		String callLabel = "";
		String participantName = "";
	    boolean callInProgress = false;
	    boolean mediaPaused = false;
		protected Conversation conversation;
		/**
		 * The audio-video call with the agent; hasActiveStream is true exactly while this is set.
		 */
		Call2 avCall;
		/**
		 * The agent's video track. It is disabled while the agent holds video, and toggled off and
		 * on after network_recover.
		 */
		VideoTrack remoteVideoTrack;
		VideoTrack screenTrack;
		ActiveCall activeCall;
		SessionClient sessionClient;
		boolean ready;
		/**
		 * Mirror of the SessionClient state. SessionStateListener writes it, and it is set to
		 * CLOSED wherever the client is disconnected here.
		 */
		SessionClient.ConnectionState connectionState;

		private String title;
		private String displayName = "Unknown";
		private CallMessenger outgoingMessenger;
		private CallMessenger incomingMessenger;
		private MediaConfig mediaConfig;
		private MediaConfig pendingMediaConfig;
		private CallState3 defaultMediaState;
		/**
		 * Chained assignment: defaultMediaState and mediaState both start as DISCONNECTED.
		 */
		protected CallState3 mediaState = defaultMediaState = CallState3.DISCONNECTED;
		/**
		 * Pause directive read from a remote window; it is updated only while no duplicate stream
		 * has been seen.
		 */
		private PauseState pauseInfo;
		/**
		 * The outgoing screen-share call; set by ScreenShareStarter and cleared on ENDED, FAILED
		 * or ERROR of that call.
		 */
		private Call2 screenShareCall;
		private boolean pendingRecording;
		private boolean recordingActive;
		/**
		 * Whole seconds of the call. The duration ticker increments it, ESTABLISHED resets it to
		 * 0, and reportLiveState formats it.
		 */
		private long ticks = 0L;
		/**
		 * Camera device name chosen by createLocalMediaStream2; canSwitchCamera starts from it.
		 */
		private String cameraId;
		private Integer errorCode;
		private boolean initialized = false;
		private String lastScenario;
		private CaptureResources captureResources;
		private SurfaceTextureHelper surfaceTextureHelper;
		/**
		 * Camera capturer, created once per session and reused by later createLocalMediaStream2
		 * calls.
		 */
		private VideoCapturer capturer;
		private VideoSource videoSource;
		/**
		 * startAvStream stores here the stream createLocalMediaStream2 returns, which holds the
		 * local audio and camera tracks; hasActiveVideoTrack checks its video tracks.
		 */
		private MediaStream remoteStream;
		private AudioTrack audioTrack;
		private AudioSource audioSource;
		/**
		 * State before the latest change. setCallState records it on every change and saveState
		 * before a hold; toggleHold restores it on resume.
		 */
		private CallState3 previousMediaState;
		private String sessionId;
		private CharSequence statusText;
		private CharSequence subStatusText;

		private ScreenShareState screenShareState = ScreenShareState.DISABLED;

		private boolean connecting;
		private boolean handRaised;

		private boolean audioMuted;

		private boolean micEnabled = true;

		private boolean remoteVideoEnabled;
		private boolean localVideoEnabled;
		private boolean videoMuted;
		private boolean screenShareMuted;

		private boolean wasConnected;
		/**
		 * Both are written by saveState before a hold; isActiveCall reads wasConnected.
		 */
		private boolean wasOnCall;

		private boolean upgradeRequested;
		private boolean downgradeRequested;
		private boolean paused;

		/**
		 * Set once a participant adds a second window of a type it already has; from then on,
		 * pauseInfo is no longer taken from windows.
		 */
		private boolean hasDuplicateStream;

		/**
		 * Layout modes start from the device's detected values; the public setters overwrite them
		 * per call.
		 */
		private BaseVideoView.ScreenMode localScreenMode
				=	BaseVideoView.detectScreenMode();
		private BaseVideoView.ScreenMode remoteScreenMode
				= BaseVideoView.detectScreenMode();
		private BaseVideoView.ScreenMode screenMode
				= BaseVideoView.ScreenMode.FULL_SCREEN;

		private BaseVideoView.WindowSize localWindowMode
				= BaseVideoView.detectWindowSize();
		private BaseVideoView.WindowSize remoteWindowMode
				= BaseVideoView.detectWindowSize();
		private BaseVideoView.WindowSize previewWindowMode
				= BaseVideoView.detectWindowSize();
		private BaseVideoView.WindowSize shareWindowMode
				= BaseVideoView.detectWindowSize();
		/**
		 * Maps keyed by the Configuration orientation keep separate values for portrait and
		 * landscape.
		 */
		private Map<Integer, Point> localPositions = new HashMap<>();
		private Map<Integer,Point> remotePositions
				= new HashMap<Integer,Point>();
		private Map<Integer,Point> sharePositions
				= new HashMap<Integer,Point>();
		/**
		 * Focus point per orientation; setFocusPoint keeps at most one entry.
		 */
		private SparseArray<PointF> focusPoints = new SparseArray<>();
		/**
		 * Screen-share strokes (drawPaths), the user's video strokes (pendingPaths) and the
		 * associate's video strokes (clearedPaths). drawAnnotation and sendAnnotation fill them,
		 * and associateAnnotation removes strokes by id.
		 */
		private List<DrawPath> drawPaths = new ArrayList<DrawPath>();
		private List<DrawPath> pendingPaths = new ArrayList<DrawPath>();
		private List<DrawPath> clearedPaths = new ArrayList<DrawPath>();
		/**
		 * Per-manager flags, returned by getStreamEnabledMap.
		 */
		private Map<WindowManager2,Boolean> managerFlags
				= new HashMap<WindowManager2,Boolean>();

		// Further session state, as the service's methods read and write it.
		/** The short code was announced to the user. */
		boolean announced;
		private boolean appPaused, associateAvEstablished, associateStreamEstablished, callActive, callMatched;
		private boolean connectionLost, hasConversationKey, hiddenScreenShare, holdActive, keepSession;
		private boolean keepVideoSource, localOnHold, microphoneEnabled, pstnCall, remoteDisplay, remoteMuted;
		private boolean remoteSharing, remoteVideoAvailable, remoteVideoOn, renderRemote, screenShareChanged;
		private boolean speakerEnabled, speakerOn, updateInProgress, videoCall, videoPaused;
		private String callerName, conversationKey, heldTitle;
		private String localParticipantId, participantId, previousCallId, target, updateInfo, userId;
		private CharSequence displayText, subtitle;
		private Integer integerValue, participantCount;
		private int noticeValue;
		private long callStartTime;
		/**
		 * associateCall is the new associate's call during a transfer. derivedCall is a
		 * replacement AV call that, once established, ends avCall and then takes its place.
		 * previousCall is the pre-transfer call, restored when the current one ends.
		 */
		private Call2 associateCall, derivedCall, newAvCall, previousCall;
		private CallState3 callState3, remoteCallState, sharedCallState;
		private MediaConfig pendingConfig, savedMediaConfig;
		private CallMessenger pendingMessenger, streamMessenger;
		/**
		 * The local stream with the audio track and, once video is sent, the camera track;
		 * stopLocalVideoTrack disposes it and clears the field.
		 */
		private MediaStream localStream;
		private VideoTrack localVideoTrack;
		private MediaStreamTrack mediaTrack;
		private MediaSource captureSource, mediaSource;
		private Window2 localWindow;
		private BaseVideoView.WindowSize mainWindowMode, smallWindowMode, windowSize;
		/**
		 * Participants marked by network_disconnect and unmarked by network_recover.
		 */
		private Map<Object, Boolean> disconnectedParticipants = new HashMap<>();
		private Map<Integer, Point> previewSizes = new HashMap<>(), remoteVideoSizes = new HashMap<>();
		private Map<Integer, Point> landscapeSizes = new HashMap<>(), orientationPoints = new HashMap<>(), windowSizes = new HashMap<>();
		private Map<Integer, PointF> previewScales = new HashMap<>();
		private List<Object> pendingActions = new ArrayList<>(), pendingActionResults = new ArrayList<>();
		private List<Object> pendingIds = new ArrayList<>(), pendingMessages = new ArrayList<>(), screenShareEvents = new ArrayList<>();

		/**
		 * Called from the duration Timer thread, while other reads of ticks happen on the
		 * executor.
		 */
		private void incrementTicks() {
			ticks++;
		}

		/**
		 * Called when the AV call becomes ESTABLISHED, so the displayed duration restarts from 0.
		 */
		private void resetTicks() {
			ticks = 0;
		}

		/**
		 * Taken before a hold so that toggleHold can return to the state the call was in.
		 */
		private void saveState() {
			previousMediaState = mediaState;
			wasConnected = CommunicationService.this.hasActiveVideoTrack();
			wasOnCall = CommunicationService.this.isVideoEnabled();
		}

		private void setMediaState(CallState3 state) {
			mediaState = state;

			// The quality monitor hears of the call's end each time DISCONNECTED is set, repeats
			// included.
			if(state.equals(CallState3.DISCONNECTED)) {
				ConnectionQualityMonitor.getInstance().onCallEnded();
			}
		}

		private void startVideoCapture(int width, int height, int frameRate) {
			// Without a capturer the session never set up camera video, so there is nothing to
			// start.
			if (capturer != null) {
				capturer.startCapture(width,height,frameRate);
			}
		}

		private void stopVideoCapture() {
			// stopCapture is declared to throw InterruptedException; here it is logged and the
			// capturer is kept.
			if (capturer != null) {
				try {
					capturer.stopCapture();
				} catch (InterruptedException e) {
					Log.d(TAG,"Exception when stopping video capture: ", e);
				}
			}
		}
	}
	private VideoSinkProxy videoSinks = new VideoSinkProxy();

	/**
	 * Per-participant listener attached by ParticipantListener on stream_added. It handles that
	 * participant's window and recording events on the executor.
	 */
	final class StreamObserver implements StringEventListener {
		private final WindowManager2 participant;

		private StreamObserver(WindowManager2 participant) {
			this.participant = participant;
		}

		@Override
		public void onStringEvent(final EventType state, final String streamId) {

			executor.execute(new Runnable() {
				@Override
				public void run() {

					if (streamId == null) {
						Log.d(TAG, "No streamId for onStateChange ");
						return;
					}
					if ( session == null) {
						Log.d(TAG, "No sessionState for onStateChange ");
						return;
					}
					Log.d(TAG, "TRANSFER: Participant State changed : " + participant.getTitle() + " (stream is " + streamId + ")");

					// Remote participants' events drive media and screen-share handling; the local
					// participant's events drive only recording and stream activation.
					if (!ChatUtils.isSameIdentity(session.conversation, participant)) {
						Window2 stream = participant.getWindow(streamId);
						if (state == EventType.stream_added) {
							// Mark a second stream of the same type from this participant as a duplicate
							for (Window2 existingStream : participant.getWindows()) {
								if (stream.getType().equals(existingStream.getType()) && !existingStream.getId().equals(stream.getId())) {
									session.hasDuplicateStream = true;
									break;
								}
							}
						}

						if (!session.hasDuplicateStream && stream != null) {
							session.pauseInfo = stream.getPauseInfo();
						}

						// For stream_changed, handleStreamAdded and refreshParticipantView run
						// only for the window of the current AV call; the pause check below runs
						// for any window.
						if (state == EventType.stream_changed) {
							Log.d(TAG, "handling stream_changed...");

							if (session == null) {
								Log.d(TAG, "No AudioVideoStream in sessionState ");
								return;
							}
							Call2 mediaStream = session.avCall;
							if (mediaStream == null) {
								Log.d(TAG, "No AudioVideoStream in sessionState ");
								return;
							}
							if (streamId.equals(mediaStream.getCallId())) {
								try {
									Log.d(TAG, "About to call handleStreamAdded");
									handleStreamAdded(participant);
									Log.d(TAG, "About to call handleStreamRemoved");
									refreshParticipantView();
								} catch (Exception e) {
									Log.d(TAG, "Exception when handlingStream Added/Removed: ", e);
								}
							}
							Log.d(TAG, "About to getStreamProfile");
							PauseState pauseInfo = stream.getPauseInfo();
							String streamType = null;
							for (Window2 w : participant.getWindows()) {
								if (w.getId().equals(streamId)) {
									streamType = w.getType();
									break;
								}
							}
							if (streamType == null) {
								Log.d(TAG, "Could not find stream type for streamId: " + streamId);
							} else {
								Log.d(TAG, "About to check upgrade_downgrade: stream_type=" + streamType);
							}
							// Only a held upgrade_downgrade directive switches the agent's video
							// off, and only for an audiovideo window; a screenshare window leaves
							// the track alone.
							if (MediaDirective.MediaDirectionType.upgrade_downgrade == pauseInfo.getPauseResume().getMode()) {
								Log.d(TAG, "upgrade_downgrade. About to check if video is paused");
								if (pauseInfo.getPauseResume().isHeld()) {
									Log.d(TAG, "video is paused. About to check if remote video track is null");
									if (session.remoteVideoTrack != null && streamType != null && "audiovideo".equals(streamType)) {
										Log.d(TAG, "About to set remoteVideoTrack to false");
										session.remoteVideoTrack.setEnabled(false);
									}
								}
							}
							Log.d(TAG, "Done handling stream_changed");
						} else if (state == EventType.stream_added) {
							Log.d(TAG, "handling stream_added...");
							// A remote screenshare that sends video gets one receive-only call
							// (audio inactive, video recvonly). The null check on getParticipant
							// keeps a second event from opening another.
							boolean enabled = stream.getMediaConfig().isSendingVideo();
                            if ("screenshare".equals(stream.getType()) && enabled) {
								if (getSettings().getParticipant() == null) {
									getSettings().setSource(stream);
									MediaConfig directive = new MediaConfig(MediaConfig.Direction.inactive, MediaConfig.Direction.recvonly);
									ActiveCall activeCall = session.conversation.startCall(null, directive, null);
									getSettings().setParticipant(activeCall);
									activeCall.setPeerHandlers(CommunicationService.this, StreamImpl.RemoteTrackType.REMOTE_SCREEN_SHARE);

									CallEventListener2 dialog = getActiveCallback();
									if(dialog != null
											&& dialog instanceof CommunicationFragmentImpl) {
										CommunicationFragmentImpl lxDialog = (CommunicationFragmentImpl) dialog;
										if(lxDialog.getListener() != null) {
											activeCall.setListener(lxDialog.getListener());
										}
									}
									activeCall.setStateListener(new RemoteStreamObserver(CommunicationService.this, activeCall));
									activeCall.initFactory(peerConnectionFactory);
									// The receive-only call still gets a local stream; it is empty
									// because nothing is sent.
									activeCall.addStreams(null, peerConnectionFactory.createLocalMediaStream("ARDAMS"));
								}
                            }
                            else {
                                handleStreamAdded(participant);
                            }
                            Log.d(TAG, "Done handling stream_added");
						} else if (state == EventType.profile_updated) {
							PauseState pauseInfo = stream.getPauseInfo();
							if (MediaDirective.MediaDirectionType.upgrade_downgrade == pauseInfo.getPauseResume().getMode()) {
								if (pauseInfo.getPauseResume().isHeld()) {
									if (session.remoteVideoTrack != null) {
										session.remoteVideoTrack.setEnabled(false);
									}
									MediaConfig mediaConfig = getParticipantInfo().getMediaConfig();
									if (mediaConfig.isSendingVideo()) {
										CallEventListener2 ccEventsListener = getActiveCallback();
										if (ccEventsListener != null) {
											ccEventsListener.onRemoteScreenTrack(session.screenTrack);
										}
										setCallState(getCallState());
									} else if (mediaConfig.getVideoDirection() == MediaConfig.Direction.inactive) {
										setCallState(CallState3.CONNECTED_AUDIO);
									}
								} else {
									// Remote video resumed
									if (session.remoteVideoTrack != null) {
										session.remoteVideoTrack.setEnabled(true);
										if (getCallState() == CallState3.CONNECTED_AUDIO || getCallState() == CallState3.PREVIEW_VIDEO) {
											setCallState(CallState3.SHARE_VIDEO);
										}
										CallEventListener2 ccEventsListener = getActiveCallback();
										if (ccEventsListener != null) {
											ccEventsListener.onLocalVideoTrack(session.remoteVideoTrack);
										}
									}
								}
							}
						} else if (state == EventType.stream_removed) {
							// When the removed window is the agent's screen-share source, its
							// receive-only call is given null parameters, the step the transfer
							// code logs as ending a stream.
							if (getSettings().getSource() != null && streamId.equals(getSettings().getSource().getId())) {
								if (getSettings().getParticipant() != null) {
									getSettings().getParticipant().setParameters(null);
								}
							}
						} else if (state == EventType.stream_active
								&& (getSettings().getSource() == null
										|| !streamId.equals(getSettings().getSource().getId())
										|| getSettings().getParticipant() == null)) {
							if (session != null && session.screenShareCall != null && streamId.equals(session.screenShareCall.getCallId())) {
							    if (session != null && session.sessionClient != null) {
                                    session.sessionClient.recordTime("ssRemoteParticipantStateToSTREAM_ACTIVE");
                                }
                            } else {
                                if (session != null && session.sessionClient != null) {
                                    session.sessionClient.recordTime("avRemoteParticipantStateToSTREAM_ACTIVE");
                                }
                            }
						}
					} else {
						// Events of the local participant
						if (state == EventType.recording_started) {
							// For the local participant, recording start and end set the session's
							// recording flag.
							Log.d(TAG, "recording started ...");
							setRecording(true);
						} else if (state == EventType.recording_ended) {
							Log.d(TAG, "recording ended ...");
							setRecording(false);
						} else if (state == EventType.stream_active) {
							// When the receive-only screen-share call becomes active, the agent's
							// screen-share window is attached to it as the primary window.
							if (streamId.equals(getSettings().getParticipantId())) {
								Window2 stream = getSettings().getSource();
								if (stream != null) {
									stream.attach(Window2.WindowMode.primary, getSettings().getParticipant());
								}
							} else if (session != null && session.screenShareCall != null && streamId.equals(session.screenShareCall.getCallId())) {
                                if (session != null && session.sessionClient != null) {
                                    session.sessionClient.recordTime("ssLocalParticipantStateToSTREAM_ACTIVE");
                                }
                            } else {
                                if (session != null && session.sessionClient != null) {
                                    session.sessionClient.recordTime("avLocalParticipantStateToSTREAM_ACTIVE");
                                }
                            }
						}
					}
					// Written after every event so that transfers can be followed in the log.
					logTransferState();
				}
			});
		}
	}
	private volatile boolean active;

	private Timer preTestTimer;

    /**
     * Receives the SessionClient's connection states. lastState keeps the previous one and is
     * touched only inside executor tasks.
     */
    final class SessionStateListener implements ResponseListener {
        private SessionClient.ConnectionState lastState;

        @Override
        public void onResponse(final SessionClient.ConnectionState state) {
            // While paused the state is queued; drainPendingEvents later calls onResponse again
            // with it.
            if (queueIfBusy(state)) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "==> Session state changed to " + state);
                    // With no client the mirror is left alone, e.g. after endConversation has
                    // closed the connection.
                    if (session != null && session.sessionClient != null) {
                        session.connectionState = state;
                    }

                    switch (state) {
                        case CONNECTED:
                            if (pendingTimer != null) {
                                pendingTimer.cancel();
                                pendingTimer = null;
                                Log.i(TAG, "Cancel reconnecting Timer since LIVE_CONNECTED");
                            }
                            // A first CONNECTED starts the stream once an agent is known. A
                            // CONNECTED after RECONNECTING only notifies the other side, since the
                            // call already exists.
                            if (lastState != SessionClient.ConnectionState.RECONNECTING) {
                                startStreamWhenReady();
                            } else {
                                // 再接続したことを、他の端末に通知する
                                if (session != null && session.conversation != null) {
									ParamsBuilder builder = ParamsBuilder.create();
									builder.put("target", session.conversation.getPrimaryManager().getTitle());
									List params = builder.toList();
									session.conversation.sendMessage(null, null, "network_recover", params);

                                }
                            }

                            break;
                        case RECONNECTING:
                            // Any earlier reconnect timer is cancelled first, so only one 15 s
                            // timeout is pending.
                            if (pendingTimer != null) {
                                pendingTimer.cancel();
                            }

                            // end the call if reconnecting takes longer than 15 seconds
                            pendingTimer = new Timer();
                            ReconnectTimeoutTask reconnectTask = new ReconnectTimeoutTask();
                            pendingTimer.schedule(reconnectTask, 15 * 1000);
                            Log.i(TAG, "Start reconnecting Timer");
                            break;
                        case FAILED:
                            // A failed connection also abandons a transfer in progress.
                            handleTransferFailure();
                            reportLiveState(strings.getString(StringResourceIds.application_universal_message_failed_to_connect), StatusProvider.LiveState.LIVE_ERROR);
                            break;
                        default:
                            break;
                    }
                    final CallEventListener2 callListener = getActiveCallback();
                    if (callListener != null) {
                        // The active screen gets both the new and the previous state.
                        callListener.onConnectionChanged(state, lastState);
                    }

					// This posts another executor task, so the rehydration state changes after
					// this task finishes; on CONNECTED that task also re-applies the session's
					// media state.
					setRehydrationState(state);

                    // Updated last, so the code above, including the callback, still sees the
                    // previous state.
                    lastState = state;
                }
            });
        }
    }

    /**
     * Conversation-level participant events. It installs a StreamObserver on matching participants
     * and, during a transfer, joins the new associate's stream.
     */
    final class ParticipantListener implements StreamEventListener {
        private ParticipantListener() {
        }

        @Override
        public void onStreamEvent(final EventType type,
                                  final WindowManager2 participant) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "TRANSFER: Participant changed : " + type + " for " + participant.getTitle());
                    if (session == null || session.conversation == null) {
                        logTransferState();
                        return;
                    }

                    if (type == EventType.stream_added) {
                        // Matches either the agent id stored at association or the local identity.
                        boolean sameIdentity = participant.getTitle().equals(session.participantId)
                                || ChatUtils.isSameIdentity(session.conversation, participant);
                        Log.d(TAG, "TRANSFER: Stream added - current participant is " + session.participantId);
                        // The presence check keeps a participant from getting a second
                        // StreamObserver.
                        if (sameIdentity && participant.getPresence() == null) {
                            participant.setPresence(new StreamObserver(participant));
                        }

                        // During a transfer, the first stream seen while no previous call is
                        // remembered is taken as the new associate's.
                        if (isTransferring() && session.previousCall == null) {
                            Log.d(TAG, "TRANSFER: This looks like the stream to our new associate");
                            List<Window2> participants = participant.getWindows();
                            if (participants != null && !participants.isEmpty()) {
                                // the new associate is taken to be the first entry
                                Window2 newAssociate = participants.get(0);
                                String streamId = newAssociate.getId();
                                createAVStreamForNewAssociate(streamId);
                            }
                        }
                    } else if (type == EventType.stream_removed) {
                        // A remote participant leaving may leave the user alone, which
                        // refreshParticipantView turns into ending the call.
                        Log.d(TAG, "TRANSFER: Stream removed - could this be the old associate going away?");
                        if (!ChatUtils.isSameIdentity(session.conversation, participant)) {
                            Log.d(TAG, "TRANSFER: Stream removed is remote");
                            refreshParticipantView();
                        }
                    }

                    logTransferState();
                }
            });
        }

    }

    /**
     * Follows the outgoing screen-share call's states on the executor.
     */
    final class ScreenShareStateListener implements MapListener {
        private final ActiveCall stream;

        public ScreenShareStateListener(ActiveCall stream) {
            this.stream = stream;
        }

        /** The agent shows the user's screen share again. */
        void onScreenShareShown() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    setScreenShareState(ScreenShareState.ENABLED);
                }
            });
        }

        @Override
        public void onMapEvent(final Call2.CallState2 state, Map<String, ?> m) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "screen share Stream State changed : " + String.valueOf(state));
                    if (session != null && session.sessionClient != null) {
                        // Timing marks are named "ssStreamStateTo" plus the state, e.g.
                        // ssStreamStateToESTABLISHED.
                        session.sessionClient.recordTime("ssStreamStateTo" + state);
                    }

                    final CallEventListener2 callListener = getActiveCallback();

                    switch (state) {
                        case ESTABLISHED:
                            // Only a screen-share-mode call changes the call state; in audio-video
                            // mode the share runs beside the AV call.
                            if (LiveFragment.uiOptions.currentMode == CallMode.SCREEN_SHARE) {
                                setCallState(CallState3.CONNECTED_SCREEN_SHARE);
                            }

                            // A paused share stays PAUSED when its call becomes established.
                            if (!isVideoSharePaused()) {
                                setScreenShareState(ScreenShareState.ENABLED);
                            }
                            break;
                        case ENDED:
                            if (session == null) {
                                Log.e(TAG, getClass().getName() + " " + "Connection not available. Please log in again.");
                                return;
                            }
                            Log.d(TAG, "TRANSFER: we have detected the end of our screen share stream with ID="
                                    + (session.screenShareCall != null ? session.screenShareCall.getCallId() : "null (!?)"));
                            // The capture is released for good, since the call it fed has ended.
                            stopLocalVideo(true);

                            // our screen-share ability is now disabled
                            session.screenShareCall = null;
                            setScreenShareState(ScreenShareState.DISABLED);

                            // With no AV call, the end of the share ends everything: state, status
                            // report, connection and session, after which the service stops if no
                            // screen remains. With an AV call, the call continues unless the user
                            // is alone.
                            if (!hasActiveStream()) {
                                setCallState(CallState3.DISCONNECTED);
                                reportLiveState(
                                        strings.getString(StringResourceIds.application_universal_message_service_ended),
                                        StatusProvider.LiveState.LIVE_CANCELED);
                                if (callListener != null) {
                                    callListener.onHoldReset();
                                }
                                if (session != null && session.sessionClient != null) {
                                    session.sessionClient.disconnect();
                                    session.connectionState = SessionClient.ConnectionState.CLOSED;
                                    session.sessionClient = null;
                                }
                                session = null;
                                stopServiceIfIdle();

                            } else {
                                endCallIfAlone();
                            }
                            break;
                        case FAILED:
                            if (session == null) {
                                Log.e(TAG, getClass().getName() + " " + "Connection not available. Please log in again.");
                                return;
                            }
                            // A failed or broken share drops its capture, its call and the
                            // screen-share annotations, but leaves the session and the AV call
                            // running.
                            stopLocalVideo(true);
                            session.screenShareCall = null;
                            setScreenShareState(ScreenShareState.DISABLED);
                            clearScreenShareState();
                            return;
                        case ERROR:
                            if (session == null) {
                                Log.e(TAG, getClass().getName() + " " + "Connection not available. Please log in again.");
                                return;
                            }
                            stopLocalVideo(true);
                            session.screenShareCall = null;
                            setScreenShareState(ScreenShareState.DISABLED);
                            clearScreenShareState();
                            return;
                        default:
                            break;

                    }
                }
            });
        }

    }

    /**
     * Follows one audio-video call. The same class serves the normal call and the new associate's
     * call during a transfer; the session fields tell them apart.
     */
    final class AvStateListener implements MapListener {

        private final Call2 stream;

        private AvStateListener(Call2 stream) {
            this.stream = stream;
        }

        @Override
        public void onMapEvent(final Call2.CallState2 state, Map<String, ?> gatheredInfo) {
            // Logged on the caller's thread; the handling below waits for the executor.
            Log.d(TAG, "TRANSFER: Stream State changed : " + stream.getType() + " - " + stream.getCallId() + " => " + state);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (session != null && session.sessionClient != null) {
                        session.sessionClient.recordTime("avStreamStateTo" + state);
                    }

                    final CallEventListener2 callListener = getActiveCallback();

                    switch (state) {
                        case ESTABLISHED:
                            Log.d(TAG, "TRANSFER: at established case, session state is " + (session == null ? "null" : "not null"));
                            if (session == null) {
                                Log.d(TAG, "TRANSFER: no session state - skipping");
                                break;
                            }
                            // A replacement call became established: the old call is ended, and
                            // the media config saved for the replacement is restored on its
                            // window.
                            if (session.derivedCall != null) {
                                // this is our new AV stream, so end the old one
                                Log.d(TAG, "TRANSFER: our derived stream is now established so ending current AV..");
                                session.avCall.setParameters(null);

                                // also restore our saved media config
                                Window2 participant = session.derivedCall.getWindow();
                                if (participant != null && session.savedMediaConfig != null) {
                                    participant.setMediaConfig(session.savedMediaConfig);
                                    session.savedMediaConfig = null;
                                }
                                break;
                            }

                            // The new associate's call becoming established changes nothing here;
                            // the switch happens on the transfer commands.
                            if (isTransferring() && isNewAssociateStream(stream)) {
                                Log.d(TAG, "TRANSFER: Our new associate's AV stream is now established");
                                break;
                            }

                            // established normal logic
                            Log.d(TAG, "TRANSFER: normal logic");
                            session.resetTicks();
                            // computeMediaDirection gives inactive, a direction, or null; anything
                            // but inactive counts as video. Example: current AUDIO_VIDEO,
                            // requested AUDIO_ONLY, video allowed gives sendonly, so SHARE_VIDEO.
                            MediaConfig.Direction currentVideo = computeMediaDirection();

                            if (currentVideo == MediaConfig.Direction.inactive) {
                                setCallState(CallState3.CONNECTED_AUDIO);

                            } else {
                                setCallState(CallState3.SHARE_VIDEO);
                            }
                            // The host hears that the call is connected (once; reportLiveState drops repeats).
                            reportLiveState(null, StatusProvider.LiveState.LIVE_CONNECTED);
                            Window2 participant = getParticipantInfo();
                            if (participant != null) {
                                MediaConfig mediaConfig = participant.getMediaConfig();
                                // A null direction keeps the window's existing video direction;
                                // the audio direction and the bitrate are copied unchanged.
                                if (currentVideo == null) {
                                    currentVideo = mediaConfig.getVideoDirection();
                                }
                                participant.setMediaConfig(new MediaConfig(
                                        mediaConfig.getAudioDirection(),
                                        currentVideo,
                                        mediaConfig.getMaxVideoBitrate()));
                            }
                            break;
                        case ENDED:
                            Log.d(TAG, "TRANSFER: %%% at end case, session state is " + (session == null ? "null" : "not null"));

                            // The old call of a replacement has ended: the replacement becomes
                            // avCall and nothing else changes.
                            if (session != null && session.derivedCall != null) {
                                // ..this is our old AV stream receiving the end of stream information, so
                                // we should now switch our rendering to the derived stream
                                session.avCall = session.derivedCall;
                                session.derivedCall = null;
                                Log.d(TAG, "TRANSFER: breaking the ENDED case because we cleared the derived stream");
                                break;

                            } else if (session != null && session.previousCall != null && stream == session.avCall) {
                                Log.d(TAG, "TRANSFER: Our old associate (pre-transfer) stream has ended - switching current AV stream reference");
                                session.avCall = session.previousCall;
                                session.previousCall = null;

                                Log.d(TAG, "TRANSFER: reasserting original video directions");

                                currentVideo = computeMediaDirection();

                                Window2 participant2 = getParticipantInfo();
                                if (participant2 != null) {
                                    MediaConfig mediaConfig = participant2.getMediaConfig();
                                    if (currentVideo == null) {
                                        currentVideo = mediaConfig.getVideoDirection();
                                    }
                                    participant2.setMediaConfig(new MediaConfig(
                                            mediaConfig.getAudioDirection(),
                                            currentVideo,
                                            mediaConfig.getMaxVideoBitrate()));
                                }

                                // stop the remote video
                                if (session != null && session.remoteVideoTrack != null) {
                                    session.remoteVideoTrack.setEnabled(false);
                                }
                                Log.d(TAG, "TRANSFER: we have reasserted original video directions");
                                break;
                            }

                            // If the agent's video track is still active, the call state is left
                            // as it is; the status report, conversation and service still end
                            // below.
                            if (!hasActiveVideoTrack()) {
                                setCallState(CallState3.DISCONNECTED);
                            }

                            reportLiveState(
                                    strings.getString(StringResourceIds.application_universal_message_service_ended),
                                    StatusProvider.LiveState.LIVE_ENDED);

                            if (callListener != null) {
                                callListener.onHoldReset();
                            }
                            CommunicationService.this.endConversation();
                            stopServiceIfIdle();

                            // When verification is tied to screen sharing and has reached
                            // VERIFIED_STATUS, the verifier is asked for the result once the call
                            // ends.
                            if (LiveFragment.uiOptions.screenShareHeld) {
                                if (mediaSession != null
                                        && verificationState == KycVerifier.VerificationState.VERIFIED_STATUS) {
                                    mediaSession.startVerifyResultTask(getMeetingCode());
                                }
                            }

                            break;
                        // ERROR falls through to FAILED; both only reset the transfer state.
                        case ERROR:

                        case FAILED:
                            handleTransferFailure();
                            break;

                        default:
                            break;

                    }

                    logTransferState();
                }
            });
        }
    }

    private class ReconnectTimeoutTask extends TimerTask {

        @Override
        public void run() {
            Log.i(TAG, "End the call since reconnecting timeout");
            // Cleared before cancelCall so that a later RECONNECTING schedules a fresh timer.
            pendingTimer = null;
            cancelCall();
        }
    }

    /**
     * A point in view pixels. sendAnnotation divides x and y by the view size in place, after
     * which they are fractions, such as 0.5.
     */
    public static final class AnnotationPoint {
		public float x;
		public float y;

		public AnnotationPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	private Window2[] getSelectedWindows()
	{
		// Collects the windows of every window manager in the conversation. It returns null
		// without a conversation; callers treat null and an empty array alike.
		if (this.session != null && this.session.conversation != null && this.session.conversation.getWindowManagers() != null)
		{
			final List<Window2> windows = new ArrayList<Window2>();
			for (final WindowManager2 windowGroup : this.session.conversation.getWindowManagers())
			{
				windows.addAll(windowGroup.getWindows());
			}
			return windows.toArray(new Window2[0]);
		}
		Log.d(TAG, "No participant is selected");
		return null;
	}

	private boolean isNotificationVolumeZero(AudioManager audioManager)
	{return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)==0;}

	/**
	 * Restarts capture when the app returns to the foreground.
	 */
	private void startVideoCapturers() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (session == null)
					return;
				Log.d(TAG, "start localVideoCapturer: " + captureWidth + "*" + captureHeight);

				// The camera restarts unless remote video is on or the call is held with paused
				// video, so a held call keeps the camera off after returning.
				if (!isRemoteVideoOn() && !(CommunicationService.this.isVideoPaused() && CommunicationService.this
						.getCallState() == CallState3.HELD)) {
					session.startVideoCapture(captureWidth, captureHeight, captureFps);
				}
				// The screen capturer restarts at the screen-share size, which is separate from
				// the camera size.
				if (session.captureResources != null && session.captureResources.capturer != null) {
					CaptureResources captureResources = session.captureResources;
					Log.d(TAG, "start screenShareCapturer: " + screenShareWidth + "*" + screenShareHeight);
					captureResources.capturer.startCapture(screenShareWidth, screenShareHeight, captureFps);
				}
			}
		});
	}

	private void setInCall(boolean val) {
		this.inCall = val;
	}

	private void startDurationTimer()
	{
		// The first tick comes at once, then one every second, on the Timer's own thread. Each
		// tick adds a second and pushes the new duration to the active screen.
		this.durationTimer = new Timer();
		this.durationTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				final CallEventListener2 activeCallback = getActiveCallback();
				if (session!=null)
				{
					session.incrementTicks();
				}
				if (activeCallback != null)
				{
					activeCallback.onDurationChanged(getCallDuration());
				}
			}
		}, 0, 1000);
	}

	private void setSpeaker(boolean b)
	{
		// While paused the Boolean is queued; drainPendingEvents replays Booleans through
		// applyMuteState, not through this method.
		if (queueIfBusy(b))
			return;

		if (session != null)
		{
			session.speakerOn = b;
			CallEventListener2 callback = getActiveCallback();
			if (callback != null)
			{
				callback.onSpeakerChanged(session.speakerOn);
			}
		}
	}

	private boolean isRingerSilent(AudioManager audioManager)
	{
		// Silent mode, vibrate mode, or a zero notification volume all count as silent.
		final int ringerMode  = audioManager.getRingerMode();

		return ringerMode == AudioManager.RINGER_MODE_SILENT
				|| ringerMode == AudioManager.RINGER_MODE_VIBRATE
				|| isNotificationVolumeZero(audioManager);
	}

	private boolean isVibrateMode(AudioManager audioManager)
	{return isRingerSilent(audioManager)&&audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE;}

	/**
	 * Stops capture when the app goes to the background; the camera keeps running while remote
	 * video is on.
	 */
	private void stopVideoCapturers() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (session == null)
					return;
				if (!isRemoteVideoOn()) {
					session.stopVideoCapture();
				}
				if (session.captureResources != null && session.captureResources.capturer != null) {
					CaptureResources captureResources = session.captureResources;
					try {
						captureResources.capturer.stopCapture();
					} catch (InterruptedException e) {
						Log.d(TAG, "Failed to stop local screen share capturer", e);
					}
				}
			}
		});
	}

	private String getSanitizedLocation()
	{
		String location = LiveFragment.getDeviceInfo("appLocation");
		if (location == null) {
			location = "LiveExperience";
		}
		// Replaces each character other than a letter, digit, underscore or hyphen by a hyphen,
		// e.g. "Main Lobby/2" becomes "Main-Lobby-2"; with no appLocation the default name is
		// used.
		return location.replaceAll("[^\\w-]", "-");
	}

	// Version name taken from the build branch after the "heads/release/" prefix
	private static String getVersion()
	{
		// 14 is the length of "heads/release/", so only the part after that prefix is returned.
		return "heads/release/20.10.1".substring(14);
	}

	private void clearEmptyName()
	{
		// Replaces a null label on the shared fragment instance by the empty string.
		if (CommunicationFragmentImpl.instance.label == null || CommunicationFragmentImpl.instance.label.isEmpty())
		{
			CommunicationFragmentImpl.instance.label = "";
		}
	}

	private void updateTimerForState(CallState3 callState)
	{
		// Connected states start the ticker when none runs, and DISCONNECTED stops it. Every other
		// state, such as HELD, leaves a running ticker going, so time on hold is counted.
		boolean isDisconnected = callState.equals(CallState3.DISCONNECTED);
		boolean isConnectedOrSharingOrConnectingForAudio =
				(callState.equals(CallState3.CONNECTED_SCREEN_SHARE)) ||
						(callState.equals(CallState3.CONNECTED_AUDIO)) ||
						(callState.equals(CallState3.SHARE_VIDEO));

		if (isConnectedOrSharingOrConnectingForAudio && null == durationTimer)
		{
			startDurationTimer();
		}
		else if (isDisconnected && null != durationTimer)
		{
			cancelPendingTimer();
		}
	}

	// Applies a pending layout now, or polls for it while an update is in progress
	private void scheduleLayoutUpdate() {
		// A waiting layout update is applied at once, and its flag is cleared so it is not applied
		// twice.
		if (CommunicationFragmentImpl.pendingUpdate) {
			CommunicationFragmentImpl.pendingUpdate = false;
			getActiveLayout().applyLayout(LiveFragment.liveConfig, true);
		} else if (CommunicationFragmentImpl.updateActive) {
			// While updates are active, a 100 ms poll applies each flagged update; the poll
			// cancels itself once updateActive is false.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (CommunicationFragmentImpl.pendingUpdate) {
						CommunicationFragmentImpl.pendingUpdate = false;
						CommunicationService.this.getActiveLayout().applyLayout(LiveFragment.liveConfig, true);
					}
					if (!CommunicationFragmentImpl.updateActive)
						timer.cancel();
				}
			}, 0, 100);
		}
	}

	private void handleError()
	{
		// Reports the failure, disconnects and releases local video; the session survives only
		// while a screen share is active.
		Log.d(TAG, "handleErrorEvent");
		reportLiveState(strings.getString(StringResourceIds.application_universal_message_failed_to_connect), StatusProvider.LiveState.LIVE_ERROR);
		setCallState(CallState3.DISCONNECTED);
		stopLocalVideoTrack();
		if (!isVideoShareEnabled()) {
			session = null;
		}
		// A verification that reached VERIFIED_STATUS is closed as incomplete when the options ask
		// for it.
		if (LiveFragment.uiOptions.showIncompleteVerification && verificationState == KycVerifier.VerificationState.VERIFIED_STATUS) {
			onVerifyResult(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
		}
	}

	private void stopAlerts()
	{
		// The player is torn down only while it is playing.
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying())
		{
			this.mediaPlayer.stop();
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		if (this.vibrator != null)
		{
			// The vibrator is cancelled and dropped; startRingtone fetches a new one for the next
			// alert.
			this.vibrator.cancel();
			this.vibrator = null;
		}
	}

	private void disconnectIfIdle()
	{
		// Ends the session only when there is no AV call.
		if (!hasActiveStream())
		{
			setCallState(CallState3.DISCONNECTED);
			session = null;
		}
	}

	private void onDisconnectedState(CallState3 prevCallState)
	{
		// Leaving DISCONNECTED while sharing is allowed clears the stored meeting code.
		if (isSharingAllowed() && prevCallState == CallState3.DISCONNECTED && getCallState()!= CallState3.DISCONNECTED)
			clearMeetingCode();
	}

	// Checks whether the next camera after the current one can be opened
	private boolean canSwitchCamera() {
		String[] names = ((CameraEnumerator) new Camera2Enumerator(appContext)).getDeviceNames();
		if (session == null || session.cameraId == null || session.cameraId.isEmpty()) {
			return false;
		}
		// Example: names ["0","1"] with cameraId "1" gives index 1 and next index (1+1)%2 = 0,
		// camera "0"; with a single camera the same camera is checked.
		int prevCameraId = Arrays.asList(names).indexOf(session.cameraId);
		String nextCameraId = names.length > 1 ? names[(prevCameraId + 1) % names.length] : names[prevCameraId];
		// The next camera counts as switchable when its characteristics can be read; any exception
		// means it cannot.
		try {
			cameraManager.getCameraCharacteristics(nextCameraId);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean matchesActiveCall(Call2 call) {
		// Compares by identity with the session's active call; a match is also recorded in
		// callMatched.
		if (call == session.activeCall) {
			session.callMatched = true;
			return true;
		}
		return false;
	}

	public static CommunicationService getInstance()
	{
		// Set in onCreate; null before the service is created.
		return instance;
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
        // Null when no screen is registered; most branches check it before use.
        CallEventListener2 callback = getActiveCallback();
        switch (command) {
            case "hidden_screen_share": {
                Log.d(TAG, "TRANSFER: We have received a hidden_screen_share message: FSS in effect");
                CallCapabilities options = LiveFragment.uiOptions;
                // A hidden share is recorded only when one of the screen-share options is on; the
                // screen is then told to hide the share.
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
                // Compares the window's current config with the requested one. From not sending to
                // sending, with video allowed, the screen offers adding video; from sending to not
                // sending, it announces the removal. A missing window returns early, skipping
                // onCommandHandled.
                if (callback != null) {
                    Window2 streamInfo = call.getWindow();
                    if (streamInfo == null) {
                        return;
                    }
                    if (LiveFragment.uiOptions.isVideoAllowed() && !streamInfo.getMediaConfig().isSendingVideo()
                            && config.isSendingVideo()) {
                        callback.onVideoAdded(config, messenger);
                    } else if (streamInfo.getMediaConfig().isSendingVideo() && !config.isSendingVideo()) {
                        callback.onVideoRemoved(config, messenger);
                    }
                }
                break;
            case "send_text_snippet": {
                // The first parameter map carries message and messageSender; the dialog is built
                // on the UI thread of the active screen's activity.
                Activity activity = getActiveLayout().getActivity();
                String message = (String) params.get(0).get("message");
                String sender = (String) params.get(0).get("messageSender");
                ChatUtils.runOnUiThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Displaying text snippet '" + message + "' from " + sender);
                        if (textSnippetDialog != null && textSnippetDialog.isShowing()) {
                            Log.d(TAG, "Note: first, dismissing the text snippet dialog currently showing");
                            textSnippetDialog.dismiss();
                        }
                        textSnippetDialog = new LiveAlertDialog(activity, "Message from Associate", sender + ": " + message,
                                strings.getString(StringResourceIds.application_universal_button_ok), null);
                        textSnippetDialog.show();
                    }
                });
                break;
            }
            case "transfer_started":
                Log.d(TAG, "TRANSFER: We have been told that a transfer is underway (current AV stream is "
                        + session.avCall.getCallId() + ")");
                // The current AV call's id is kept as the call from before the transfer.
                transferState = TransferState.STARTED;
                callback.onTransferStarted();
                session.previousCallId = session.avCall.getCallId();
                break;
            case "transfer_stopped":
                Log.d(TAG, "TRANSFER: We have been told that the call transfer was stopped");
                transferState = TransferState.NONE;
                callback.onTransferEnded();
                // A stopped or failed transfer forgets the new associate's call.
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
                // Both annotate commands share this handling; the command name itself selects the
                // stream type.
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
                // A missing annotation_type means screen-share annotation.
                if (annotationType == null) {
                    annotateType = AnnotateType.SCREEN_SHARE;
                } else {
                    annotateType = AnnotateType.getAnnotateType(annotationType);
                }
                String mode = (String) params.get(0).get("mode");
                if (mode == null) {
                    mode = "";
                }
                // pan is accepted and ignored, draw adds a stroke, erase removes strokes by id; a
                // missing mode becomes "" and is logged as unknown.
                switch (mode) {
                    case "pan":
                        break;
                    case "draw":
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
                    // The agent's share source is cleared; the screen hears of it unless
                    // pausedFlag queues the notice.
                    session.screenShareChanged = true;
                }
                if (settings != null) {
                    settings.setSource(null);
                }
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
                // Records that a new associate was obtained. A new AgentAssociator is made only
                // when firstCall is set; the associator then handles the transfer to target.
                transferState = TransferState.ASSOCIATE_OBTAINED;
                callback.onAssociateObtained();
                String target = (String) params.get(0).get("target");
                if (firstCall) {
                    Log.d(TAG, "Creating new agentAssociator");
                    agentAssociator = new AgentAssociator(this);
                }
                agentAssociator.handleTransfer(target);
                break;
            }
            case "network_disconnect": {
                // Marks the agent as disconnected and gives it 20 s (NetworkDisconnectTimeoutTask)
                // to come back before the call is cancelled; a repeated disconnect restarts the 20
                // s.
                if (callback != null && session != null) {
                    WindowManager2 participant = call.getConversation().getWindowManager(session.participantId);
                    session.disconnectedParticipants.put(participant, Boolean.TRUE);
                    callback.setNetworkDisconnected(participant, true);
                }
                Timer timer = connectionTimeoutTimer;
                if (timer != null) {
                    timer.cancel();
                }
                connectionTimeoutTimer = new Timer();
                NetworkDisconnectTimeoutTask task = new NetworkDisconnectTimeoutTask();
                connectionTimeoutTimer.schedule(task, 20000L);
                Log.i(TAG, "Start networkDisconnect Timer");
                break;
            }
            case "show_screen_share":
                // Tells every outgoing screen-share call's listener that the agent shows the share
                // again, which moves it to ENABLED.
                if (session != null && session.conversation != null) {
                    session.screenShareChanged = true;
                    for (Call2 streamCall : ((ConversationImpl) session.conversation).getStreams().values()) {
                        MapListener listener = ((StreamImpl) streamCall).getObserver();
                        if (listener instanceof ScreenShareStateListener) {
                            ((ScreenShareStateListener) listener).onScreenShareShown();
                        }
                    }
                }
                break;
            case "transfer_completed":
                Log.d(TAG, "TRANSFER: We have been told that the call transfer is complete");
                // Completion ends the screen share and, only once the new associate's call is
                // established, the original AV call.
                transferState = TransferState.NONE;
                callback.onTransferEnded();
                Log.d(TAG, "TRANSFER: Ending screenshare");
                endScreenShareStream();
                if (session.associateStreamEstablished) {
                    Log.d(TAG, "TRANSFER: Ending original AV stream to DAE 1");
                    session.avCall.setParameters(null);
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
                // With an AV call the share is only hidden and its capture paused; without one,
                // the share call itself is ended.
                if (hasActiveStream()) {
                    stopScreenShare();
                } else {
                    endScreenShareStream();
                }
                break;
            case "add_stream":
                Log.d(TAG, "Handle add_stream event, will add ScreenShare stream...");
                // The request is declined with MSG_CONVERSATION_HELD while the call is held, and
                // also when there is no session.
                if (session != null && session.mediaState != CallState3.HELD) {
                    requestScreenShare(null);
                } else {
                    Log.w(TAG, "The call is held, cannot accept add_stream request!");
                    messenger.decline(CallMessenger.MSG_CONVERSATION_HELD);
                }
                break;
            case "network_recover": {
                // The agent is unmarked and the 20 s disconnect timer stopped before the video is
                // restarted.
                if (callback != null && session != null) {
                    WindowManager2 participant = call.getConversation().getWindowManager(session.participantId);
                    session.disconnectedParticipants.remove(participant);
                    callback.setNetworkDisconnected(participant, false);
                }
                Timer timer = connectionTimeoutTimer;
                if (timer != null) {
                    timer.cancel();
                    connectionTimeoutTimer = null;
                    Log.i(TAG, "Cancel networkDisconnect Timer since network recoverd");
                }
                // These sleeps run on the executor, so every queued task waits about 3.1 s behind
                // this command.
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // toggle the remote track to restart rendering after the network came back
                if (session != null && session.remoteVideoTrack != null && session.remoteVideoTrack != null) {
                    session.remoteVideoTrack.setEnabled(false);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    session.remoteVideoTrack.setEnabled(true);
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
        // Each handled command ends by replaying the events queued while paused.
        onCommandHandled();
    }

    private void cancelPendingTimer() {
        // Stops the duration ticker and clears its field, so the next connected state can start a
        // new one.
        Timer timer = durationTimer;
        if (timer != null) {
            timer.cancel();
            durationTimer = null;
        }
    }

    private void handleStreamAdded(WindowManager2 participant) {
        // Acts only for an associate with transfers enabled: when the selected participant's first
        // window receives no video, the screen is told to play audio only.
        if (LiveFragment.uiOptions.transferEnabled && ChatUtils.isAssociate(participant)) {
            Window2 streamInfo = getSelectedStreamInfo();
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

    private void refreshParticipantView() {
        // Ends the call when the user is alone. Otherwise the first window of the selected
        // participant decides: sending video shows the local video, inactive video drops to
        // CONNECTED_AUDIO.
        if (session != null && session.conversation != null && getSelectedParticipant() != null) {
            if (endCallIfAlone()) {
                return;
            }
            if (!ChatUtils.isEnded(session.conversation)) {
                MediaConfig config = getSelectedParticipant().getWindows().get(0).getMediaConfig();
                CallEventListener2 callback = getActiveCallback();
                if (config.isSendingVideo()) {
                    if (callback != null) {
                        callback.showLocalVideo(session.localVideoTrack);
                    }
                } else if (config.getVideoDirection() == MediaConfig.Direction.inactive) {
                    setCallState(CallState3.CONNECTED_AUDIO);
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
        WeakReference<Activity> reference = VerifyStatusActivity.activityRef;
        if (reference != null) {
            Activity activity = reference.get();
            if (activity != null) {
                activity.finish();
            }
        }
        reportLiveState("", state);
        dismissFragment();
        getActiveLayout().callPanel.setActive(false);
    }

    private void startStreamWhenReady() {
        // Needs both an open connection and an agent id. It is called on CONNECTED and from the
        // association callbacks, so whichever comes last opens the stream; clearing
        // outgoingCallPending makes the other call a no-op.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (outgoingCallPending) {
                    SessionState2 current = session;
                    if (current != null && current.sessionClient != null
                            && current.connectionState == SessionClient.ConnectionState.CONNECTED
                            && current.participantId != null) {
                        CallEventListener2 callback = getActiveCallback();
                        if (CallMode.SCREEN_SHARE.equals(LiveFragment.uiOptions.currentMode)) {
                            if (callback != null) {
                                callback.startScreenShare(session.participantId);
                            }
                        } else {
                            Log.d(TAG, "TRANSFER: we are calling startStream from inside makeOutGoingCall..");
                            startStream();
                        }
                        outgoingCallPending = false;
                        // firstCall lets the next call create a new AgentAssociator.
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

    private void closeConnection() {
        // disconnect may end the conversation, which clears the session field
        SessionState2 session = this.session;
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
    public boolean isVideoShareEnabled() {
        // REQUEST, CONNECTING, PAUSED and ENABLED all count as enabled.
        return session != null && session.screenShareState != ScreenShareState.DISABLED;
    }

    private MediaStream createLocalMediaStream2(MediaConfig mediaDirection) {
        // Builds or extends session.localStream. The stream and its audio track are made once,
        // with no audio for a PSTN call; a camera track is added only when video is sent and the
        // stream has none yet. Returns null without a context.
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

        // Creating the session here lets media be prepared before a call exists.
        if (session == null) {
            session = new SessionState2();
        }

        if (session.localStream == null) {
            Log.d(TAG, "PeerConnectionFactory: createLocalMediaStream()");
            session.localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

            if (!isPstnCall()) {
                session.audioSource = peerConnectionFactory
                        .createAudioSource(new MediaConstraints());
                session.audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", session.audioSource);
                session.audioTrack.setEnabled(true);
                session.localStream.addTrack(session.audioTrack);
            }
        }

        if (session.localStream != null && mediaDirection.isSendingVideo() && session.localStream.videoTracks.isEmpty()) {
            CameraEnumerator enumerator = new Camera2Enumerator(context);
            String[] deviceNames = enumerator.getDeviceNames();
            boolean shouldBeFront = LiveFragment.uiOptions.useFrontCamera;
            // find the front or back camera depending on the settings
            for (String deviceName : deviceNames) {
                if ((shouldBeFront && enumerator.isFrontFacing(deviceName)) ||
                        (!shouldBeFront && enumerator.isBackFacing(deviceName))) {
                    cameraDeviceName = deviceName;
                    break;
                }
            }
            chooseCaptureFormat(enumerator, cameraDeviceName);

            // With no camera of the wanted facing, the stream keeps audio only.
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
                    session.videoSource = peerConnectionFactory.createVideoSource(session.capturer.isScreencast());
                }

                // A new helper each time a camera track is set up; stopLocalVideoTrack disposes
                // it.
                session.surfaceTextureHelper = SurfaceTextureHelper.create("LocalVideoCaptureThread", eglBase.getEglBaseContext());
                session.capturer.initialize(session.surfaceTextureHelper, appContext2, session.videoSource.getCapturerObserver());
                if (session.localVideoTrack == null) {
                    session.localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", session.videoSource);
                    session.localVideoTrack.addSink(callLog);
                    session.localStream.addTrack(session.localVideoTrack);
                }
                // The track starts disabled; updateLocalVideo enables it when video is added.
                session.localVideoTrack.setEnabled(false);
            }
            Log.d(TAG, "PeerConnectionFactory: createLocalMediaStream() done!");
        }
        return session.localStream;
    }

    private void enqueueCommand(String command) {
        // The command is prefixed with the call direction, e.g. "outgoing" + "errorScenario5"
        // gives "outgoingerrorScenario5", and pushed to the front of the queue, unless the front
        // already starts with that direction.
        if (command != null) {
            String direction = getCallDirection();
            if (!isNextCommand(direction)) {
                scenarioQueue.push(direction + command);
            }
        }
    }

    private boolean hasResources() {
        // getResources returns null before a base context is attached.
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
        // Joining needs an open connection; otherwise only an error is logged.
        if (session != null && session.sessionClient != null
                && session.connectionState == SessionClient.ConnectionState.CONNECTED) {
            try {
                MediaConfig options = ChatUtils.createLocalMediaState();
                PauseState state = PauseState.createDefault();
                state.setPausedBy(getSelectedParticipant().getTitle());

                // Outside audio-video mode the new associate's call is joined held.
                if (LiveFragment.uiOptions.currentMode != CallMode.AUDIO_VIDEO) {
                    state.getPauseResume().setHeld(true);
                }
                session.associateCall = session.conversation.joinCall(streamId, options, state);

                Log.d(TAG, "TRANSFER: We have created new associate video stream: id=" + session.associateCall.getCallId() + ", options=" + session.associateCall.getMediaConfig());

                session.associateCall.setPeerHandlers(this, StreamImpl.RemoteTrackType.REMOTE_VIDEO);
                CallEventListener2 activeCallback = getActiveCallback();
                if (activeCallback != null && activeCallback instanceof CommunicationFragmentImpl
                        && ((CommunicationFragmentImpl) activeCallback).getCallListener() != null) {
                    session.associateCall.setListener(((CommunicationFragmentImpl) activeCallback).getCallListener());
                }
                Call2 associateCall = session.associateCall;
                associateCall.setStateListener(new AvStateListener(associateCall));
                session.associateCall.initFactory(peerConnectionFactory);

                Log.d(TAG, "TRANSFER: Getting local media streams for new associate AV stream");

                // Returns the existing local stream when there is one, so the new call carries the
                // same tracks as the current call.
                session.localStream = createLocalMediaStream2(options);
                // Reset so transfer_completed ends the original call only after the new one is
                // established.
                session.associateStreamEstablished = false;
                session.associateCall.addStreams(null, session.localStream);
            } catch (Exception e) {
                Log.e("TRANSFER", "Error while creating stream for new associate", e);
            }
            return;
        }
        Log.e(TAG, getClass().getName() + " Connection not available. Please log in again.");
    }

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

        // Hardware echo cancelling and noise suppression are requested wherever the device offers
        // them.
        return JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioRecordErrorCallback(recordErrorCallback)
                .setAudioTrackErrorCallback(trackErrorCallback)
                .createAudioDeviceModule();
    }

    protected boolean hasNoVideoSender() {

        // Without an AV call this reports that no video sender exists.
        if (session != null && session.avCall != null) {

            for (RtpSender rtpSender : ((StreamImpl) session.avCall).getCall().getPeerConnection().getSenders()) {
                if (rtpSender.track() != null && "video".equals(rtpSender.track().kind()))
                    return false;
            }
        }

        return true;
    }

    private void startOutgoingConversation(String target) {

        // Used only in the log line below; a new conversation is created either way.
        String existInId = session != null && session.sessionClient != null && session.conversation != null ? session.conversation.getKey() : null;

        Log.d(TAG, "TRANSFER: Making outgoing conversation. key : '" + existInId + "'");

        Map<String, String> headers = LiveFragment.deviceInfo.getHeaders();

        // Requires session and session.sessionClient to be non-null. startAvStream checks both before
        // calling this.
        session.conversation = session.sessionClient.createVideoCall();
        // The subject is the session's call label.
        session.conversation.withSubject(getSubject());
        session.conversation.withTarget(session.target);
        session.conversation.withHeaders(headers);
        session.conversation.withDefaults();

        MediaConfig mediaConfig = ChatUtils.createRemoteMediaState();

        // target labels the local participant's stream type; the shown callers pass "audiovideo"
        // or "screenshare".
        session.conversation.withParticipant(session.localParticipantId, target, mediaConfig, null);
        session.conversation.setListener(new ParticipantListener());
        session.conversation.withMediaType(Conversation.MediaType.video);

        CallEventListener2 callback = getActiveCallback();
        // The cast assumes the active callback is a CommunicationFragmentImpl.
        if (callback != null) {
            ((ConversationImpl) session.conversation).setTrackListener(((CommunicationFragmentImpl) callback).getTrackListener());
        }
    }

    private String getCallDirection() {
        // Scenario entries are prefixed with this value; it falls back to appLocation and then to
        // "outgoing".
        String direction = LiveFragment.deviceInfo.get("direction");
        if (direction == null) {
            direction = LiveFragment.deviceInfo.get("appLocation");
        }
        if (direction == null) {
            direction = "outgoing";
        }
        return direction;
    }

    private VideoCapturer createFakeScreenCapturer() {
        // Test mode only: the bundled video is copied into the cache directory in 1 KB chunks,
        // overwriting any earlier copy, and played from that file. Returns null outside test mode
        // or when copying fails.
        final String fakeVideoFileName = "fake_screenshare_video.y4m";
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
        // Returns a new stream. Outside a transfer it starts capturing the screen at once, at the
        // camera capture size, and records the capture resources in the session.
        if (session == null) {
            return null;
        }


        MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

        CaptureResources captureResources = session.captureResources;
        if (captureResources == null) {
            captureResources = new CaptureResources();
            session.captureResources = captureResources;
        }
        // During a transfer a fake capturer is used and its track stays disabled; the capture
        // resources get no capturer, so the capture helpers leave it alone.
        if (isTransferring()) {
            VideoCapturer videoCapturerAndroid = createFakeScreenCapturer();
            if (videoCapturerAndroid != null) {
                VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid.isScreencast());

                videoCapturerAndroid.initialize(SurfaceTextureHelper.create("FakeScreenCaptureThread", eglBase.getEglBaseContext()),
                        appContext, videoSource.getCapturerObserver());
                final VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
                videoTrack.setEnabled(false);
                mediaStream.addTrack(videoTrack);

            }
        } else {
            Intent screenIntent = CommunicationFragmentImpl.screenCaptureIntent;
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
        // Cancels anything the associator has pending; firstCall lets the next call create a new
        // associator.
        if (agentAssociator != null) {
            agentAssociator.cancelPending();
            firstCall = true;
            Log.d(TAG, "Can reset agentAssociator");
        }
    }

    private boolean removeMatchingAnnotations(List<DrawPath> participants, DrawPath storedAnnotations) {
        // For each id, removes the first stroke whose label equals it. Example: ids ["a","b"] over
        // labels a, c, b removes a and b and returns true; no ids or no match returns false and
        // leaves the list untouched.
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
        // Opens the audio-video call: conversation, local media options, pause state, then the
        // call with its listeners, factory and local stream.
        Log.d(TAG, "TRANSFER: we are creating an AV stream");
        if (session != null && session.sessionClient != null && session.connectionState == SessionClient.ConnectionState.CONNECTED) {
            try {
                startOutgoingConversation("audiovideo");
                MediaConfig mediaState = ChatUtils.createLocalMediaState();
                // A PSTN call sends no audio on this call.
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
                // Outside audio-video mode the pause state is flagged as upgraded.
                if (LiveFragment.uiOptions.currentMode != CallMode.AUDIO_VIDEO) {
                    pauseState.setUpgraded(true);
                }
                session.avCall = session.conversation.joinCall(null, mediaState, pauseState);
                session.avCall.setPeerHandlers(this, StreamImpl.RemoteTrackType.REMOTE_VIDEO);
                CallEventListener2 callback = getActiveCallback();

                if (callback != null && callback instanceof CommunicationFragmentImpl) {
                    if (((CommunicationFragmentImpl) callback).getCallListener() != null) {
                        session.avCall.setListener(((CommunicationFragmentImpl) callback).getCallListener());
                    }
                }
                session.avCall.setStateListener(new AvStateListener(session.avCall));
                session.avCall.initFactory(peerConnectionFactory);
                Log.d(TAG, "Getting local media streams");
                // The stream stored here is the local one returned by createLocalMediaStream2.
                session.remoteStream = createLocalMediaStream2(mediaState);
                session.avCall.addStreams(null, session.remoteStream);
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
            Log.d(TAG, "TRANSFER: Current AV variable reference: " + (session.avCall == null ? "null" : session.avCall.getCallId()));

            // Conversation.close() only logs the conversation's streams and participants; it
            // closes nothing.
            session.conversation.close();
        }
    }

    private void replaceVideoTrack() {

        // If a screen capturer already exists, its track is re-enabled instead of opening a second
        // screen capture. This path expects session, session.avCall and the stored videoTrack to
        // be non-null; the shown code always stores capturer and videoTrack together.
        if (session.captureResources != null && session.captureResources.capturer != null) {
            session.captureResources.videoTrack.setEnabled(true);
            for (RtpSender rtpSender : ((StreamImpl) session.avCall).getCall().getPeerConnection().getSenders()) {
                // The first sender that has no track or a video track receives the screen track.
                if (rtpSender.track() == null || "video".equals(rtpSender.track().kind())) {
                    rtpSender.setTrack(session.captureResources.videoTrack, false);
                    break;
                }
            }
            return;
        }

        Intent screenIntent = CommunicationFragmentImpl.screenCaptureIntent;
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

        for (RtpSender rtpSender : ((StreamImpl) session.avCall).getCall().getPeerConnection().getSenders()) {
            // Here only a sender that already carries a video track is replaced.
            if (rtpSender.track() != null && "video".equals(rtpSender.track().kind())) {
                rtpSender.setTrack(videoTrack, false);
                break;
            }

        }
        // The new capture parts are recorded only when capture resources already exist.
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

    private void endConversation() {
        // Tears down in order: screen share, conversation properties, signalling connection, then
        // local media; the session object survives only when keepSession is set.
        Log.d(TAG, "endConversation");
        if (isVideoShareEnabled()) {
            stopLocalVideo(true);
            session.avCall = null;
            setScreenShareState(ScreenShareState.DISABLED);
        }
        if (session != null && session.conversation != null) {
            session.conversation.addProperties(null);
        }
        if (session != null && session.sessionClient != null) {
            try {
                session.sessionClient.disconnect();
            } catch (Exception e) {
                Log.i(TAG, "Exception when closing connection: ", e);
            }
            session.connectionState = SessionClient.ConnectionState.CLOSED;
            session.sessionClient = null;
        }
        stopLocalVideoTrack();
        if (session != null && !session.keepSession) {
            session = null;
        }
    }

    void associateAnnotation(final List<Map<?, ?>> scribbles, AnnotateStreamType streamType, AnnotateType annotationType, int index) {
        // Erase command. The ids arrive as one string parsed by ChatUtils.parseArray; the list is
        // chosen by annotation type, then by stream direction, and a redraw notice goes out only
        // when a stroke was removed.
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

    /**
     * Returns reference to settings.
     */
    public ParticipantHolder getSettings() {
        return settings;
    }

    public void handleErrorCode(int code) {

        // Code 0 means no message; any other code is used as a string resource id and shown when
        // it resolves to non-empty text. The active screen is closed either way.
        String msg = null;
        localVideoActive = false;
        clearMediaState();
        if (code != 0) {
            msg = strings.getString(code);
            if (msg != null && !msg.isEmpty()) {
                reportLiveState(msg, StatusProvider.LiveState.LIVE_ERROR);
            }
        }
        CallEventListener2 layoutConfig = getActiveCallback();
        if (layoutConfig != null) {
            layoutConfig.onClose();
        }
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void switchCamera() {

        // The check and the switch run on the executor; the switch result handlers do nothing.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!canSwitchCamera()) {
                    if (callbackListener != null) {
                        callbackListener.onStateChanged(R.string.camera_switch_error);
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

    public BaseVideoView.ScreenMode getCurrentState() {
        if (session == null) {
            return BaseVideoView.detectScreenMode();
        }
        return session.screenMode;
    }

    public boolean isSharingAllowed() {
        // True only when video holding is on and audio holding is off.
        return LiveFragment.uiOptions.videoHeld && !LiveFragment.uiOptions.audioHeld;
    }

    public void sendScenarioInitiatedSuccessEvent() {
        // Starts a scenario: connects when a key exists, resets the pending flags, rings the
        // active screen and fetches the agent wait time.
        Log.d(TAG, "sendScenarioInitiatedSuccessEvent");
        String existingKey = getActiveKey();
        if (existingKey != null) {
            startConnection(false);
        }

        localVideoActive = true;
        clearPendingState();
        CallEventListener2 callbackListener = getActiveCallback();
        if (callbackListener != null) {
            callbackListener.onBackPressed();
        }

        if (session == null || session.mediaState == CallState3.DISCONNECTED) {
            setCallState(CallState3.DISCONNECTED);
        }

        if (firstCall) {
            Log.d(TAG, "Creating new agentAssociator");
            agentAssociator = new AgentAssociator(this);
        }

        agentAssociator.fetchMaxWaitTime();

        if (callbackListener != null) {
            callbackListener.onRinging();
        }

        // With verification tied to screen sharing and not started yet, verification starts once
        // the share is ENABLED.
        if (LiveFragment.uiOptions.screenShareHeld && verificationState == KycVerifier.VerificationState.NONE) {
            if (keepAliveTimer == null) {
                keepAliveTimer = new Timer();
                // Polls every 200 ms until screen sharing has started.
                keepAliveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getVideoShareState() == ScreenShareState.ENABLED) {
                            // skipRestart suppresses exactly one restart and is consumed here.
                            if (skipRestart) {
                                skipRestart = false;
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
        // && binds tighter than ||: with a big small window, CONNECTING always shows it, the three
        // connected states only with autoStart, and an audio-only call always.
        return getSmallWindowMode() == BaseVideoView.WindowSize.BIG_WINDOW &&
                (CallState3.CONNECTING == getCallState() ||
                        CallState3.CONNECTED_AUDIO == getCallState() && isAutoStart() ||
                        CallState3.PREVIEW_VIDEO == getCallState() && isAutoStart() ||
                        CallState3.SHARE_VIDEO == getCallState() && isAutoStart() ||
                        isAudioOnlyCall());

    }

    public Call2.CallState2 getConnectionType() {
        if (session != null && session.avCall != null) {
            return session.avCall.getCallState();
        }
        return Call2.CallState2.NONE;
    }

    public MceSurfaceViewRenderer getLocalRenderer() {
        return localRenderer;
    }

    public boolean isVideoAllowed() {
        ConnectionQualityMonitor monitor = ConnectionQualityMonitor.getInstance();
        // The quality required depends on the mode: good for audio-video, poor suffices for screen
        // share, fair for anything else.
        if (LiveFragment.uiOptions.currentMode == CallMode.AUDIO_VIDEO || LiveFragment.uiOptions.requestedMode == CallMode.AUDIO_VIDEO) {
            return monitor.isGoodQuality();
        } else {
            if (LiveFragment.uiOptions.currentMode == CallMode.SCREEN_SHARE) {
                return monitor.isPoorQuality();
            } else {
                return monitor.isFairQuality();
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    protected boolean isRemoteVideoEnabled() {
        // Reads the agent window's receive flag; false whenever anything on the way is absent.
        Window2 remoteWindow = getParticipantInfo();
        if (session == null || session.avCall == null || remoteWindow == null || remoteWindow.getMediaConfig() == null)
            return false;
        return remoteWindow.getMediaConfig().isReceivingVideo();
    }

    public VideoTrack getRemoteVideoTrack() {
        return session == null ? null : session.localVideoTrack;
    }

    public void setCallActive(boolean active) {
        if (session != null) {
            session.callActive = active;
            // Ending the active state also drops the pending message ids.
            if (!active) { // reset pending messages
                session.pendingIds.clear();
            }
        }
    }

    public CommunicationFragmentImpl getCallController(){
        // Assumes callController2 is a CommunicationFragmentImpl; any other type throws ClassCastException.
        return (CommunicationFragmentImpl) callController2;
    }

    protected boolean isRemoteVideoActive() {
        //Abort the operation and return false if the session has no media call
        if (session != null && session.avCall == null) {
            return false;
        }
        final Window2 window = getLocalStream();
        return ((session != null) &&
                (session.avCall != null)) &&
                (window != null ? window.getMediaConfig() != null && window.getMediaConfig().isReceivingVideo() : false);
    }

    public String getCallerName() {
        return session == null ? "Unknown" : session.callerName;
    }

    public Point getPreviewSize() {
        if (session != null && isVideoEnabled()) {
            return (Point) session.previewSizes.get(getResources().getConfiguration().orientation);
        }
        return null;
    }

    public boolean isHeld()
    {
        return getCallState() == CallState3.HELD;
    }

    public void setCallerName(String callerName) {
        if (session != null && callerName != null && !callerName.isEmpty()) {
            session.callerName = callerName;
        }
    }

    protected void releaseVideoSource() {
        if (callController2 != null) {
            callController2.release();
        }
    }

    public List<DrawPath> getParticipants() {
        return session == null ? null : session.clearedPaths;
    }

    Conversation getConversation() {
        return session != null ? session.conversation : null;
    }
    void setScreenShareState(ScreenShareState screenShareState) {
        // Ignored calls, no session, a repeated state or DISABLED to PAUSED change nothing.
        // DISABLED clears the share event list, and only the active listener is told of the
        // change.
        if (shouldIgnoreState(screenShareState)) return;
        if (session != null) {
            if (session.screenShareState == screenShareState)
                return;
            else if (session.screenShareState == ScreenShareState.DISABLED) {
                if (screenShareState == ScreenShareState.PAUSED)
                    return;
            }
            session.screenShareState = screenShareState;
            if (screenShareState == ScreenShareState.DISABLED) {
                session.screenShareEvents.clear();
            }

            CallEventListener2 listener = getActiveListener();
            if (listener != null) {
                listener.onScreenShareStateChanged(screenShareState);
            }
        }
    }

    public BaseVideoView.WindowSize getMainWindowMode() {
        return session == null ? BaseVideoView.WindowSize.BIG_WINDOW : session.mainWindowMode;
    }

    public boolean isVideoCall() {
        return session != null && session.videoCall;
    }

    public void setSmallWindowMode(BaseVideoView.WindowSize mode) {
        if (session != null) {
            session.smallWindowMode = mode;
        }
    }

    public void showScreenShare() {
        if (session == null) {
            return;
        }
        // Capture resources are prepared when no share call exists yet; then, on the executor, the
        // state goes through CONNECTING to ENABLED around starting the capture.
        if (session.screenShareCall == null) {
            createScreenShareStream();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setScreenShareState(ScreenShareState.CONNECTING);
                startScreenCapture();
                setScreenShareState(ScreenShareState.ENABLED);
                if (session != null && session.conversation != null && session.screenShareCall != null) {
                    if (isVideoEnabled()) {
                        DisplayMetrics displayMetrics = CommunicationService.this.getResources().getDisplayMetrics();
                        int height = displayMetrics.heightPixels;
                        // Example: 1080 x 2400 pixels gives 1080 / 2400 = 0.45; a zero height
                        // gives 1.0.
                        double aspectRatio = height == 0 ? 1.0 : (double) displayMetrics.widthPixels / height;
                        ParamsBuilder params = ParamsBuilder.create();
                        params.put("target", session.conversation.getPrimaryManager().getTitle());
                        params.put("aspectRatio", aspectRatio);
                        List list = params.toList();
                        session.conversation.sendMessage(session.screenShareCall.getCallId(), null, "show_screen_share", list);
                    }
                }
            }
        });
    }

    public BaseVideoView.WindowSize getSmallWindowMode() {
        return session == null ? BaseVideoView.WindowSize.SMALL_WINDOW : session.smallWindowMode;
    }

    public VideoSinkProxy getRemoteStats() {
        return remoteStats;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setSpeakerOn(boolean audioChannelOn) {
        this.speakerOn = audioChannelOn;
    }

    Bitmap getCachedBitmap(String key, String resourceName) {
        // Same key format as onAvatarReceived.
        return bitmapCache.get(key + "||" + resourceName);
    }

    public BaseVideoView.ScreenMode getVideoLayout() {
        return session == null ? BaseVideoView.detectScreenMode() : session.screenMode;
    }

    public boolean isPstnCall() {
        if (session != null) {
            // True when the device info says pstn "1" or the session is flagged; false without a
            // session.
            String pstn = LiveFragment.deviceInfo.getValue("pstn");
            return (pstn != null && pstn.equals("1")) || session.pstnCall;
        }
        return false;
    }

    public void startCall(final String code, final boolean videoCall) {
        if (firstCall) {
            Log.d(TAG, "Creating new agentAssociator");
            agentAssociator = new AgentAssociator(this);
        }
        // Dynamic data is settled on the caller's thread: stored as JSON when enabled and the call
        // is neither transferred nor standalone, removed when disabled, and otherwise left as it
        // is.
        String dynamicData = null;
        if (LiveFragment.uiOptions.dynamicDataEnabled) {
            if (!isCallTransferred()) {
                if (!CommunicationFragmentImpl.standaloneMode) {
                    dynamicData = LiveFragment.deviceInfo.toJson().toString();
                    setDynamicData(dynamicData);
                }
            }
        } else {
            setDynamicData(dynamicData);
        }
         executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"startCall ...... enter .......");
                // CONNECTING first arms the agent timers; then the session is reset for the new
                // call and the associator is asked to start with the code.
                setCallState(CallState3.CONNECTING);
                ensureSessionState();
                session.sessionId = null;
                session.videoCall = videoCall;
                outgoingCallPending = true;
                agentAssociator.startWithAddress(code);
                Log.d(TAG,"startCall ...... leave .......");
            }
        });
    }

    public CallStateController getEventHandler() {
        return eventHandler;
    }

    public ScreenShareState getVideoShareState(){
        return session == null ? null : session.screenShareState;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    /**
     * This will set the current call quality rating.
     */
    public void setCallQualityRating(CallQualityRating rating) {
        this.callQualityRating = rating;
    }

    @TargetApi(28)
    protected void startForegroundNotification() {
        Log.d(TAG, "startForegroundService");
        // Needs an active screen with an activity, whose class the notification reopens. Id 1001
        // is reused, so each start replaces the same notification; on Android Q and newer the
        // service also declares media projection, which screen capture requires.
        if (getActiveLayout() != null && getActiveLayout().getActivity() != null) {
            Intent notificationIntent = new Intent(this, getActiveLayout().getActivity().getClass());
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            String channelId = "communication_service"; //only alphanumeric
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Ongoing Call Foreground Service", NotificationManager.IMPORTANCE_MIN);
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            int logoResourceId = DrawableResources.ic_notification;
            Bitmap logoIconBitmap = BitmapFactory.decodeResource(getResources(),
                    logoResourceId);
            Bitmap theme =
                    CommunicationFragmentImpl.notificationIcon; //use the theme notification icon if set, else the logo above
            Bitmap finalBitmap = theme != null ? theme : logoIconBitmap;
            Icon icon = Icon.createWithBitmap(finalBitmap);
            Notification notification =
                    new Notification.Builder(this, channelId)
                            .setContentTitle(strings.getString(StringResourceIds.application_universal_title_foreground_service))
                            .setSmallIcon(icon)
                            .setContentIntent(pendingIntent)
                            .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1001, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(1001, notification);
            }
            Log.d(TAG, "started Foreground Service");
        }
    }

    public long getCallStartTime() {
        return session == null ? 0L : session.callStartTime;
    }

    public MceSurfaceViewRenderer getSurfaceRenderer() {
        return surfaceRenderer;
    }

    public boolean isCameraOff() {
        return cameraOff;
    }

    public void setSharedCallState(final CallState3 state) {
        // Posted so the shared state is written on the executor like other session fields.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    session.sharedCallState = state;
                }
            }
        });
    }

    protected void applyStreamUpdate(final MediaConfig l) {
        // Prepares local media for the given config on the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createLocalMediaStream2(l);
            }
        });
    }

    /**
     *
     * @return The current Call Quality rating.
     */
    public CallQualityRating getCallQualityRating() {
        return this.callQualityRating;
    }

    public Point getRemoteVideoSize() {
        if (session != null && isVideoEnabled()) {
            return (Point) session.remoteVideoSizes.get(getResources().getConfiguration().orientation);
        }
        return null;
    }

    public boolean isRemoteVideoAvailable() {
        return session != null && session.remoteVideoAvailable;
    }

    /**
     * Sets the running status field of the call
     *
     * @param y2 The new running status. False if not running and true otherwise
     */
    public void setRunning(boolean y2) {
        running = y2;
    }

    public void startLocalVideoCapturer()
    {
        // Starts the camera at the current capture size on the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(session != null) {
                    Log.d(TAG,"startLocalVideoCapturer: " +
                            captureWidth + "*" + captureHeight);
                    session.startVideoCapture(captureWidth, captureHeight, captureFps);
                }
            }
        });
    }

    public CallState3 getCallState() {

        // Without a session the call counts as DISCONNECTED.
        return session == null ? CallState3.DISCONNECTED : session.mediaState;
    }

    public BaseVideoView.WindowSize getPreviewWindowMode() {
        return session == null ? BaseVideoView.WindowSize.BIG_WINDOW : session.previewWindowMode;
    }

    /**
     * @return True if the local video is paused and False otherwise
     */
    public boolean isVideoPaused() {
            return session != null && session.videoPaused;
    }

    public void setContext(Context context) {
        appContext = context;
    }

    public void switchToPreview() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CallState3 state = getCallState();
                // Moves to preview only when not already there.
                if (state != CallState3.PREVIEW_VIDEO) {
                    setCallState(CallState3.PREVIEW_VIDEO);
                }
            }
        });
    }

    public CallState3 getSharedCallState() {

        return session == null ? CallState3.DISCONNECTED : session.sharedCallState;
    }

    public boolean isRemoteMuted() {
        return session != null && session.remoteMuted;
    }

    public void setConnected(boolean on) {
        if (session != null) {
            session.callActive = on;
        }
    }

    public void startStream() {
        Log.d(TAG, "TRANSFER: we are starting a stream..");
        // The current mode decides which stream is opened.
        if (LiveFragment.uiOptions.currentMode == CallMode.SCREEN_SHARE) {
            startScreenShare();
        } else {
            startAvStream();
        }
    }

    /**
     * Adds or removes the user's camera video on the AV call.
     */
    public void updateLocalVideo(final boolean add) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session == null) return;
                // In preview with audio-video mode, and PSTN video allowed for a PSTN call, adding
                // video starts the call instead: the track is enabled and the call started with
                // the meeting code.
                if (session.mediaState == CallState3.PREVIEW_VIDEO && LiveFragment.uiOptions.currentMode == CallMode.AUDIO_VIDEO &&
                        (!isPstnCall() || (isPstnCall() && isPstnVideoAllowed()))) {

                    if (session.localVideoTrack != null) {
                        session.localVideoTrack.setEnabled(true);
                        if (session.localStream.videoTracks.isEmpty()) {
                            session.localStream.addTrack(session.localVideoTrack);
                        }
                    }
                    startCall(LiveFragment.liveConfig.getMeetingCode(),false);
                    return;
                }
                final Window2 t = getLocalStream();
                if (t == null) {
                    Log.d(TAG, "TRANSFER: Failed to find stream for local participant when adding/removing local video.");
                    return;
                }

                // Only one media update at a time; a second request is dropped.
                if (session.updateInProgress) {
                    Log.d(TAG, "TRANSFER: Failed to add/remove video because there is ongoing update");
                    return;
                }

                if (add) {
                    if (session.localVideoTrack != null) {
                        session.localVideoTrack.setEnabled(true);
                        if (isTrackReplacementSupported()) {
                            // The first sender with no track or a video track receives the camera
                            // track.
                            for (RtpSender rtpSender : ((StreamImpl) session.avCall).getCall().getPeerConnection().getSenders()) {
                                if (rtpSender.track() != null && !"video".equals(rtpSender.track().kind())) {
                                    continue;
                                }
                                rtpSender.setTrack(session.localVideoTrack, false);
                                break;
                            }
                        }

                        CallEventListener2 listener = getActiveListener();
                        if (listener != null) {
                            listener.onLocalVideoTrackAdded(session.localVideoTrack);
                        }
                    }
                } else {
                    if (session.localVideoTrack != null) {
                        session.localVideoTrack.setEnabled(false);
                        onLocalVideoDisabled();
                    }
                }
                // Example: a recvonly window with add true becomes sendrecv; sendrecv with add
                // false becomes recvonly, which drops to CONNECTED_AUDIO only if the window no
                // longer receives video.
                MediaConfig.Direction direction = resolveVideoDirection(t.getMediaConfig(), add);
                t.setMediaConfig(new MediaConfig(t.getMediaConfig().getAudioDirection(), direction));
                // The directive is paused when video is removed and resumed when it is added.
                session.avCall.setPauseResume(new MediaDirective(false, !add,
                        MediaDirective.MediaDirectionType.upgrade_downgrade));
                if (direction == MediaConfig.Direction.inactive ||
                 (direction == MediaConfig.Direction.recvonly && !canReceiveVideo())) {
                     setCallState(CallState3.CONNECTED_AUDIO);
                } else {
                    setCallState(CallState3.SHARE_VIDEO);
                    // Any direction carrying video announces video_upgrade to the agent.
                    ParamsBuilder params = ParamsBuilder.create();
                    params.put("video_upgrade", "true");
                    List list = params.toList();
                    session.conversation.sendMessage(session.avCall.getCallId(), null, "video_upgrade",
                            list);
                }
            }
        });
    }

    public String getFormattedCallerName() {
        if (LiveFragment.uiOptions.hideCallerName) {
            return "";
        }
        return getCallerName();
    }

    protected CallEventListener2 getActiveListener() {
        // peek returns null on an empty stack.
        return callbacks.peek();
    }

    public boolean isTransferPending() {
        return transferPending;
    }

    public void setAgentAssociated(boolean associated) {
        agentAssociated = associated;
    }

    protected MediaConfig.Direction computeMediaDirection() {
        // Video unavailable or not requested gives inactive; both modes AUDIO_VIDEO give sendrecv;
        // current AUDIO_ONLY gives recvonly; requested AUDIO_ONLY gives sendonly. Any other mix,
        // e.g. current SCREEN_SHARE with requested AUDIO_VIDEO, gives null, which callers treat as
        // keeping the existing direction.
        CallCapabilities options = LiveFragment.uiOptions;
        boolean mediaEnabled = options.isVideoAllowed() || options.isVideoCapable();
        CallMode localMode = options.currentMode;
        boolean videoRequested = localMode == CallMode.AUDIO_VIDEO || options.requestedMode == CallMode.AUDIO_VIDEO;
        MediaConfig.Direction direction;
        if (mediaEnabled && videoRequested) {
            if (localMode == CallMode.AUDIO_VIDEO && options.requestedMode == CallMode.AUDIO_VIDEO) {
                direction = MediaConfig.Direction.sendrecv;
            } else if (localMode == CallMode.AUDIO_ONLY) {
                direction = MediaConfig.Direction.recvonly;
            } else if (options.requestedMode == CallMode.AUDIO_ONLY) {
                direction = MediaConfig.Direction.sendonly;
            } else {
                direction = null;
            }
        } else {
            direction = MediaConfig.Direction.inactive;
        }
        return direction;
    }

    public PointF getPreviewScale() {
        if (session != null && isVideoEnabled()) {
            return (PointF) session.previewScales.get(getResources().getConfiguration().orientation);
        }
        return null;
    }

    public void setLocalOnHoldState(boolean isOnHold)
    {

        if(session != null)
        {
            session.localOnHold = isOnHold;
        }
    }

    protected void startVideoCapturer(final LocalVideoView l) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts the camera, then attaches the service's local video track to the given
                // view.
                if(session != null) {
                    Log.d(TAG,"startVideoCapturer: " +
                            captureWidth + "*" + captureHeight);
                    session.startVideoCapture(captureWidth, captureHeight, captureFps);
                    l.attachTrack(l.service.getLocalVideoTrack());
                }
            }
        });
    }

    public CallState3 getRemoteCallState() {
        return session == null ? CallState3.DISCONNECTED : session.remoteCallState;
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    void setCallState(CallState3 state) {
        // Order matters: timers first, then other listeners and audio, the ignore check, session
        // creation, connected bookkeeping, the foreground notification, the previous state, the
        // new state, the ticker and finally the active listener.
        Timer timer = agentTimer;
        if (timer != null) {
            timer.cancel();
            dialogTimer.cancel();
        }
        if (CallState3.CONNECTING == state) {
            // Wait for an agent; both tasks run on agentTimer
            agentTimer = new Timer();
            AgentWaitTimeoutTask waitTimeoutTask = new AgentWaitTimeoutTask();
            agentTimedOut = false;
            agentTimer.schedule(waitTimeoutTask, agentTimeoutMs);
            dialogTimer = new Timer();
            AgentAssociatorTask associatorTask = new AgentAssociatorTask();
            agentTimer.schedule(associatorTask, pollIntervalMs);
        } else {
            // Any state other than CONNECTING drops the agent timers.
            agentTimer = null;
            dialogTimer = null;
            if (!CommunicationFragmentImpl.standaloneMode) {
                dismissWaitingDialog();
            }
            // The ringing of a connecting call stops with it.
            stopAlerts();
        }
        notifyCallStateChanged(state);
        updateAudioRouting(state);
        // An ignored DISCONNECTED returns after the other listeners and the audio route have
        // already been updated.
        if (shouldIgnoreState(state) && CallState3.DISCONNECTED == state) {
            return;
        }
        if (session == null) {
            session = new SessionState2();
        }
        // Connected states mark the call active and remember the conversation key and target.
        if (CallState3.CONNECTED_AUDIO == state || CallState3.SHARE_VIDEO == state
                || CallState3.CONNECTED_SCREEN_SHARE == state) {
            setConnected(true);
            Conversation conversation = session.conversation;
            if (conversation != null) {
                setConversationKey(conversation.getKey());
                setTargetId(session.conversation.getPrimaryManager().getTitle());
            }
        }
        // On Android P and newer, connected states keep the foreground notification up and
        // DISCONNECTED removes it; other states leave it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (CallState3.CONNECTED_AUDIO != state && CallState3.SHARE_VIDEO != state
                    && CallState3.CONNECTED_SCREEN_SHARE != state) {
                if (CallState3.DISCONNECTED == state) {
                    stopForegroundNotification();
                }
            } else {
                startForegroundNotification();
            }
        }
        // Recorded before the new state overwrites mediaState.
        setLastCallState(session.mediaState);
        session.setMediaState(state);
        updateTimerForState(state);
        CallEventListener2 listener = getActiveListener();
        if (listener != null) {
            listener.onCallStateChanged(state);
        }
    }

    public boolean isLocalVideoActive() {
        return localVideoActive;
    }

    public void setConversationKey(String key) {
        conversationKey = key;
    }

    protected void stopForegroundNotification() {
        stopForeground(true);
    }

    public CommunicationFragmentImpl getActiveLayout() {
        // The active listener is assumed to be a CommunicationFragmentImpl; with no listener the default layout
        // is used.
        CommunicationFragmentImpl layout = (CommunicationFragmentImpl) getActiveListener();
        return layout == null ? activeConversation : layout;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    protected void releaseSession() {
        if (callController != null) {
            callController.cancelRequests();
        }
    }

    public String getSessionId() {
        return session == null ? "" : session.sessionId;
    }

	public EglBase.Context getEglContext() {
		return eglContext;
	}

	boolean hasActiveStream() {
		// True exactly when both session and avCall exist.
		final boolean result = (session == null) || (session.avCall == null);
		return !result;
	}

	public boolean canRenderRemote() {
		return (session != null) && session.renderRemote && !isPstnCall() && !isTestMode();
	}

	void sendAnnotation(final AnnotateStreamType direction, final AnnotateType scenarioType, final int orientation, final float scale, final float width, final float height, final List<AnnotationPoint> annotations) {
		// Sends the user's stroke to the agent. Points are divided by the view size in place, e.g.
		// x 540 on a 1080-wide view becomes 0.5; only the first point carries orientation, mode,
		// type, colour and ratio.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Handle end user annotate!");
				if ((annotations != null) && !annotations.isEmpty()) {
					if ((session != null) && (session.conversation != null)) {
						int index = 0;
						List resultAnnotations = new ArrayList();
						for (AnnotationPoint p : annotations) {
							p.x = p.x / width;
							p.y = p.y / height;

							Map item = new HashMap();
							item.put("x", p.x);
							item.put("y", p.y);
							if (index == 0) {
								String _orientation = "portrait";
								if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
									_orientation = "landscape";
								}
								item.put("orientation", _orientation);
								item.put("mode", "draw");
								item.put("annotate_type", scenarioType.getValue());
								// Color.RED is 0xFFFF0000, so the value sent is "#ffff0000", alpha
								// first.
								item.put("color", "#" + Integer.toHexString(Color.RED));
								item.put("ratio", scale);
							}
							resultAnnotations.add(item);
							index++;
						}

						// The orientation value lands in index. The stroke is stored by direction
						// only: ASSOCIATE into clearedPaths, END_USER into pendingPaths.
						DrawPath path = new DrawPath(direction, scenarioType, orientation, annotations, Color.RED, scale, "");
						if (AnnotateStreamType.ASSOCIATE == direction) {
							session.clearedPaths.add(path);
						} else if (AnnotateStreamType.END_USER == direction) {
							session.pendingPaths.add(path);
						}

						// Sent on the AV call, with the stream type's value as the command name.
						session.conversation.sendMessage(session.avCall.getCallId(), null, direction.getValue(), resultAnnotations);
					}
				}
			}
		});

	}

	public boolean hasController() {
		// Asks the call controller made in onCreate.
		return callController.isServiceAvailable();
	}

	public void setAnnotationRenderer(BaseVideoView.ScreenMode screenMode) {

		if (session != null) {
			session.screenMode = screenMode;
			releaseVideoSource();
		}
	}

	void stopLocalVideoTrack() {

		// Releases local media. It keeps the capture source when the agent's video is active,
		// stops the camera, disposes the stream, and also clears the remote track and stream
		// fields.
		Log.d(TAG, " stopLocalVideoTrack");
		if (session != null) {
			if (hasActiveVideoTrack()) {
				session.keepVideoSource = true;
			}

			if (session.localStream != null) {
				session.stopVideoCapture();
				session.localStream.dispose();
			}

			final SurfaceTextureHelper surfaceHelper = session.surfaceTextureHelper;
			// The surface helper is disposed on the executor, after the tasks already queued.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (surfaceHelper != null) {
						surfaceHelper.dispose();
					}
				}
			});

			if (session.mediaSource != null) {
				session.mediaSource.dispose();
				session.mediaSource = null;
				session.mediaTrack = null;
			}
			if (!session.keepVideoSource) {
				if (session.captureSource != null) {
					session.captureSource.dispose();
					session.captureSource = null;
				}
			}
			session.localStream = null;
			session.surfaceTextureHelper = null;
			session.remoteVideoTrack = null;
			session.remoteStream = null;
		}
	}

	protected void resumeCapture() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Standalone only: when the pending flag is set, waits a second on the executor,
				// clears the flag and refreshes the participant view.
				if (CommunicationFragmentImpl.standaloneMode) {
					if (active) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						active = false;
						refreshParticipantView();
					}

				}
			}
		});

	}

	public boolean isOptionEnabled() {
		return LiveFragment.uiOptions.optionEnabled;
	}

	public void setLocalRenderer(MceSurfaceViewRenderer renderer) {
		localRenderer = renderer;
	}

	public void stopCapture() {
		if (mediaSession == null) {
			return;
		}

		// On the executor, starts the verifier's polling and status updates; nothing happens
		// without a verifier.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				mediaSession.startPolling();
				mediaSession.startUpdateVerifyStatus();
			}
		});

	}

	public List<DrawPath> getDrawPaths() {
		return session == null ? null : session.drawPaths;
	}

	public List<DrawPath> getDrawPathsQ() {
		return session == null ? null : session.pendingPaths;
	}

	public boolean hasRemoteDisplay() {
		return (session != null) && session.remoteDisplay;
	}

	public void setConnected2(boolean enabled) {
		this.connected = enabled;
	}

	public void syncPreviewState() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Leaving preview: with a connection and an AV call, the window's video direction
				// picks SHARE_VIDEO or CONNECTED_AUDIO; otherwise the call becomes DISCONNECTED.
				if (getCallState() == CallState3.PREVIEW_VIDEO) {
					if ((session.sessionClient != null) && (session.avCall != null)) {
						if (session.avCall != null) {
							setCallState(
									getParticipantInfo().getMediaConfig().getVideoDirection() !=
											MediaConfig.Direction.inactive ? CallState3.SHARE_VIDEO :
													CallState3.CONNECTED_AUDIO);
						}
					} else {
						setCallState(CallState3.DISCONNECTED);
					}
				}

			}
		});
	}

	// Replays the queued events on the executor
	public void drainPendingEvents() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Dispatch by type: connection states go back to the session listener, call states
				// to setCallState, share states to setScreenShareState, Booleans to the mute flag,
				// messengers to the ICE notice, stream events and strings to started-call notices,
				// and PendingRequest to handleCommand.
				while (!pendingEvents.isEmpty()) {
					final Object next = pendingEvents.poll();

					if (next != null) {
						if (next instanceof SessionClient.ConnectionState) {
							audioManager.onResponse((SessionClient.ConnectionState) next);
						} else if (next instanceof CallState3) {
							// A queued call state is applied only with a session, except
							// DISCONNECTED.
							if (session != null || next == CallState3.DISCONNECTED) {
								setCallState((CallState3) next);
							}
						} else if (next instanceof ScreenShareState) {
							setScreenShareState((ScreenShareState) next);
						} else if (next instanceof Boolean) {
							applyMuteState((Boolean) next);
						} else if (next instanceof CallMessenger) {
							final CallEventListener2 callback = getActiveCallback();
							if (callback != null) {
								callback.onIceStateChanged((CallMessenger) next);
							}
						} else if (next instanceof Call2.StreamEvent || next instanceof Call2.RequestStatus ||
								next instanceof String) {
							final CallEventListener2 callback = getActiveCallback();
							if (callback != null) {
								if (next instanceof Call2.StreamEvent && (Call2.StreamEvent) next == Call2.StreamEvent.REMOTE_STREAM_ADDED) {
									callback.onLocalVideoTrack(session.localVideoTrack);
								} else {
									callback.onCallStarted();
								}
							}
						} else {
							if (next instanceof PendingRequest) {
								final PendingRequest request = (PendingRequest) next;
								handleCommand(request.stream, request.streamId, request.transceiver, request.statsList, request.profile);
							}
						}
					}
				}
			}
		});
	}

	public void setHoldState(BaseVideoView.WindowSize windowMode) {
		if (session != null) {
			session.windowSize = windowMode;
		}
	}

	public void setOrientationPoint(Point orientationPoints) {
		if ((session != null) && hasResources()) {
			// Stored per orientation, only once resources are available.
			session.orientationPoints.put(getResources().getConfiguration().orientation, orientationPoints);
		}
	}

	public void updateVideoStateAsync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				updateVideoState();
			}
		});
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public boolean isTransferring() {
		boolean result = (transferState == TransferState.STARTED) || (transferState == TransferState.ASSOCIATE_OBTAINED);
		// Logged on every call.
		Log.d(TAG, "TRANSFER: isTransferring? (state is " + transferState + ") - returning " + result);
		return result;
	}

	public void stopScreenShare() {
		// Stops showing the share without ending its call: the track is disabled and the
		// associate's video senders removed, then the agent is told hide_screen_share.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				stopLocalVideo(false);
				setScreenShareState(ScreenShareState.DISABLED);
				if ((session != null) && (session.conversation != null) && (session.screenShareCall != null)) {
					final ParamsBuilder paramsBuilder = ParamsBuilder.create();
					paramsBuilder.put("target", session.conversation.getPrimaryManager().getTitle());
					final List params = paramsBuilder.toList();
					session.conversation.sendMessage(session.screenShareCall.getCallId(), null, "hide_screen_share", params);
				}
			}
		});
	}

	public void clearMeetingCode() {
		// Embedded use keeps the meeting code.
		if (!CommunicationFragmentImpl.isEmbedded()) {
			LiveFragment.deviceInfo.put("meetingCode", "");
		}
	}

	public void cancelLive() {
		// Acts only without an AV call. With a connection or during recovery, a reject carrying
		// the stored short code is posted, short code and direction are removed, and the activity
		// finishes; the cancel is reported either way.
		if (!hasActiveStream()) {
			boolean hasPeerConnection = hasPeerConnection();
			if (hasPeerConnection || isRecovering()) {
				setIncoming(false);
				CommunicationFragmentImpl.meetingCode = null;

				executor.execute(new Runnable() {
					@Override
					public void run() {
						CallCancelSender cancelSender = new CallCancelSender();
						cancelSender.postReject(LiveFragment.deviceInfo.get("shortCode"), "");

						LiveFragment.deviceInfo.removeValue("shortCode");
						LiveFragment.deviceInfo.removeValue("direction");
						WeakReference<Activity> activityRef = CommunicationFragmentImpl.activityRef;
						if (activityRef != null) {
							Activity activity = activityRef.get();
							if (activity != null) {
								activity.finish();
							}
						}
					}
				});
			}

			reportLiveState(strings.getString(StringResourceIds.application_universal_message_service_ended), StatusProvider.LiveState.LIVE_CANCELED);
		}

	}

	/**
	 * @return Whether the remote stream has an enabled video track
	 */
	protected boolean hasActiveVideoTrack() {
		// The local stream must hold a video track and the agent's track must exist and be
		// enabled.
		return (session != null) && (session.remoteStream != null) && (!session.remoteStream.videoTracks.isEmpty()) &&
				(session.remoteVideoTrack != null) && session.remoteVideoTrack.enabled();

	}

	public void setPending(boolean pending) {
		this.active = pending;
	}

	void stopLocalVideo(final boolean release) {
		// With release, the capturer, source and helper are disposed and cleared. Without it, only
		// the track is disabled and the associate's video senders removed, so capture can resume
		// later.
		if ((session != null) && (session.captureResources != null) && (session.captureResources.videoTrack != null)) {
			final CaptureResources localVideo = session.captureResources;

			if (release) {
				localVideo.mediaStream = null;
				try {
					localVideo.capturer.stopCapture();
				} catch (InterruptedException e) {
					Log.d(TAG, "Failed to stop local video capturer", e);
				}
				localVideo.capturer.dispose();
				localVideo.videoSource.dispose();
				if (localVideo.surfaceHelper != null) {
					localVideo.surfaceHelper.dispose();
				}

				localVideo.capturer = null;
				localVideo.videoTrack = null;
				localVideo.videoSource = null;
				localVideo.surfaceHelper = null;
			} else {
				localVideo.videoTrack.setEnabled(false);
				removeAssociateVideoSenders();
			}
		}

	}

	void stopServiceIfIdle() {
		// Stops only when no session and no listener remain, after unregistering the audio
		// receivers and clearing the ICE servers.
		if ((session == null) && (callbacks.size() == 0)) {
			AudioRouter.getInstance(appContext).unregisterReceivers();
			ConnectionQualityMonitor.getInstance().clearIceServers();
			this.stopSelf();
		}
	}

	public KycVerifier.VerificationState getVerificationState() {
		return verificationState;
	}

	public boolean isActiveCall() {
		return (session != null) && session.wasConnected;
	}

	public void setPendingMessenger(CallMessenger profile) {
		if (session != null) {
			session.streamMessenger = profile;
		}
	}

	public void resetAgent() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Tells the active screen on the executor, only while a session exists.
				if (session != null) {
					getActiveCallback().onCameraSwitched();
				}
			}
		});
	}

	public String getMeetingCode() {
		return LiveFragment.liveConfig.getMeetingCode();
	}

	public boolean isRemoteVideoOn() {
		return (session != null) && session.remoteVideoOn;
	}

	public void setInteger(Integer value) {
		if (session != null) {
			session.integerValue = value;
		}
	}

	protected void stopCaptureTask() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (session != null) {
					session.stopVideoCapture();
				}
			}
		});
	}

	public String getDisplayName() {

		return CommunicationFragmentImpl.isEmbedded() ? LiveFragment.liveConfig.getMeetingCode() : lastMessage;
	}

	void clearBitmapCache() {
		bitmapCache.clear();
	}

	public String getShortCode() {
		return conversationId;
	}

	public boolean isAppPaused() {
		return (session != null) && session.appPaused;
	}

	public void setUpdateRequest(final MediaConfig config, final CallMessenger messenger) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The pending update is kept on the session until a later step applies it.
				if (session != null) {
					Log.d(TAG, "TRANSFER: setting pending update request: options=" + config + ", req=" + messenger);
					session.pendingConfig = config;
					session.pendingMessenger = messenger;
				}
			}
		});
	}

	@Override
	public void onCallbackDeclined() {

		// The user declined the callback offer. The call ends if the agent wait had already
		// expired, or when the options make a callback mandatory.
		Log.d(TAG, "The end user has rejected the offer of a callback");
		firstCall = true;
		Log.d(TAG, "Can reset agentAssociator");
		CallEventListener2 activeCallback = getActiveCallback();

		if (activeCallback != null) {
			activeCallback.onVideoEnabled();
		}

		if (agentTimedOut) {
			Log.d(TAG, "Waiting for agent has timed out, so ending current call");
			agentTimedOut = false;
			cancelCall();
		}

		if (LiveFragment.uiOptions.callbackMandatory) {
			Log.d(TAG, "Callback mechanism is mandatory (and has been rejected) so ending current call");
			endCall();
		}
	}

	public void clearDetectedFlag() {
		inCall = false;
	}

	public Window2 getParticipantInfo() {
		// The primary manager's window for the AV call's id; null when any part is absent.
		if ((session != null) && (session.conversation != null) && (getCurrentCall() != null) &&
				session.avCall != null) {
			return getCurrentCall().getWindow(session.avCall.getCallId());
		} else {
			Log.d(TAG, "No participant or no AV stream!");
		}

		return null;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public MediaStream getRemoteStream() {
		return session == null ? null : session.remoteStream;
	}

	public boolean hasLocalMedia() {
		return ((this.settings != null) && (this.settings.getParticipant() != null) &&
				(this.settings.getVideoTrack() != null));
	}

	public void setSharing(final boolean sharing) {
		this.sharingFlag = sharing;
	}

	public void syncFragment(final CallEventListener2 listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Re-applies the session's states so a newly shown screen catches up; re-applying
				// CONNECTING re-arms the agent timers. Without a session the share state goes to
				// DISABLED.
				ScreenShareState mediaState = null;
				if (session == null) {
					mediaState = ScreenShareState.DISABLED;
				} else {
					Log.i(TAG, "syncFragmentState...... ");
					setCallState(session.mediaState);
					mediaState = session.screenShareState;
				}

				setScreenShareState(mediaState);
				if (listener != null) {
					listener.onStop();
				}
			}
		});
	}

	@Override
	public void onCallbackInitiated() {
		// The user accepted the callback: the associator leaves the queue and the call ends.
		Log.d(TAG, "The end user has accepted the offer of a callback.. ending current call");
		agentAssociator.leaveQueue();
		firstCall = true;
		Log.d(TAG, "Can reset agentAssociator");
		CallEventListener2 activeCallback = getActiveCallback();

		if (activeCallback != null) {
			activeCallback.onShowControls();
		}

		endCall();
	}

	public void clearDrawPaths() {
		if (session != null) {
			try {
				session.drawPaths.clear();
				session.pendingPaths.clear();
				session.clearedPaths.clear();
			} catch (Exception e) {
				Log.e(TAG, "TRANSFER: Error while clearing draw path list", e);
			}
		}
	}

	public void disposeStreams() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Closes every window of the conversation on the executor.
				final Window2[] streamInfos = getSelectedWindows();

				if ((streamInfos == null) || (streamInfos.length == 0) || (session == null)) {
					Log.d(TAG, "Failed to find streamInfos.");
					return;
				}

				for (Window2 info : streamInfos) {
					info.close();
				}
			}
		});
	}

	@Override
	public void onFailure(int status) {
		// status serves both as a string id for the error report and as the progress value; the
		// error is not shown while the agent shares.
		Log.d(TAG, "Can reset agentAssociator");
		firstCall = true;
		if (!isRemoteSharing()) {
			reportLiveState(strings.getString(status), StatusProvider.LiveState.LIVE_ERROR);
		}
		CallEventListener2 activeCallback = getActiveCallback();

		if (activeCallback != null) {
			activeCallback.onProgressChanged(status);
		}
		endCall();
	}

	public void clearDrawPathsQ() {
		// Unlike clearDrawPaths, the associate's video strokes are kept.
		if ((session != null)) {
			session.drawPaths.clear();
			session.pendingPaths.clear();
		}
	}

	public WindowManager2 getCurrentCall() {
		WindowManager2 participant = null;
		if (session != null) {
			final Conversation conversation = session.conversation;
			if (conversation != null) {
				participant = conversation.getPrimaryManager();
			}
		}

		return participant;
	}

	public boolean isAudioVideo() {
		// Without a conversation the options decide; with one, the conversation's remote media
		// does.
		final Conversation conversation = session.conversation;
		return conversation == null ? LiveFragment.uiOptions.isVideoCapable() &&
				LiveFragment.uiOptions.currentMode == CallMode.AUDIO_VIDEO : ChatUtils.hasRemoteMedia(conversation);
	}

	void relayAppState(final boolean appResume) {
		if ((session != null) && (session.conversation != null)) {
			final ParamsBuilder paramsBuilder = ParamsBuilder.create();
			paramsBuilder.put("target", session.conversation.getPrimaryManager().getTitle());
			final List params = paramsBuilder.toList();
			Log.d(TAG, "Call state:" + getCallState());
			// A disconnected standalone call sends nothing.
			if (CommunicationFragmentImpl.standaloneMode && (getCallState() == CallState3.DISCONNECTED)) {
				Log.d(TAG, "Will not invoke relay command");
			} else {
				session.conversation.sendMessage(null, null,
						appResume ? "app_resume" : "app_pause", params);
			}
		}
	}

	public void setSubtitle(CharSequence subtitle) {
		if (session != null) {
			session.subtitle = subtitle;
		}
	}

	public void clearUserFlag() {
		callbackListener = null;
	}

	@Override
	public void onDismiss() {
		// Only when disconnected and not standalone: the screen retries, and the event handler
		// saves state when the controller is reachable or resets otherwise.
		if (CallState3.DISCONNECTED == getCallState()) {
			if (!CommunicationFragmentImpl.standaloneMode) {
				CallEventListener2 activeCallback = getActiveCallback();

				if (activeCallback != null) {
					activeCallback.onRetry();
				}

				if (hasController()) {
					getEventHandler().saveAndClear(this);
				} else {
					getEventHandler().reset();
				}
			}
		}
	}

	public void clearPathsP() {
		if (session != null) {
			session.drawPaths.clear();
		}
	}

	public VideoSinkProxy getFragmentState() {
		return callLog;
	}

    public boolean isVideoEnabled() {
        return session != null && session.captureResources != null && session.captureResources.videoTrack != null
                && session.captureResources.videoTrack.enabled();
    }

    protected void startRingtone() {
        // Only audio-only and audio-video modes ring. Any alert still running is stopped first,
        // and recovery or test mode stays silent.
        if (CallMode.AUDIO_ONLY.equals(LiveFragment.uiOptions.currentMode) ||
                CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null || vibrator != null) {
                        stopAlerts();

                    }

                    if(isRecovering() || isTestMode())
                        return;

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (isVibrateMode(audioManager)) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                        if (Build.VERSION.SDK_INT >= 26) {
                            // Repeat index 0 loops the pattern until the vibrator is cancelled.
                            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0));
                        } else {
                            vibrator.vibrate(VIBRATE_PATTERN, 0);
                        }
                    } else if (isRingerSilent(audioManager)) {
                        return;
                    } else {
                        // The flag picks the alternate tone; the player loops until stopAlerts.
                        mediaPlayer = MediaPlayer.create(CommunicationService.this,
                                CommunicationFragmentImpl.useAlternateRingtone ?
                                        RawResources.connecting :
                                        RawResources.ring,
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

    public void removeCommunicationFragment(final CommunicationFragmentImpl l) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                communicationFragments.remove(l);

                // The service tries to stop once no fragment remains registered.
                if (communicationFragments.size() == 0) {
                    stopServiceIfIdle();
                }
            }
        });
    }

    @Override
    public void onUpgrade(String userId, String conversationKey) {
        // The conversation key counts as present only when non-empty; the options mirror it.
        if (session != null) {
            session.userId = userId;
            session.conversationKey = conversationKey;
            session.hasConversationKey = false;
            Log.i(TAG, ": setting session state conversation key to : '" + (conversationKey != null ? conversationKey : "") + "'");
            if (conversationKey != null && !conversationKey.isEmpty()) {
                session.hasConversationKey = true;
            }
            LiveFragment.uiOptions.conversationKeyPresent = session.hasConversationKey;
        }

        associateDone = true;

        // During a transfer the new associate's stream is opened by the transfer logic, not here.
        if (isTransferring()) {
            Log.d(TAG, "TRANSFER: onAssociateSuccess suppressing makeOutGoingCall because we are transferring");
        } else {
            startStreamWhenReady();
        }
    }

    public void dismissFragment() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Resets verification, then removes the active screen's fragment.
                verificationState = KycVerifier.VerificationState.NONE;
                mediaSession = null;

                Fragment callFragment = getActiveLayout();

                FragmentManager fragmentManager = callFragment.getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(callFragment);
                    transaction.commit();
                }
            }
        });
    }

    public Window2 getScreenShareStream() {
        if (session == null || session.conversation == null || getCurrentCall() == null || session.screenShareCall == null) {
            Log.i(TAG, "No participant or no SS stream!");

            return null;
        }

        return getCurrentCall().getWindow(session.screenShareCall.getCallId());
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

                // Drops leading entries for another direction, then applies the first matching
                // one.
                while (scenarioQueue.size() > 0 && !isNextCommand(direction)) {
                    scenarioQueue.poll(); //remove the scenario
                }

                if (scenarioQueue.size() > 0) {
                    String scenario = scenarioQueue.getFirst();

                    if (scenario != null && scenario.startsWith(direction)) {
                        // Example: with direction "outgoing", the entry "outgoingX" yields the
                        // configuration "X".
                        String s = scenario.substring(direction.length());

                        Log.i(TAG, "Pop up Scenario Configuration: " + s);
                        localVideoActive = ChatUtils.applyConfiguration(s);

                        if (localVideoActive) {
                            switchToPreview();
                        }
                    }
                }

                if (session == null || session.mediaState == CallState3.DISCONNECTED) {
                    setCallState(CallState3.DISCONNECTED);
                }
            }
        });
    }

    public void popCommunicationFragment() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CommunicationFragmentImpl fr = null;

                try {
                    // The popped fragment becomes the fallback screen; an empty stack is only
                    // logged.
                    fr = (CommunicationFragmentImpl) callbacks.pop();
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
        // The verifier is created once and started on the executor.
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

    public void setCameraSwitching(boolean b) {
        this.cameraSwitching = b;
    }

    @Override
    public Resources getResources() {
        // Before a base context is attached there are no resources to return.
        if (getBaseContext() == null) {
            return null;
        } else {
            return super.getResources();
        }
    }

    @Override
    public void onVerifyStatus() {
        // The verifier reported its status; the status activity, if still open, shows that it is
        // almost done.
        this.verificationState = KycVerifier.VerificationState.VERIFIED_STATUS;

        WeakReference<Activity> activityWeakReference = VerifyStatusActivity.activityRef;

        if (activityWeakReference == null) {
            return;
        }

        Activity activity = activityWeakReference.get();

        if (activity == null) {
            return;
        }

        ((VerifyStatusActivity) activity).showAlmostDone();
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
        return session != null && session.sessionClient != null;
    }

    public void setAutoReconnect(boolean b) {
        this.autoReconnectEnabled = b;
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
    public void onQueuePosition(String s) {
        if (session == null) {
            Log.w(TAG, "Received sse event in wrong state, just ignore it!");
            return;
        }

        try {
            // A non-numeric value becomes -1, which getErrorCode then reports.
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

                // On CONNECTED the current media state is re-applied, so listeners are notified
                // again.
                if (ConnectionState.CONNECTED == connectionState
                        && session != null) {
                    setCallState(session.mediaState);
                }
            }
        });
    }

    public void dispatchCallResult(final AnnotateStreamType s, final AnnotateType annotationType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Posted so the notice reaches the active screen after the current task.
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
                // Nothing happens without a screen capturer.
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
    public void onAvatarReceived(String loadId, String fileId, final Bitmap bitmap) {
        // Cached under the same key getCachedBitmap builds; the active screen is then told.
        bitmapCache.put(loadId + "||" + fileId, bitmap);

        CallEventListener2 callback = getActiveCallback();

        if (callback != null) {
            callback.onRoomJoined();
        }
    }

    public Point getWindowSize() {
        if (session != null && hasResources()) {
            return (Point) session.windowSizes.get(getResources().getConfiguration().orientation);
        } else {
            return null;
        }
    }

    public void toggleHold() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Hold toggle. Resuming clears the pause directives and restores the previous
                // state. Holding saves the state, enters HELD and pauses every window: a visible
                // audiovideo window gets MediaDirective(true, false) while video is paused or
                // remote video is on, every other window (true, true).
                Window2[] streamInfos = getSelectedWindows();

                if (streamInfos == null || streamInfos.length == 0 || session == null) {
                    Log.d(TAG, "Failed to find streamInfos.");
                    return;
                }

                if (getCallState() == CallState3.HELD) {
                    session.heldTitle = null;

                    for (Window2 info : streamInfos) {
                        info.setPauseState(new MediaDirective(false, false));
                    }

                    setCallState(session.previousMediaState);
                    getActiveCallback().onAudioEnabledChanged(false);
                } else {
                    session.heldTitle = getCurrentCall().getTitle();
                    session.saveState();

                    setCallState(CallState3.HELD);
                    getActiveCallback().onAudioEnabledChanged(true);

                    for (Window2 info : streamInfos) {
                        MediaDirective mediaDirective;

                        if (info.isVisible() && "audiovideo".equals(info.getType())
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

    public void setStatusListener(StatusListener callback) {
        this.callbackListener = callback;
    }

    public void setVideoPaused(boolean b) {
        if (session != null) {
            session.videoPaused = b;
        }
    }

    protected boolean isTestMode() {
        return LiveFragment.uiOptions.testMode;
    }

    @Override
    public String getClientKey() {
        return associateName;
    }

    void startConnection(boolean testMode) {
        // One client per session; its listener is kept in audioManager for replays. The pre-test
        // timer is replaced on each call and armed only outside test mode.
        associateDone = testMode;

        ensureSessionState();

        if (session.sessionClient == null) {
            session.connectionState = ConnectionState.CLOSED;
            session.sessionClient = ChatUtils.createClient(this, audioManager = new CommunicationService.SessionStateListener(),
                    getServiceAddress(), getResources());
            session.sessionClient.withMessageHandler(new CommunicationService.EmptyListener());
        }

        if (connectionTimeoutTimer != null) {
            connectionTimeoutTimer.cancel();
            connectionTimeoutTimer = null;
        }

        if (!testMode) {
            connectionTimeoutTimer = new Timer();
            CommunicationService.PreTestTimeoutTask task = new CommunicationService.PreTestTimeoutTask();
            connectionTimeoutTimer.schedule(task, 180000L); // 3 minutes
        }
    }

    public BaseVideoView.WindowSize getWindowMode() {
        return (session == null) ? BaseVideoView.WindowSize.BIG_WINDOW : session.windowSize;
    }

    void initPeerConnectionFactory() {
        // Runs once per service, posted to the executor by onCreate.
        if (this.eglBase == null) {
            this.eglBase = EglBase.create();
            this.eglContext = this.eglBase.getEglBaseContext();
            this.appContext2 = this.getApplicationContext();

            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.getApplicationContext())
                    .setFieldTrials("WebRTC-IntelVP8/Enabled/")
                    .setEnableInternalTracer(true)
                    .createInitializationOptions());
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            AudioDeviceModule audioDeviceModule = createAudioDeviceModule();

            CommunicationService.SoftwareEncoderFactory encoderFactory = new CommunicationService.SoftwareEncoderFactory();
            CommunicationService.LxVideoDecoderFactory decoderFactory = new CommunicationService.LxVideoDecoderFactory();
            this.peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
            Log.d(TAG, "Peer connection factory created.");

            audioDeviceModule.release();
            ConnectionQualityMonitor.getInstance().setCommunicationService(this);
        }
    }

    public void addCommunicationFragment(final CommunicationFragmentImpl l) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Registered on the executor, in order with removals.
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
                Window2[] streamInfos = getSelectedWindows();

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
        // Returns true with no session or conversation, without ending anything. Alone means no
        // managers, or one manager titled like the primary manager. Then the status is reported
        // and the conversation ended at once; DISCONNECTED follows 2 s later on a Timer thread.
        if (session == null || session.conversation == null) {
            return true;
        } else {
            Conversation c = session.conversation;

            boolean isAlone = false;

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
                Timer t = new Timer();

                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setCallState(CallState3.DISCONNECTED);
                    }
                }, 2000L);

                reportLiveState(strings.getString(StringResourceIds.application_universal_message_service_ended), StatusProvider.LiveState.LIVE_ENDED);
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
                // The pushed screen becomes the active one; while associated it is brought up to
                // date.
                callbacks.push(callFragment);

                if (isCallActive2()) {
                    setSpeakerOn(false);
                    syncFragment(null);
                }
            }
        });
    }

    public void setCallLayout(BaseVideoView.ScreenMode screenMode) {
        if (session != null) {
            session.screenMode = screenMode;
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

                // Continues with the queued scenario when one matches and the call is up, or
                // scenarios are kept; otherwise it resets and starts the controller again.
                if (isNextCommand(dir) && (getCallState() != CallState3.DISCONNECTED
                        || LiveFragment.uiOptions.keepScenarios)) {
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
                callController2 = l;
            }
        });
    }

    public void setRemoteRenderer(MceSurfaceViewRenderer renderer) {
        this.localRenderer2 = renderer;
    }

    @Override
    public void setMaxWaitTime(int timeoutMs) {
        this.agentTimeoutMs = timeoutMs;
    }

    public Map<WindowManager2, Boolean> getStreamEnabledMap() {
        if (session == null) {
            return null;
        }
        return session.managerFlags;
    }

    public boolean isLocalVideoEnabled() {
        return session != null && session.localVideoTrack != null && session.localVideoTrack.enabled();
    }

    public void resetScreenShareRequest() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A pending agent request is hidden and dropped; a share still at REQUEST goes
                // back to DISABLED, and without an AV call the call is cancelled.
                if (participantSource != null) {
                    hideScreenShare();
                    participantSource = null;
                }
                ScreenShareState requestState = getVideoShareState();
                if (requestState == null) {
                    return;
                }
                if (requestState.equals(ScreenShareState.REQUEST)) {
                    setScreenShareState(ScreenShareState.DISABLED);
                }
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
    public void onAssociateName(String associateFullName) {
        Log.d(TAG, "TRANSFER: CommunicationService has detected onAssociateFullName: "
                + associateFullName);
        setCallerName(associateFullName);
    }

    public String getConversationId() {
        return session == null ? null : session.heldTitle;
    }

    public boolean isAudioOnlyCall() {
        // Audio-only means both the current and the requested mode are AUDIO_ONLY while the call
        // is not disconnected.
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
        // The order matters: the instance, texts and binder come first, then the executor, whose
        // first task builds the factory.
        super.onCreate();
        instance = this;
        // Texts are looked up through Localisation from here on, in the device's language.
        Localisation.init(getResources(), "Default");
        Log.i(TAG, "##### [Git Version]: Branch = release/20.10.1, Commit = c0b355439e43107f41ac3a6008db2442aa1e5104");
        binder = new LocalBinder();
        executor =
                Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Uncaught task exceptions are logged; the executor replaces a dead worker
                        // thread, so later tasks still run.
                        Thread t = new Thread(r);
                        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread t, Throwable e) {
                                Log.e(TAG, "Uncaught Exception from Executor tasks", e);
                            }
                        });
                        return t;
                    }
                });
        // Built first on the executor, so tasks posted later find the factory.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                initPeerConnectionFactory();
            }
        });
        callController = new CallController(this);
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
        // Shutdown is posted last, so tasks already queued still run.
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
        // START_STICKY lets the system recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "Service Ends");
        // When the task is removed, the conversation's properties are cleared and the connection
        // closed; the session object is kept.
        if (session != null) {
            if (session.conversation != null) {
                session.conversation.addProperties(null);
            }
            if (session.sessionClient != null) {
                session.sessionClient.disconnect();
            }
        }
    }

    @Override
    public void setState(int errorCode) {
        // The error is queued as a scenario first, then handled.
        enqueueCommand("errorScenario" + errorCode);
        handleErrorCode(errorCode);
    }

    public void startScreenShare() {
        Log.d(TAG, "TRANSFER: creating our outgoing screen share stream");
        // The share is built on the executor by ScreenShareStarter.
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
        PeerConnection peerConnection = ((StreamImpl) session.avCall).getCall().getPeerConnection();
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null && "video".equals(sender.track().kind())) {
                peerConnection.removeTrack(sender);
            }
        }
    }

    public void setRemoteVideoListener(BaseVideoView.WindowSize windowSize) {
        if (session != null) {
            session.remoteWindowMode = windowSize;
        }
    }

    @Override
    public void onBackground() {
        Log.d(TAG, "CommunicationService: onBecomeBackground");
        // Capture stops, and the agent is told of the pause unless debug mode is on.
        stopVideoCapturers();
        if (!debugMode) {
            relayAppState(false);
        } else {
            Log.d(TAG, "In requesting screenshare state, so suppressing background relay message");
        }
    }

    void ensureSessionState() {
        // Creates the session only when none exists.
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
    public void onAssociateAssigned(String agentId) {
        // The agent id is stored for startStreamWhenReady, which needs it.
        if (session != null) {
            session.participantId = agentId;
        }
        associateDone = true;
        if (isTransferring()) {
            Log.d(TAG, "TRANSFER: onAssociateSuccess suppressing makeOutGoingCall because we are transferring");
        } else {
            startStreamWhenReady();
        }
    }

    public CallMessenger getOutgoingMessenger() {
        return session == null ? null : session.outgoingMessenger;
    }

    public boolean isConnected() {
        // Connected means the rehydration state is CONNECTED.
        return CallState2.CONNECTED.equals(getCallState3());
    }

    // Detaches every outgoing video track from the screen share call's peer connection.
    protected void removeScreenShareVideoSenders() {
        PeerConnection peerConnection = ((StreamImpl) session.screenShareCall).getCall().getPeerConnection();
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
    public void setClientKey(String status) {
        associateName = status;
    }

    public MediaConfig getMediaConfig() {
        return session == null ? null : session.mediaConfig;
    }

    public void setPendingShare(boolean b) {
        pendingFlag = b;
    }

    @Override
    public void onVerificationResult(StatusProvider.LiveState selectedState) {
        verificationState = KycVerifier.VerificationState.VERIFIED_RESULT;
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
        // Order: status report, conversation teardown, service stop attempt, DISCONNECTED, then
        // the verification result when verification was tied to the share.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setLocalOnHoldState(true);
                reportLiveState(strings.getString(StringResourceIds.application_universal_message_service_ended), StatusProvider.LiveState.LIVE_ENDED);
                endConversation();

                stopServiceIfIdle();

                setCallState(CallState3.DISCONNECTED);

                if (LiveFragment.uiOptions.screenShareHeld
                        && verificationState == KycVerifier.VerificationState.VERIFIED_STATUS) {

                    StatusProvider.LiveState selectedState = StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE;

                    // A flagged share turns the result into canceled instead of incomplete; the
                    // flag is consumed.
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

                // Declined when there is no session; otherwise the request is kept and a DISABLED
                // share moves to REQUEST, starting at once in screen-share mode.
                ScreenShareState requestState = getVideoShareState();
                if (requestState == null) {
                    if (requestStream != null) {
                        requestStream.decline(CallMessenger.MSG_DISALLOW_ADD_STREAM);
                    }
                    return;
                }
                participantSource = requestStream;

                if (requestState.equals(ScreenShareState.DISABLED)) {
                    setScreenShareState(ScreenShareState.REQUEST);
                    if (CallMode.SCREEN_SHARE.equals(LiveFragment.uiOptions.currentMode)) {
                        startScreenShare();
                    }
                }
            }
        });
    }

    public void setLandscapeSize(Point size) {
        if (session != null && hasResources()) {
            int orientation = getResources().getConfiguration().orientation;
            session.landscapeSizes.put(orientation, size);
        }
    }

    @Override
    public void onForeground() {
        // The remote share is marked visible, capture restarts, and the agent hears that the app
        // resumed.
        setRemoteSharingVisible(true);
        startVideoCapturers();
        relayAppState(true);
    }

    void drawAnnotation(List<Map<?, ?>> paths, CallEventListener2 tracker, AnnotateStreamType streamType,
                        AnnotateType scenarioType, int pointCount) {
        // Colour is parsed from "#RRGGBB" text and ratio from a string; each map gives one point,
        // and objectId becomes the label. The tracker hears of the stroke even without a session,
        // and the list is chosen by type and direction.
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

        if (tracker != null) {
            tracker.onCallModeChanged(drawPath);
        }

        if (session == null) {
            return;
        }
        Log.d(TAG, "add drawPath to drawPathList");
        List<DrawPath> items;
        if (AnnotateType.SCREEN_SHARE == scenarioType) {
            items = session.drawPaths;
        } else if (AnnotateType.VIDEO == scenarioType) {
            if (AnnotateStreamType.END_USER == streamType) {
                items = session.pendingPaths;
            } else if (AnnotateStreamType.ASSOCIATE == streamType) {
                items = session.clearedPaths;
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
            session.mainWindowMode = windowSize;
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
                Window2[] streamInfos = getSelectedWindows();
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

    public boolean isNextCommand(String start) {

        // True when the front entry starts with the given prefix.
        return scenarioQueue.size() > 0 &&
                scenarioQueue.getFirst() != null &&
                scenarioQueue.getFirst().startsWith(start);
    }

    public void redrawAllAnnotations() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each non-empty list asks the screen to redraw its strokes.
                if (session.drawPaths.size() > 0) {
                    redrawAnnotations(AnnotateStreamType.END_USER, AnnotateType.SCREEN_SHARE);
                }
                if (session.pendingPaths.size() > 0) {
                    redrawAnnotations(AnnotateStreamType.END_USER, AnnotateType.VIDEO);
                }
                if (session.clearedPaths.size() > 0) {
                    redrawAnnotations(AnnotateStreamType.ASSOCIATE, AnnotateType.VIDEO);
                }
            }
        });
    }

    void storeShortCode(String shortCode) {
        // A null code removes the stored one.
        if (shortCode != null) {
            LiveFragment.deviceInfo.putValue("shortCode", shortCode);
        } else {
            LiveFragment.deviceInfo.removeValue("shortCode");
        }
    }

    @Override
    public void startAuthCallPolling(String code, String type, String signature) {

        // Polls every second on a Timer thread, without limit, until a listener exists to take the
        // request.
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

    /** The communication fragment on top of the stack, which is the active one. */
    public CommunicationFragmentImpl getActiveCallback() {
        // The top of the stack, cast to the fragment type.
        return (CommunicationFragmentImpl) callbacks.peek();
    }

    public boolean isRecovering() {
        return recovering;
    }

    protected boolean queueIfBusy(Object sequence) {
        // Queues the event and reports true while paused.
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
        // The caller name is queued as a scenario, then the scenario is started and the
        // association finished.
        enqueueCommand(callerName);
        sendScenarioInitiatedSuccessEvent();
        finishAssociation();
    }

    public void cancelCall() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Three cases: with an associator, its pending work is cancelled and the call
                // ended; with no session, the queue entry is removed; otherwise a still-waiting
                // call leaves the queue and the conversation is closed. The state ends
                // DISCONNECTED.
                setLocalOnHoldState(true);
                agentTimedOut = false;
                if (agentAssociator != null) {
                    removeCall();
                    endCall();
                    reportLiveState(strings.getString(StringResourceIds.application_universal_message_service_ended), StatusProvider.LiveState.LIVE_CANCELED);
                } else if (session == null) {
                    AgentAssociator.removeFromQueue(getJwt(), getClientKey());
                    reportLiveState(strings.getString(StringResourceIds.application_universal_message_service_ended), StatusProvider.LiveState.LIVE_CANCELED);
                } else {
                    if (CallState3.CONNECTING == session.mediaState
                            || (CallState3.PREVIEW_VIDEO == session.mediaState && getConnectionType() != Call2.CallState2.ESTABLISHED)
                    ) {
                        AgentAssociator
                                .removeFromQueue(getJwt(), getClientKey());
                    }
                    if (session.conversation != null) {
                        try {
                            session.conversation.addProperties(null);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } finally {
                            session.conversation = null;
                        }
                    } else {
                        endCall();
                        reportLiveState(strings.getString(StringResourceIds.application_universal_message_service_ended), StatusProvider.LiveState.LIVE_CANCELED);
                    }
                }
                if (getCallState() != CallState3.DISCONNECTED) {
                    setCallState(CallState3.DISCONNECTED);
                }
            }
        });
    }

    public int getErrorCode() {
        return session == null ? -1 : session.noticeValue;
    }

    public boolean canTransfer() {
        return CommunicationFragmentImpl.forceTransfer || (isRecovering() && getCallState2() == CallState3.DISCONNECTED);
    }

    // Picks the smallest supported capture format that is at least as large as the preferred resolution.
    void chooseCaptureFormat(CameraEnumerator enumerator, String deviceName) {

        List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(deviceName);
        Point preferedSize = ConnectionQualityMonitor.getInstance().getResolution();
        int preferedResolution = preferedSize.x * preferedSize.y;

        Map<Integer, CameraEnumerationAndroid.CaptureFormat> resolutionHashMap = new TreeMap<>();

        // Formats with equal area overwrite one another in the map.
        for (CameraEnumerationAndroid.CaptureFormat format : formats) {
            resolutionHashMap.put(format.width * format.height, format);
        }

        // Example: preferred 1280 x 720 = 921600; areas 307200, 921600 and 2073600 pick 921600.
        // When no area reaches the preferred one, the largest is used; an empty list leaves the
        // size unchanged.
        Integer matchResolution = 0;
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

	public void setFocusPoint(PointF point) {
		if (session != null && this.hasResources()) {
			// Clears every orientation, then stores the point for the current one.
			session.focusPoints.clear();
			if (point != null) {
				int orientation = this.getResources().getConfiguration().orientation;
				session.focusPoints.put(orientation, point);
			}
		}
	}

	public CallState2 getCallState3() {
		return callState2;
	}

	public boolean isCallConnecting() {
		// True with an AV call, or while connecting outside audio-video mode.
		return (this.hasActiveStream()) || (!CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode) && this.getCallState() == CallState3.CONNECTING);
	}
	void reportLiveState(String errorMessage, LiveState newState) {
		// Repeated LIVE_CONNECTING or LIVE_CONNECTED reports are dropped. The notice goes to the
		// active screen or the fallback, with label, avatar and duration; terminal states clear
		// the avatar cache.
		if((newState == LiveState.LIVE_CONNECTING && liveState == LiveState.LIVE_CONNECTING) ||
				(newState == LiveState.LIVE_CONNECTED && liveState == LiveState.LIVE_CONNECTED)) {
			return;
		}
		CallEventListener2 dialog = getActiveCallback();
		CallEventListener2 callback = dialog == null ? activeConversation : dialog;
		String callLabel = session == null ? "" :
			session.callLabel;
		String ticks = session == null ? "" : ChatUtils.formatDuration(session.ticks);
		Bitmap bitmap = getCachedBitmap    (LiveFragment.liveConfig.getImageKey(),
					this.getSessionId());
		CallNotice.show(callback, callLabel, bitmap, ticks, newState, errorMessage);
		liveState = newState;
		if(newState == LiveState.LIVE_ENDED
				|| newState == LiveState.LIVE_ERROR
				|| newState == LiveState.LIVE_CANCELED) {
			clearBitmapCache();
		}
	}

	public void setRemoteVideoEnabled(boolean enabled) {
		if (session != null) {
			session.remoteVideoEnabled = enabled;
		}
	}

	public void endScreenShareStream() {
		Log.d(TAG,"TRANSFER: endScreenShareStream entered..");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if(session == null) {
					Log.e(TAG, ScreenShareStarter.class.getName() + " Connection not available. Please log in again.");
					return;
				}
				// Ends the share call, if any, on the executor.
				Call2 mediaConfig =  session.screenShareCall;
				if(mediaConfig != null) {
					Log.d(TAG,"TRANSFER: endScreenShareStream actually ending the screenShareStream..");
					mediaConfig.setParameters(null);
				}
			}
		});
	}

	void handleScenario(boolean errorenueScenario) {
		// Handle the first scenario from the queue
		if (scenarioQueue.size() > 0) {
			String scenario = scenarioQueue.getFirst();
			Log.i(TAG, "First Scenario : " + scenario);
			String callType = getCallDirection();

			if (scenario != null && scenario.startsWith(callType)) {
				// Example: "outgoingerrorScenario42" minus "outgoing" leaves "errorScenario42";
				// "errorScenario" has 13 letters, so the code is 42.
				scenario = scenario.substring(callType.length());

				if (scenario.startsWith("errorScenario")) {
					Log.i(TAG,  "It is NOT a valid Scenario");
					if (errorenueScenario) {
						scenarioQueue.poll();
						localVideoActive = false;
						clearMediaState();
						this.lastMessage = null;
						callController.start();
					} else {
						// The error code follows the "errorScenario" prefix
						int errorCode = Integer.parseInt(scenario.substring(13));
						handleErrorCode(errorCode);
					}
				} else {
					sendScenarioInitiatedSuccessEvent();
				}
			}
		}
	}

	public void setLocalVideoEnabled(boolean enabled) {
		if (session != null) {
			session.localVideoEnabled = enabled;
		}
	}

	public boolean isConnected2() {
		return connected;
	}

	public VideoSinkProxy getMediaStateListeners() {
		return mediaStateListeners;
	}

    // ---- Members the pieces call on the service and none of them defined, written from their
    // callers.

    /** The key the signalling connection authenticates with; none before the bootstrap gave one. */
    private String getActiveKey() {
        return getServiceAddress();
    }

    /** A new scenario starts with no pending outgoing call or share. */
    private void clearPendingState() {
        outgoingCallPending = false;
        sharePending = false;
    }

    /** Leaving CONNECTING: the callback offer shown while waiting for an agent goes. */
    private void dismissWaitingDialog() {
        if (agentAssociator != null) {
            agentAssociator.dismissCallbackDialog();
        }
    }

    /** The association is complete once the scenario has started: the agent-wait timers stop. */
    private void finishAssociation() {
        associateDone = true;
        if (agentTimer != null) {
            agentTimer.cancel();
            agentTimer = null;
        }
    }

    /** The remote participant shown in the call: the first one, other than the user, with a stream. */
    private WindowManager2 getSelectedParticipant() {
        if (session == null || session.conversation == null) {
            return null;
        }
        WindowManager2 primary = session.conversation.getPrimaryManager();
        for (WindowManager2 manager : session.conversation.getWindowManagers()) {
            if (manager != primary && !manager.getWindows().isEmpty()) {
                return manager;
            }
        }
        return null;
    }

    private Window2 getSelectedStreamInfo() {
        WindowManager2 participant = getSelectedParticipant();
        return participant == null ? null : participant.getWindows().get(0);
    }

    /** The user's own window of the audio video stream. */
    private Window2 getLocalStream() {
        return (session == null || session.avCall == null) ? null : session.avCall.getWindow();
    }

    /** The bearer value of the signalling connection. */
    private String getServiceAddress() {
        return getJwt();
    }

    /** The bearer of the association and signalling: the app's access token, else the meeting's jwt. */
    @Override
    public String getJwt() {
        return AppSettings.isAppConfigured() ? LiveFragment.liveConfig.getAccessToken() : lastMessage;
    }

    /** The subject of the conversation: the call label of the session. */
    private String getSubject() {
        return session == null ? null : session.callLabel;
    }

    public void hideScreenShare() {
        CallEventListener2 callback = getActiveCallback();
        if (callback != null) {
            callback.onScreenShareHidden();
        }
    }

    private boolean isCallTransferred() {
        return callTransferred;
    }

    /** The bundled fake screen-share video is used in test mode instead of the screen. */
    private boolean isFakeCaptureEnabled() {
        return isTestMode();
    }

    /** Every registered listener other than the active one hears of the new state too. */
    private void notifyCallStateChanged(CallState3 state) {
        CallEventListener2 active = getActiveListener();
        // Iterates over a copy, so changes to the stack during notification do not affect the
        // loop.
        for (CallEventListener2 listener : new ArrayList<CallEventListener2>(callbacks)) {
            if (listener != active) {
                listener.onCallStateChanged(state);
            }
        }
    }

    private void onCommandHandled() {
        drainPendingEvents();
    }

    /** While the user's video is not sent, the associate's video senders of the stream carry no track. */
    private void removeAssociateVideoSenders() {
        if (session == null || session.associateCall == null) {
            return;
        }
        PeerConnection peerConnection = ((StreamImpl) session.associateCall).getCall().getPeerConnection();
        if (peerConnection != null) {
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() != null && "video".equals(sender.track().kind())) {
                    peerConnection.removeTrack(sender);
                }
            }
        }
    }

    private void setDynamicData(String data) {
        if (data == null) {
            LiveFragment.deviceInfo.removeValue("dynamicData");
        } else {
            LiveFragment.deviceInfo.put("dynamicData", data);
        }
    }

    /** Whether the current call came from the far end. */
    private boolean incoming;

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    private void setLastCallState(CallState3 state) {
        if (session != null) {
            session.previousMediaState = state;
        }
    }

    private void setRemoteSharingVisible(boolean visible) {
        if (session != null) {
            session.remoteSharing = visible;
        }
    }

    /** A state is ignored while the call is being ignored (declined by the user). */
    private boolean shouldIgnoreState(CallState3 state) {
        // Both overloads depend only on callIgnored, not on the state passed.
        return callIgnored;
    }

    private boolean shouldIgnoreState(ScreenShareState state) {
        return callIgnored;
    }

    /** Connected audio goes to the speaker for video and to the earpiece otherwise. */
    private void updateAudioRouting(CallState3 state) {
        if (appContext == null) {
            return;
        }
        if (CallState3.SHARE_VIDEO == state) {
            AudioRouter.getInstance(appContext).routeToSpeaker();
        } else if (CallState3.CONNECTED_AUDIO == state) {
            AudioRouter.getInstance(appContext).routeToEarpiece();
        }
    }

    private void setRecording(boolean recording) {
        if (session != null) {
            session.recordingActive = recording;
        }
    }

    /** A transfer that failed leaves the call with its current associate. */
    private void handleTransferFailure() {
        transferState = TransferState.NONE;
    }

    private boolean isVideoSharePaused() {
        return getVideoShareState() == ScreenShareState.PAUSED;
    }

    /** The agent's annotations over the ended screen share are dropped. */
    private void clearScreenShareState() {
        if (session != null) {
            session.drawPaths.clear();
            session.screenShareChanged = false;
        }
    }

    /** During a transfer, the stream opened to the new associate. */
    private boolean isNewAssociateStream(Call2 stream) {
        return session != null && stream != null && stream == session.associateCall;
    }

    /** Seconds since the call connected. */
    public long getCallDuration() {
        return session == null ? 0L : session.ticks;
    }

    private void startScreenCapture() {
        if (session != null && session.captureResources != null && session.captureResources.capturer != null) {
            session.captureResources.capturer.startCapture(screenShareWidth, screenShareHeight, captureFps);
        }
    }

    private void onLocalVideoDisabled() {
        CallEventListener2 listener = getActiveListener();
        if (listener != null) {
            listener.onLocalVideoTrack(null);
        }
    }

    /** Whether this side receives the agent's video on the audio video stream. */
    private boolean canReceiveVideo() {
        Window2 window = getLocalStream();
        return window != null && window.getMediaConfig() != null && window.getMediaConfig().isReceivingVideo();
    }

    private void applyMuteState(Boolean muted) {
        setMuted(muted);
    }

    /** The call screens are told whether video is on. */
    private void updateVideoState() {
        CallEventListener2 listener = getActiveListener();
        if (listener != null && isVideoEnabled()) {
            listener.onVideoEnabled();
        }
    }

    /** Once destroyed, the service takes no further work: the executor ends after the queued tasks. */
    private void ignoreEvent() {
        executor.shutdown();
    }

    /** The listeners redraw the annotation paths of the given stream. */
    private void redrawAnnotations(AnnotateStreamType streamType, AnnotateType type) {
        CallEventListener2 listener = getActiveListener();
        if (listener != null) {
            listener.onStatsUpdated(streamType, type);
        }
    }

    /** Ends the call, reporting why it ended. */
    private void endCall(StatusProvider.LiveState state) {
        endCall();
        reportLiveState(null, state);
    }

    /** The video direction of the user's stream once local video is added or removed. */
    private static MediaConfig.Direction resolveVideoDirection(MediaConfig config, boolean add) {
        // Adding gives sendrecv when receiving and sendonly otherwise; removing gives recvonly
        // when receiving and inactive otherwise.
        boolean receiving = config.isReceivingVideo();
        if (add) {
            return receiving ? MediaConfig.Direction.sendrecv : MediaConfig.Direction.sendonly;
        }
        return receiving ? MediaConfig.Direction.recvonly : MediaConfig.Direction.inactive;
    }

    /** Video may be added to a call that came in by phone only when the configuration allows it. */
    private boolean isPstnVideoAllowed() {
        return LiveFragment.uiOptions.pstnVideoAllowed;
    }

    /** The local video track can replace a sender's track once the stream's connection has senders. */
    private boolean isTrackReplacementSupported() {
        if (session == null || session.avCall == null) {
            return false;
        }
        PeerConnection peerConnection = ((StreamImpl) session.avCall).getCall().getPeerConnection();
        return peerConnection != null && !peerConnection.getSenders().isEmpty();
    }

    public VideoTrack getLocalVideoTrack() {
        return session == null ? null : session.localVideoTrack;
    }

    // ---- Members the call screens and video views read and no piece defined, written from them.

    /** Whether the local renderer is held here across screens, once a view has set it up. */
    private boolean rendererEnabled;

    private boolean annotationActive;

    /** Whether the speaker can be chosen on this device and route. */
    private boolean speakerAvailable = true;

    public CharSequence getDisplayText() {
        return session == null ? null : session.displayText;
    }

    public CallState3 getPreviousCallState() {
        return (session == null || session.previousMediaState == null) ? CallState3.DISCONNECTED : session.previousMediaState;
    }

    public MceSurfaceViewRenderer getRemoteRenderer() {
        return localRenderer2;
    }

    public BaseVideoView.WindowSize getRemoteWindowMode() {
        return session == null ? BaseVideoView.WindowSize.BIG_WINDOW : session.remoteWindowMode;
    }

    public void setRemoteVideoSize(Point size) {
        if (session != null) {
            session.remoteVideoSizes.put(getResources().getConfiguration().orientation, size);
        }
    }

    /** The spotlight's focus point for the current orientation. */
    public PointF getSpotlightPosition() {
        return session == null ? null : session.focusPoints.get(getResources().getConfiguration().orientation);
    }

    public boolean hasSharedRenderer() {
        return rendererEnabled && localRenderer != null;
    }

    public void setRendererEnabled(boolean enabled) {
        rendererEnabled = enabled;
    }

    public boolean isAnnotationActive() {
        return annotationActive;
    }

    public void setAnnotationActive(boolean active) {
        annotationActive = active;
    }

    /** Annotation is locked while the app is in the background. */
    public boolean isAnnotationLocked() {
        return isAppPaused();
    }

    /** Tells the agent that the user's annotation starts or stops. */
    public void sendAnnotationState(boolean on) {
        if (session != null && session.conversation != null && session.avCall != null) {
            session.conversation.sendMessage(session.avCall.getCallId(), null, on ? "annotate_start" : "annotate_stop",
                    ParamsBuilder.create().toList());
        }
    }

    public boolean isAudioConnected() {
        return getCallState() == CallState3.CONNECTED_AUDIO;
    }

    public boolean isCallEstablished() {
        return isCallActive();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isFullScreenShare() {
        return LiveFragment.uiOptions.fullScreenShareEnabled;
    }

    /** Dragging the views is locked while the user annotates. */
    public boolean isLocked() {
        return annotationActive;
    }

    /** Media controls are restricted while the call is held. */
    public boolean isMediaRestricted() {
        return getCallState() == CallState3.HELD;
    }

    public boolean isPaused() {
        return isVideoPaused();
    }

    /** A held call keeps the agent's video until it resumes. */
    public boolean isRemoteVideoDeferred() {
        return isHeld();
    }

    public boolean isRemotelyPaused() {
        return session != null && session.remoteMuted;
    }

    public boolean isRinging() {
        return ringing;
    }

    public boolean isScreenSharePaused() {
        return isVideoSharePaused();
    }

    public boolean isScreenSharing() {
        return isVideoShareEnabled();
    }

    public boolean isSpeakerSupported() {
        return speakerAvailable;
    }

    public void setSpeakerAvailable(boolean available) {
        speakerAvailable = available;
    }

    public boolean shouldRouteAudio() {
        return speakerAvailable;
    }

    /** The status strip shows text unless the widget is compact. */
    public boolean isStatusTextEnabled() {
        return !LiveFragment.uiOptions.compactLayout;
    }

    public boolean isStatusSuppressed() {
        return LiveFragment.uiOptions.hideHeader;
    }

    public boolean isStatusBlocked() {
        return LiveFragment.uiOptions.hideAll;
    }

    public boolean isSwapped() {
        return pendingFlag;
    }

    public boolean isVideoDisabled() {
        return getVideoShareState() == ScreenShareState.DISABLED;
    }

    /** Without an active call the controls only show the call. */
    public boolean isViewOnly() {
        return !isCallActive();
    }

    /** Polled by the quality monitor: once the signalling connection is closed, its ICE servers go. */
    public void checkConnectionClosed() {
        // No session also counts as closed.
        if (session == null || session.connectionState == SessionClient.ConnectionState.CLOSED) {
            ConnectionQualityMonitor.getInstance().clearIceServers();
        }
    }
}
