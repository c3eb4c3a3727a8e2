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
import app.live.call.Call;
import app.live.call.CallMessenger;
import app.live.call.CallWindow;
import app.live.call.CallWindowGroup;
import app.live.call.Conversation;
import app.call.audio.Localisation;
import listener.ListenerTag;
import listener.ResponseListener;
import app.live.client.LiveCallbacks;
import app.live.view.StatusProvider;
import app.live.view.LiveConfig;
import app.live.view.LiveFragment;
import app.live.client.view.UiOptions;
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

public class CommunicationService extends Service implements CallEventListener, ShareEventListener, WebAgentEventListener, ForegroundTracker.ForegroundListener, ListenerTag
{
	private final class CaptureResources
	{
		private MediaStream mediaStream;
		private SurfaceTextureHelper surfaceHelper;
		private VideoCapturer capturer;
		private VideoTrack videoTrack;
		private VideoSource videoSource;
	}

	public static enum CallQualityRating
	{
		NONE(-1),
		BAD(1),
		GOOD(50),
		EXCELLENT(100);

		private static Map<Integer, CallQualityRating> callQualityRatingMap = new HashMap<>();
		private int value;

		/**
		 * This block must stay below the map's initializer. Enum constants are built first, then
		 * static fields in order, so the map must exist before it is filled.
		 */
		static
		{
			for (CallQualityRating p : values())
			{
				callQualityRatingMap.put(p.value, p);
			}
		}

		CallQualityRating(int value)
		{
			this.value = value;
		}

		public static CallQualityRating getCallQualityRating(int value)
		{
			// Returns null for a value with no constant, e.g. 0 or 2.
			return callQualityRatingMap.get(value);
		}

