package oracle.live.ui;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import core.live.app.config.LiveConfig;
import core.live.app.config.UiOptions;
import app.live.view.LiveState;
import app.live.call.ActiveCall;
import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.PauseState;
import app.live.call.SessionClient;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import recording.EventType;
import core.live.rtc.event.PauseResume;
import listener.ListenerTag;
import listener.ResponseListener;
import listener.StringEventListener;
import app.conversation.StreamImpl;
import app.call.audio.ChatUtils;

public class CommunicationService extends Service
		implements AnnotationCallback, ShareEventListener, StatusCallbacks, ForegroundTracker.ForegroundListener, ListenerTag {

	private static final String TAG = CommunicationService.class.getCanonicalName();

	// singleton instance of the service
	private static CommunicationService instance;
    private boolean connected;
	private boolean associateDone;

	public class LxVideoDecoderFactory implements VideoDecoderFactory {
		private final VideoDecoderFactory softwareFactory = new SoftwareVideoDecoderFactory();
		private final VideoDecoderFactory decoderFactory;

		public LxVideoDecoderFactory()  {
			Log.d(TAG, "LxVideoDecoderFactory");
			// Decoding always goes through the software factory.
			decoderFactory = softwareFactory;
		}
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

	public void setFocusPoint(PointF point) {
		// With no session or no resources, nothing changes and any earlier focus point stays.
		if (session != null && this.hasResources()) {
			// Keeps at most one focus point, keyed by the current orientation. A null point only
			// clears.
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
		// True whenever a stream is active. Outside AUDIO_VIDEO mode, it is also true while the
		// call state is CONNECTING.
		return (this.hasActiveStream()) || (!CallMode.AUDIO_VIDEO.equals(UiOptions.callMode) && this.getCallState() == CallState3.CONNECTING);
	}

	private LiveState liveState;
	void reportLiveState(String errorMessage, LiveState newState) {
		// Repeated CONNECTING or CONNECTED reports are dropped, so the notice is not re-shown for
		// them. Other states, including repeated terminal ones, are always shown again.
		if((newState == LiveState.LIVE_CONNECTING && liveState == LiveState.LIVE_CONNECTING) ||
				(newState == LiveState.LIVE_CONNECTED && liveState == LiveState.LIVE_CONNECTED)) {
			return;
		}
		CallEventListener2 dialog = getActiveCallback();
		// Prefers the active callback and falls back to the active conversation. Both may be null.
		CallEventListener2 callback = dialog == null ? getActiveConversation() : dialog;
		String callLabel = session == null ? "" :
			session.callLabel;
		String ticks = session == null ? "" : ChatUtils.formatDuration(session.ticks);
		Bitmap bitmap = getCachedBitmap    (LiveConfig.getSiteName(),
					this.getSessionId());
		CallNotice.show(callback, callLabel, bitmap, ticks, newState, errorMessage);
		// Stored only after the notice is shown, so the duplicate check above compares against the
		// last state actually displayed.
		liveState = newState;
		// The bitmap cache is cleared only on terminal states, and only after the notice has used
		// the cached bitmap.
		if(newState == LiveState.LIVE_ENDED
				|| newState == LiveState.LIVE_ERROR
				|| newState == LiveState.LIVE_CANCELED) {
			clearBitmapCache();
		}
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
		CONNECTED_SCREEN_SHARE;
	}

    private String lastMessage = null;

	// Queue of pending scenarios
	private Deque<String> scenarioQueue = new ArrayDeque<>();

	public void setRemoteVideoEnabled(boolean enabled) {
		if (session != null) {
			session.remoteVideoEnabled = enabled;
		}
	}

	public void endScreenShareStream() {
		Log.d(TAG,"TRANSFER: endScreenShareStream entered..");
		// Runs on the executor, so the session is read on that thread. It may have been cleared
		// since this method was called.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if(session == null) {
					Log.e(TAG, ScreenShareTask.class.getName() + " Connection not available. Please log in again.");
					return;
				}
				Call2 mediaConfig =  session.activeCall;
				if(mediaConfig != null) {
					Log.d(TAG,"TRANSFER: endScreenShareStream actually ending the screenShareStream..");
					mediaConfig.setParameters(null);
				}
			}
		});
	}

	boolean localVideoActive = false;

	void handleScenario(boolean errorenueScenario) {
		// Handle the first scenario from the queue
		if (scenarioQueue.size() > 0) {
			String scenario = scenarioQueue.getFirst();
			Log.i(TAG, "First Scenario : " + scenario);
			String callType = getCallDirection();

			// Scenarios for the other call direction are left untouched at the head of the queue.
			if (scenario != null && scenario.startsWith(callType)) {
				// Strips the direction prefix so the remainder can be matched against
				// "errorScenario".
				scenario = scenario.substring(callType.length());

				if (scenario.startsWith("errorScenario")) {
					Log.i(TAG,  "It is NOT a valid Scenario");
					if (errorenueScenario) {
						scenarioQueue.poll();
						localVideoActive = false;
						clearMediaState();
						this.lastMessage = null;
						agentTimer.start();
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

	private boolean pendingFlag;

	private final class CaptureResources {
		private MediaStream mediaStream;
		private SurfaceTextureHelper surfaceHelper;
		private VideoCapturer capturer;
		private VideoTrack videoTrack;
		private VideoSource videoSource;
	}

	public boolean isConnected2() {
		return connected;
	}

	private final class PendingRequest {
		private Call2 stream;
		private String streamId;
		private MediaConfig transceiver;
		private List<Map<?,?>> statsList;
		private CallMessenger profile;
	}

	public VideoSinkHolder getMediaStateListeners() {
		return mediaStateListeners;
	}

	/**
	 * The state of the media session.
	 */
	final class SessionState2 {
		String callLabel = "";
		String participantName = "";
	    boolean callInProgress = false;
	    boolean mediaPaused = false;
		protected Conversation conversation;
		Call2 avCall;
		Call2 shareCall;
		VideoTrack remoteVideoTrack;
		VideoTrack screenTrack;
		ActiveCall activeCall;
		SessionClient sessionClient;
		boolean ready;
		SessionClient.ConnectionState connectionState;

		private String title;
		private String displayName = "Unknown";
		private CallMessenger outgoingMessenger;
		private CallMessenger incomingMessenger;
		private MediaConfig mediaConfig;
		private MediaConfig pendingMediaConfig;
		private CallState3 defaultMediaState;
		/**
		 * The chained assignment starts both defaultMediaState and mediaState at DISCONNECTED.
		 */
		protected CallState3 mediaState = defaultMediaState = CallState3.DISCONNECTED;
		private PauseState pauseInfo;
		private Call2 screenShareCall;
		private boolean pendingRecording;
		private boolean recordingActive;
		private long ticks = 0L;
		private int cameraId = -1;
		private Integer errorCode;
		private boolean initialized = false;
		private String lastScenario;
		private CaptureResources captureResources;
		private SurfaceTextureHelper surfaceTextureHelper;
		private VideoCapturer capturer;
		private VideoSource videoSource;
		private MediaStream remoteStream;
		private AudioTrack audioTrack;
		private AudioSource audioSource;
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
		private boolean wasOnCall;

		private boolean upgradeRequested;
		private boolean downgradeRequested;
		private boolean paused;

		private boolean hasDuplicateStream;

		/**
		 * Screen modes and window sizes are detected once, when this state object is created.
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
		private Map<Integer, Point> localPositions = new HashMap<>();
		private Map<Integer,Point> remotePositions
				= new HashMap<Integer,Point>();
		private Map<Integer,Point> sharePositions
				= new HashMap<Integer,Point>();
		private SparseArray<PointF> focusPoints = new SparseArray<>();
		private List<DrawPath> drawPaths = new ArrayList<DrawPath>();
		private List<DrawPath> pendingPaths = new ArrayList<DrawPath>();
		private List<DrawPath> clearedPaths = new ArrayList<DrawPath>();
		private Map<WindowManager2,Boolean> managerFlags
				= new HashMap<WindowManager2,Boolean>();

		private void incrementTicks() {
			ticks++;
		}

		private void resetTicks() {
			ticks = 0;
		}

		/**
		 * Snapshot of the media state and video flags, taken before a change so they can be
		 * compared or restored later.
		 */
		private void saveState() {
			previousMediaState = mediaState;
			wasConnected = CommunicationService.this.hasActiveVideoTrack();
			wasOnCall = CommunicationService.this.isVideoEnabled();
		}

		private void setMediaState(CallState3 state) {
			mediaState = state;

			// The network quality monitor is told the call ended only on DISCONNECTED, and only
			// after the field is updated. A null state throws here.
			if(state.equals(CallState3.DISCONNECTED)) {
				NetworkQualityMonitor.getInstance().onCallEnded();
			}
		}

		private void startVideoCapture(int width, int height, int frameRate) {
			// No-op until a capturer has been assigned.
			if (capturer != null) {
				capturer.startCapture(width,height,frameRate);
			}
		}

		private void stopVideoCapture() {
			if (capturer != null) {
				try {
					capturer.stopCapture();
				} catch (InterruptedException e) {
					Log.d(TAG,"Exception when stopping video capture: ", e);
				}
			}
		}
	}

	private ForegroundTracker foregroundTracker;
	private MceSurfaceViewRenderer localRenderer;
	private MeetingSessionManager agentTimer;

	SessionState2 session;
    PeerConnectionFactory peerConnectionFactory;
	private EglBase eglBase;
	private EglBase.Context eglContext;
	private ResponseListener responseListener;
	IBinder binder;
	private Timer networkDisconnectTimer;

	private Stoppable callController;
	ExecutorService executor;
	private Vibrator vibrator;
	private MediaPlayer mediaPlayer;

	private boolean cameraSwitching;
    private boolean autoStart;
    private Timer preTestTimer;
    private boolean autoReconnectEnabled;
    private Timer pendingTimer;
    private AgentAssociator agentAssociator;
    private boolean agentTimedOutFlag = false;
	private CallState2 callState2 = CallState2.NONE;
	private TransferState transferState = TransferState.NONE;

	private CameraManager cameraManager = null;
	private String meetingCodeValue;
	private String conversationId;
	private VideoSinkHolder videoSinks = new VideoSinkHolder();
	private VideoSinkHolder mediaStateListeners = new VideoSinkHolder();

    public static final class AnnotationPoint {
		public float x;
		public float y;

		public AnnotationPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	public final class DrawPath {
		public AnnotateStreamType direction;
		public AnnotateType scenarioType;
		public int index = 0;
		public List<AnnotationPoint> annotations = new ArrayList<AnnotationPoint>();
        public String[] annotationIds;
		public int count;
		public float scale;
        public String label;

		public DrawPath(AnnotateStreamType direction, AnnotateType scenarioType,
						int currentPageIndex, List<AnnotationPoint> annotations, int count,
						float scale, String label) {
			this.direction = direction;
			this.scenarioType = scenarioType;
			index = currentPageIndex;
			this.annotations = annotations;
			this.count = count;
			this.scale = scale;
			this.label = label;
		}

        public DrawPath(int currentPageIndex, String[] annotationIds) {
            index = currentPageIndex;
            this.annotationIds = annotationIds;
        }
	}

	public class PreTestTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Closes the pre-test connection only if it is still open, with no active stream and
			// no video share. Otherwise a real call keeps its connection.
			if (session!=null && session.sessionClient!=null && session.connectionState!=SessionClient.ConnectionState.CLOSED && !hasActiveStream() && !isVideoShareEnabled()) {
				try{
					session.sessionClient.disconnect();
					// Marked CLOSED and dropped so the check above skips it if the task fires
					// again.
					session.connectionState = SessionClient.ConnectionState.CLOSED;
					session.sessionClient = null;
				}catch(NullPointerException e){
					Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut. It may has been closed by call end event");
				}
			}
		}
	}

	private class ReconnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG, "End the call since reconnecting timeout");
			// Clears the reference before cancelling, so the timer is no longer treated as
			// pending.
			pendingTimer = null;
			CommunicationService.this.cancelCall();
		}
	}

	private class NetworkDisconnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG, "End the call since networkDisconnect timeout");
			networkDisconnectTimer = null;
			CommunicationService.this.cancelCall();
		}
	}
	public class AgentAssociatorTask extends TimerTask {
        @Override
        public void run() {
            agentAssociator.offerCallbackOnTimeout();
        }
    }

	public class AgentWaitTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG,"WaitingForAgentTimeoutTask running");

			// The timeout is recorded even when the call is kept alive for the callback dialog.
			agentTimedOutFlag = true;
			
			CallEventListener2 ccEventsListener = getActiveCallback();

			// While the callback dialog is visible, the call is not ended, so the user can still
			// pick an option there.
			if (agentAssociator.isDialogShowing()) {
				Log.d(TAG, "WaitingForAgentTimeoutTask: callback dialog is visible, so NOT ending call");
			} else {
				Log.d(TAG,"WaitingForAgentTimeoutTask: callback dialog is not visible, handling timeout normally");
			if (ccEventsListener != null) {
				ccEventsListener.onHideControls();
			}
				cancelCall();
			}
		}
	}

	final class StreamObserver implements StringEventListener {
		private final WindowManager2 participant;

		private StreamObserver(WindowManager2 participant) {
			this.participant = participant;
		}

		@Override
		public void onStringEvent(final EventType state, final String streamId) {

			// Events are handled on the executor rather than on the thread that delivers them.
			executor.execute(new Runnable() {
				@Override
				public void run() {

					// These early returns also skip logTransferState at the end.
					if (streamId == null) {
						Log.d(TAG, "No streamId for onStateChange ");
						return;
					}
					if ( session == null) {
						Log.d(TAG, "No sessionState for onStateChange ");
						return;
					}
					Log.d(TAG, "TRANSFER: Participant State changed : " + participant.getTitle() + " (stream is " + streamId + ")");

					// The first branch handles remote participants; the else branch handles this
					// client's own identity.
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

						// Pause info is taken from the stream only while no duplicate has been
						// seen.
						if (!session.hasDuplicateStream && stream != null) {
							session.pauseInfo = stream.getPauseInfo();
						}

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
							// Only changes to the audio/video call's own stream re-run the added
							// and view-refresh handling.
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
							if (PauseResume.MediaDirectionType.upgrade_downgrade == pauseInfo.getPauseResume().getMode()) {
								Log.d(TAG, "upgrade_downgrade. About to check if video is paused");
								if (pauseInfo.getPauseResume().isHeld()) {
									Log.d(TAG, "video is paused. About to check if remote video track is null");
									// Under a held upgrade/downgrade, remote video is disabled
									// only for "audiovideo" streams.
									if (session.remoteVideoTrack != null && streamType != null && "audiovideo".equals(streamType)) {
										Log.d(TAG, "About to set remoteVideoTrack to false");
										session.remoteVideoTrack.setEnabled(false);
									}
								}
							}
							Log.d(TAG, "Done handling stream_changed");
						} else if (state == EventType.stream_added) {
							Log.d(TAG, "handling stream_added...");
							boolean enabled = stream.getMediaConfig().isSendingVideo();
                            if ("screenshare".equals(stream.getType()) && enabled) {
								// Only one remote screen share is subscribed at a time. A second
								// one is ignored while a participant is set.
								if (getSettings().getParticipant() == null) {
									getSettings().setSource(stream);
									MediaConfig directive = new MediaConfig(MediaConfig.Direction.inactive, MediaConfig.Direction.recvonly);
									ActiveCall activeCall = session.conversation.startCall(null, directive, null);
									getSettings().setParticipant(activeCall);
									// Handlers and listeners are attached before the factory and
									// streams, in this order.
									activeCall.setPeerHandlers(CommunicationService.this, StreamImpl.RemoteTrackType.REMOTE_SCREEN_SHARE);

									CallEventListener2 dialog = getActiveCallback();
									if(dialog != null
											&& dialog instanceof LayoutConfig) {
										LayoutConfig lxDialog = (LayoutConfig) dialog;
										if(lxDialog.getListener() != null) {
											activeCall.setListener(lxDialog.getListener());
										}
									}
									activeCall.setStateListener(new RemoteStreamObserver(CommunicationService.this, activeCall));
									activeCall.initFactory(peerConnectionFactory);
									activeCall.addStreams(null, peerConnectionFactory.createLocalMediaStream("ARDAMS"));
								}
                            }
                            else {
                                handleStreamAdded(participant);
                            }
                            Log.d(TAG, "Done handling stream_added");
						} else if (state == EventType.profile_updated) {
							PauseState pauseInfo = stream.getPauseInfo();
							if (PauseResume.MediaDirectionType.upgrade_downgrade == pauseInfo.getPauseResume().getMode()) {
								// Held: remote video is turned off. If the participant still sends
								// video, the screen track is handed over and the current state
								// re-applied. An inactive video direction drops to
								// CONNECTED_AUDIO.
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
										// Resumed video lifts CONNECTED_AUDIO or PREVIEW_VIDEO to
										// SHARE_VIDEO. Other states are kept.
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
							// Removing the stream that feeds the screen share clears the
							// subscription's parameters. The source and participant references
							// stay set.
							if (getSettings().getSource() != null && streamId.equals(getSettings().getSource().getId())) {
								if (getSettings().getParticipant() != null) {
									getSettings().getParticipant().setParameters(null);
								}
							}
						} else if (state == EventType.stream_active
								&& (getSettings().getSource() == null
										|| !streamId.equals(getSettings().getSource().getId())
										|| getSettings().getParticipant() == null)) {
							// The "ss" or "av" timing key is chosen by whether the stream is the
							// active call's.
							if (session != null && session.activeCall != null && streamId.equals(session.activeCall.getCallId())) {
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
							Log.d(TAG, "recording started ...");
							setRecording(true);
						} else if (state == EventType.recording_ended) {
							Log.d(TAG, "recording ended ...");
							setRecording(false);
						} else if (state == EventType.stream_active) {
							// When the local screen share becomes active, the source window is
							// attached as primary to the subscribing participant.
							if (streamId.equals(getSettings().getParticipantId())) {
								Window2 stream = getSettings().getSource();
								if (stream != null) {
									stream.attach(Window2.WindowMode.primary, getSettings().getParticipant());
								}
							} else if (session != null && session.activeCall != null && streamId.equals(session.activeCall.getCallId())) {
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
					// Runs for every event that passes the null checks, including unmatched event
					// types.
					logTransferState();
				}
			});
		}
	}

}