		public int getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			// Goes back through the lookup map. Every constant is in it, so this yields the same
			// text as name().
			return (getCallQualityRating(value).name());
		}
	}

	public enum TransferState
	{
		NONE,
		STARTED,
		ASSOCIATE_OBTAINED
	}

	public enum ConnectionState
	{
		NONE,
		USER_TO_CONFFIRM,
		RECONNECTING,
		CONNECTED,
		USER_REJECTED,
		FAILED,
		CLOSED
	}

	public enum CallState
	{
		DISCONNECTED,
		CONNECTING,
		CONNECTED_AUDIO,
		HELD,
		PREVIEW_VIDEO,
		SHARE_VIDEO,
		CONNECTED_SCREEN_SHARE
	}

	private static CommunicationService instance;
	private static final String TAG = CommunicationService.class.getCanonicalName();
	public static final String VERSION = getVersion();
	private static final long[] VIBRATE_PATTERN = new long[] {500, 500};
	private static boolean debugMode = false;
	private static final Localisation strings = Localisation.getInstance();
	private boolean muted;
	private String associateName;
	private boolean connected;
	private boolean inCall;
	protected int screenShareWidth;
	private boolean ringing;
	protected int screenShareHeight;
	private boolean onHold;
	private boolean associated;
	private MceSurfaceViewRenderer mainRenderer;
	private MceSurfaceViewRenderer localRenderer;
	private MceSurfaceViewRenderer previewRenderer;
	private Stoppable callController;
	private StateNotifier stateNotifier;
	private Timer dialogTimer;
	private Timer agentTimeoutTimer;
	private Timer reconnectTimer;
	private Timer keepAliveTimer;
	private Timer connectionTimeoutTimer;
	private KycVerifier kycVerifier;
	private Timer pendingTimer;
	private volatile boolean paused;
	private boolean autoStart;
	private boolean screenSharing;
	private boolean previewEnabled;
	private CallMessenger messenger;
	private CallQualityRating callQualityRating;
	private boolean meetingVerified;
	private Timer durationTimer;
	private boolean callIgnored;
	IBinder binder;
	private boolean autoReconnectEnabled;
	ExecutorService executor;
	private String meetingToken;
	PeerConnectionFactory peerConnectionFactory;
	private String associateId;
	private EglBase eglBase;
	EglBase.Context eglContext;
	private Vibrator vibrator;
	private Context context;
	private MediaPlayer mediaPlayer;
	SessionState session;
	private boolean associateDone;
	private StatusProvider.LiveState liveState;
	private ForegroundTracker foregroundTracker;
	private WebAgentClient webAgentClient;
	private ResponseListener responseListener;
	private LayoutConfig activeConversation;
	private volatile boolean active;
	private ConnectionState connectionState = ConnectionState.NONE;
	private TransferState transferState = TransferState.NONE;
	private Deque<Object> pendingEvents = new ArrayDeque<>();
	private boolean firstCall = true;
	private boolean agentTimedOut = false;
	private CameraManager cameraManager = null;
	private CallbackListener callbackListener = null;
	private String lastMessage = null;
	private volatile KycVerifier.VerificationState verificationState = KycVerifier.VerificationState.NONE;
	private CallState callState = CallState.DISCONNECTED;
	private ParticipantHolder settings = new ParticipantHolder();
	private Set<LayoutConfig> communicationFragments = new HashSet<>();
	private Deque<String> scenarioQueue = new ArrayDeque<>();
	private CallStateController eventHandler = new CallStateController();
	boolean localVideoActive = false;
	private VideoSinkHolder callLog = new VideoSinkHolder();
	private VideoSinkHolder mediaStateListeners = new VideoSinkHolder();
	private VideoSinkHolder remoteStats = new VideoSinkHolder();
	/**
	 * 15000 ms is 15 s.
	 */
	private int pollIntervalMs = 15000;
	/**
	 * 180000 ms is 3 minutes.
	 */
	private int agentTimeoutMs = 180000;
	private Deque<CallViewListener> callbacks = new ArrayDeque<CallViewListener>();
	protected int captureWidth = 1280;
	protected int captureHeight = 720;
	int captureFps = 30;
	private OracleAlertDialog textSnippetDialog = null;
	private Map<String,Bitmap> bitmapCache = new HashMap<String,Bitmap>();
	private LiveCallbacks.Listener liveCallbacksListener = new LiveCallbacks.Listener() {};
	Context appContext = null;

	private CallWindow[] getSelectedWindows()
	{
		if (this.session != null && this.session.conversation != null && this.session.conversation.getWindowGroups() != null)
		{
			final List<CallWindow> windows = new ArrayList<CallWindow>();
			// Windows from all groups are flattened into one array, in group order.
			for (final CallWindowGroup windowGroup : this.session.conversation.getWindowGroups())
			{
				windows.addAll(windowGroup.getWindows());
			}
			return windows.toArray(new CallWindow[0]);
		}
		Log.d(TAG, "No participant is selected");
		// Returns null, not an empty array, when there is no session, conversation or window
		// groups.
		return null;
	}

	private boolean isNotificationVolumeZero(AudioManager audioManager)
	{return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)==0;}

	private void startVideoCapturers() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (session == null)
					return;
				Log.d(TAG, "start localVideoCapturer: " + captureWidth + "*" + captureHeight);

				// Local capture starts unless remote video is on, or unless video is paused while
				// the call is held.
				if (!isRemoteVideoOn() && !(CommunicationService.this.isVideoPaused() && CommunicationService.this
						.getCallState() == CallState.HELD)) {
					session.startVideoCapture(captureWidth, captureHeight, captureFps);
				}
				// The screen share capturer uses its own width and height but the same frame rate
				// as the camera.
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
		this.durationTimer = new Timer();
		// First tick runs at once, then every 1000 ms on the Timer's own thread. The duration is
		// counted in these ticks.
		this.durationTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				final CallViewListener activeCallback = getActiveCallback();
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
		// When queueIfBusy returns true, the session and callback are left untouched.
		if (queueIfBusy(b))
			return;

		if (session != null)
		{
			session.speakerOn = b;
			CallViewListener callback = getActiveCallback();
			if (callback != null)
			{
				callback.onSpeakerChanged(session.speakerOn);
			}
		}
	}

	private boolean isRingerSilent(AudioManager audioManager)
	{
		final int ringerMode  = audioManager.getRingerMode();

		// Counts as silent in vibrate mode too, and in normal mode when the notification stream
		// volume is 0.
		return ringerMode == AudioManager.RINGER_MODE_SILENT
				|| ringerMode == AudioManager.RINGER_MODE_VIBRATE
				|| isNotificationVolumeZero(audioManager);
	}

	private boolean isVibrateMode(AudioManager audioManager)
	{return isRingerSilent(audioManager)&&audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE;}

	private void stopVideoCapturers() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (session == null)
					return;
				// Local capture is left running while remote video is on.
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
		// Every character other than a letter, digit, underscore or hyphen becomes a hyphen, e.g.
		// "My App.v2" gives "My-App-v2".
		return location.replaceAll("[^\\w-]", "-");
	}

	// Version name taken from the build branch after the "heads/release/" prefix
	private static String getVersion()
	{
		// 14 is the length of "heads/release/", so only the text after that prefix is kept.
		return "heads/release/20.10.1".substring(14);
	}

	private void clearEmptyName()
	{
		if (LayoutConfig.instance.label == null || LayoutConfig.instance.label.isEmpty())
		{
			// Only a null label changes, to ""; an empty label stays as it is.
			LayoutConfig.instance.label = "";
		}
	}

	private void updateTimerForState(CallState prevCallState)
	{
		boolean isDisconnected = prevCallState.equals(CallState.DISCONNECTED);
		boolean isConnectedOrSharingOrConnectingForAudio =
				(prevCallState.equals(CallState.CONNECTED_SCREEN_SHARE)) ||
						(prevCallState.equals(CallState.CONNECTED_AUDIO)) ||
						(prevCallState.equals(CallState.SHARE_VIDEO));

		// The null check keeps a second timer thread from starting when the state changes between
		// connected kinds.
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
		if (LayoutConfig.pendingUpdate) {
			// The flag is cleared before applying, so one pending update is applied only once.
			LayoutConfig.pendingUpdate = false;
			getActiveCallController().applyLayout(LiveConfig.getConfig(), true);
		} else if (LayoutConfig.updateActive) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each tick applies any pending layout before checking whether to stop. An
					// update flagged in the last tick is therefore still applied before the timer
					// cancels itself.
					if (LayoutConfig.pendingUpdate) {
						LayoutConfig.pendingUpdate = false;
						CommunicationService.this.getActiveCallController().applyLayout(LiveConfig.getConfig(), true);
					}
					if (!LayoutConfig.updateActive)
						timer.cancel();
				}
			}, 0, 100);
		}
	}

	private void handleError()
	{
		Log.d(TAG, "handleErrorEvent");
		reportLiveState(strings.getString(LargeResourceIdSet.ENDED_ERROR), StatusProvider.LiveState.LIVE_ERROR);
		setCallState(CallState.DISCONNECTED);
		stopLocalVideoTrack();
		if (!isVideoShareEnabled()) {
			// The session is kept while video share is enabled.
			session = null;
		}
		if (UiOptions.showIncompleteVerification && verificationState == KycVerifier.VerificationState.VERIFIED_STATUS) {
			onVerifyResult(StatusProvider.LiveState.LIVE_VERIFICATION_INCOMPLETE);
		}
	}

	private void stopAlerts()
	{
		// The player is released only while it is playing; a stopped player is left as it is.
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying())
		{
			this.mediaPlayer.stop();
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		if (this.vibrator != null)
		{
			this.vibrator.cancel();
			this.vibrator = null;
		}
	}

	private void disconnectIfIdle()
	{
		if (!hasActiveStream())
		{
			setCallState(CallState.DISCONNECTED);
			session = null;
		}
	}

	private void onDisconnectedState(CallState prevCallState)
	{
		// The meeting code is cleared only when sharing is allowed and the call is leaving the
		// disconnected state.
		if (isSharingAllowed() && prevCallState == CallState.DISCONNECTED && getCallState()!= CallState.DISCONNECTED)
			clearMeetingCode();
	}

	// Checks whether the next camera after the current one can be opened
	private boolean canSwitchCamera() {
		String[] names = ((CameraEnumerator) new Camera2Enumerator(appContext)).getDeviceNames();
		if (session == null || session.cameraId == null || session.cameraId.isEmpty()) {
			return false;
		}
		int prevCameraId = Arrays.asList(names).indexOf(session.cameraId);
		// With several cameras this wraps to the next one, e.g. 3 cameras and current index 2 give
		// (2 + 1) % 3 = 0. With a single camera it probes that same camera again. An id not in the
		// list gives index -1, so with several cameras the next one is index 0.
		String nextCameraId = names.length > 1 ? names[(prevCameraId + 1) % names.length] : names[prevCameraId];
		try {
			// Used only as a probe: any exception, such as an unknown or unavailable camera id,
			// makes the switch count as not possible.
			cameraManager.getCameraCharacteristics(nextCameraId);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean matchesActiveCall(Call call) {
		// Compares by reference, not equals(). A match also marks the session as matched. The
		// session must not be null here.
		if (call == session.activeCall) {
			session.callMatched = true;
			return true;
		}
		return false;
	}

	public static CommunicationService getInstance()
	{
		return instance;
	}
}
