package oracle.live.ui;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.SessionClient;
import app.live.call.Window2;
import app.live.call.WindowManager2;
import app.live.call.listener.ConnectionStateListener;
import listener.ListenerTag;
import relay.ParamsBuilder;
import app.call.audio.AudioRouter;
import app.call.audio.ChatUtils;
import app.call.audio.Localisation;
import app.live.view.StatusProvider;
import app.live.view.config.DeviceInfo;
import app.live.view.config.LiveConfig;
import app.live.view.config.UiOptions;
import app.resource.ids.LargeResourceIdSet;

public class CommunicationService extends Service
		implements AnnotationCallback, ShareEventListener, StatusCallbacks, ForegroundTracker.ForegroundListener, ListenerTag {

	public enum CallState2 {
		NONE,
		USER_TO_CONFFIRM,
		RECONNECTING,
		CONNECTED,
		USER_REJECTED,
		FAILED,
		CLOSED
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

	public enum ScreenShareState {
		DISABLED,
		REQUEST,
		CONNECTING,
		PAUSED,
		ENABLED
	}

	public enum TransferState {
		NONE,
		STARTED,
		ASSOCIATE_OBTAINED
	}

	private static final String TAG = CommunicationService.class.getCanonicalName();

	public EglBase.Context getEglContext() {
		return eglContext;
	}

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
		public List<AnnotationPoint> annotations = new ArrayList<>();
		public int count;
		public float scale;
		public String label;
		public String[] annotationIds;

		public DrawPath(int orientation, String[] annotationIds) {
			this.index = orientation;
			this.annotationIds = annotationIds;
		}

		public DrawPath(AnnotateStreamType direction, AnnotateType scenarioType, int index, List<AnnotationPoint> annotations, int count, float scale, String label) {
			this.direction = direction;
			this.scenarioType = scenarioType;
			this.index = index;
			this.annotations = annotations;
			this.count = count;
			this.scale = scale;
			this.label = label;
		}

	}

	/**
	 * Local capture objects. stopLocalVideo(true) disposes and nulls them together.
	 */
	private final class CaptureResources {
		private MediaStream mediaStream;
		private VideoTrack videoTrack;
		private VideoSource videoSource;
		private VideoCapturer capturer;
		private SurfaceTextureHelper surfaceHelper;
	}

	// Command queued until it can be handled
	private final class PendingRequest {
		private Call2 stream;
		private String streamId;
		private MediaConfig transceiver;
		private List<Map<?, ?>> statsList;
		private CallMessenger profile;
	}

	/**
	 * Delegates to the WebRTC software encoders, so only software codecs are offered.
	 */
	public class SoftwareEncoderFactory implements VideoEncoderFactory {
		private final VideoEncoderFactory softwareEncoder = new SoftwareVideoEncoderFactory();

		public SoftwareEncoderFactory() {
			Log.d(TAG, "LxVideoEncoderFactory");
		}

		public VideoEncoder createEncoder(VideoCodecInfo info) {
			return softwareEncoder.createEncoder(info);
		}

		public VideoCodecInfo[] getSupportedCodecs() {
			return softwareEncoder.getSupportedCodecs();
		}
	}

	private static CommunicationService instance;

	private static final Localisation strings = Localisation.getInstance();

	private boolean muted;
	private boolean callStarted;
	private boolean inCall;
	private boolean connected;
	private boolean serviceStarted;
	private MceSurfaceViewRenderer localRenderer;
	private AgentAssociator agentAssociator;
	private AgentTimer agentTimer;
	private Timer delayTimer;
	private Timer timeoutTimer;
	private Timer retryTimer;
	private VerificationSession mediaSession;
	private volatile boolean active;
	private boolean sharingFlag;
	private boolean videoPaused;
	private boolean speakerOn;
	private Timer timer;
	IBinder binder;
	private boolean screenOn;
	ExecutorService executor;
	private String meetingCodeValue;
	PeerConnectionFactory peerConnectionFactory;
	private String conversationId;
	private EglBase.Context eglContext;
	private Vibrator vibrator;
	private MediaPlayer mediaPlayer;
	SessionState2 session;
	private boolean ringing;
	private ServiceHelper serviceHelper;
	private ConnectionStateListener audioManager;
	private LayoutConfig layoutConfig;
	private volatile boolean stopping;
	private CallState2 callState = CallState2.NONE;
	private TransferState transferState = TransferState.NONE;
	private Deque<Object> pendingEvents = new ArrayDeque<>();
	private boolean firstCall = true;
	private boolean agentTimedOut = false;
	private CallbackListener callbackListener = null;
	private String lastMessage = null;
	private volatile VerificationSession.VerificationState verificationState = VerificationSession.VerificationState.NONE;
	private CallSettings settings = new CallSettings();
	private CallLog callLog = new CallLog();
	private Deque<CallEventListener2> callbacks = new ArrayDeque<>();
	private Map<String, Bitmap> bitmapCache = new HashMap<>();
	Context appContext = null;


	boolean hasActiveStream() {
		// True only when both a session and its call exist.
		final boolean result = (session == null) || (session.call == null);
		return !result;
	}

	public boolean canRenderRemote() {
		return (session != null) && session.renderRemote && !isPstnCall() && !isTestMode();
	}


	void sendAnnotation(final AnnotateStreamType direction, final AnnotateType scenarioType, final int orientation, final float scale, final float width, final float height, final List<AnnotationPoint> annotations) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Handle end user annotate!");
				// Null or empty point lists send nothing and store no path.
				if ((annotations != null) && !annotations.isEmpty()) {
					if ((session != null) && (session.conversation != null)) {
						int index = 0;
						List resultAnnotations = new ArrayList();
						for (AnnotationPoint p : annotations) {
							// Points are normalized in place, so the caller's list and the stored
							// DrawPath both end up holding fractions of the view size. For
							// example, x 540 on a width of 1080 becomes 0.5.
							p.x = p.x / width;
							p.y = p.y / height;

							Map item = new HashMap();
							item.put("x", p.x);
							item.put("y", p.y);
							// Only the first item carries orientation, mode, type, colour and
							// ratio. The receiver reads these once for the whole stroke.
							if (index == 0) {
								String _orientation = "portrait";
								// Any orientation other than landscape, including undefined, is
								// reported as portrait.
								if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
									_orientation = "landscape";
								}
								item.put("orientation", _orientation);
								item.put("mode", "draw");
								item.put("annotate_type", scenarioType.getValue());
								// Color.RED is 0xFFFF0000, so this sends "#ffff0000" with alpha
								// first.
								item.put("color", "#" + Integer.toHexString(Color.RED));
								item.put("ratio", scale);
							}
							resultAnnotations.add(item);
							index++;
						}

						// The orientation is stored in the path's index field. Paths for
						// directions other than ASSOCIATE and END_USER are sent but never stored.
						DrawPath path = new DrawPath(direction, scenarioType, orientation, annotations, Color.RED, scale, "");
						if (AnnotateStreamType.ASSOCIATE == direction) {
							session.pathsR.add(path);
						} else if (AnnotateStreamType.END_USER == direction) {
							session.pathsQ.add(path);
						}

						session.conversation.sendMessage(session.call.getCallId(), null, direction.getValue(), resultAnnotations);
					}
				}
			}
		});

	}

	
	private class ReconnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG, "End the call since reconnecting timeout");
			// The reference is cleared before ending the call because this task has already fired.
			pendingTimer = null;
			cancelCall();
		}
	}

	public class PreTestTimeoutTask extends TimerTask {

		@Override
		public void run() {

			// The checks run against a snapshot, but the body uses the live field. The catch
			// treats a NullPointerException as the call-end path having already closed the
			// connection.
			SessionState2 snapshot = session;
			if ((snapshot != null) && (snapshot.client != null)
					&& (snapshot.state != SessionClient.ConnectionState.CLOSED) && !hasActiveStream()
					&& !isVideoShareEnabled()) {

				try {
					session.client.disconnect();
					session.state = SessionClient.ConnectionState.CLOSED;
					session.client = null;
				} catch (NullPointerException e) {
					Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut. It may has been closed by call end event");
				}
			}

		}
	}

	public boolean hasController() {
		return agentTimer.isServiceAvailable();
	}

	public void setAnnotationRenderer(BaseVideoView.ScreenMode screenMode) {

		if (session != null) {
			session.screenMode = screenMode;
			// Changing the screen mode releases the current video source.
			releaseVideoSource();
		}
	}

	void stopLocalVideoTrack() {

		Log.d(TAG, " stopLocalVideoTrack");
		if (session != null) {
			if (hasActiveVideoTrack()) {
				// An active remote video track keeps the capture source alive. Only the media
				// source and track are released below.
				session.keepVideoSource = true;
			}

			if (session.localStream != null) {
				session.stopVideoCapture();
				session.localStream.dispose();
			}

			// The surface helper is disposed on the executor, after the capture stop and stream
			// dispose above.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if ((session != null) && (session.surfaceHelper != null)) {
						session.surfaceHelper.dispose();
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
			session.surfaceHelper = null;
			session.remoteVideoTrack = null;
			session.remoteStream = null;
		}
	}

	protected void resumeCapture() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Outside standalone mode this does nothing. In standalone mode, a set pending
				// flag waits one second on the executor thread, then clears the flag and refreshes
				// the view.
				if (UiOptions.standalone) {
					if (active) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						active = false;
						getActiveCallController().refreshParticipantView();
					}

				}
			}
		});

	}

	public boolean isOptionEnabled() {
		return UiOptions.optionEnabled;
	}

	public void setLocalRenderer(MceSurfaceViewRenderer renderer) {
		localRenderer = renderer;
	}

	public void stopCapture() {
		if (mediaSession == null) {
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// This starts verification polling and status updates. It does nothing while there
				// is no media session.
				mediaSession.startPolling();
				mediaSession.startUpdateVerifyStatus();
			}
		});

	}

	public List<DrawPath> getDrawPaths() {
		// Returns the live list, or null without a session.
		return session == null ? null : session.pathsP;
	}

	public List<DrawPath> getDrawPathsQ() {
		return session == null ? null : session.pathsQ;
	}

	public boolean hasRemoteDisplay() {
		return (session != null) && session.remoteDisplay;
	}

	public void setVideoEnabled(boolean enabled) {
		this.connected = enabled;
	}

	public void syncPreviewState() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Only a PREVIEW_VIDEO state is resolved. Any video direction other than inactive
				// becomes SHARE_VIDEO, otherwise CONNECTED_AUDIO, and no client or call means
				// DISCONNECTED.
				if (getCallState() == CallState3.PREVIEW_VIDEO) {
					if ((session.client != null) && (session.call != null)) {
						if (session.call != null) {
							updateCallState(
									getParticipantInfo().getMediaConfig().getVideoDirection() !=
											MediaConfig.Direction.inactive ? CallState3.SHARE_VIDEO :
													CallState3.CONNECTED_AUDIO);
						}
					} else {
						updateCallState(CallState3.DISCONNECTED);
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
				// Events are replayed in arrival order and dispatched by runtime type. Types not
				// listed here are dropped without notice.
				while (!pendingEvents.isEmpty()) {
					final Object next = pendingEvents.poll();

					if (next != null) {
						if (next instanceof SessionClient.ConnectionState) {
							audioManager.onResponse((SessionClient.ConnectionState) next);
						} else if (next instanceof CallState3) {
							// Queued state changes are skipped once the session is gone, except
							// DISCONNECTED, which must still reach the UI.
							if (session != null || next == CallState3.DISCONNECTED) {
								updateCallState((CallState3) next);
							}
						} else if (next instanceof ScreenShareState) {
							setVideoShareState((ScreenShareState) next);
						} else if (next instanceof Boolean) {
							applyMuteState((Boolean) next);
						} else if (next instanceof CallMessenger) {
							// Callback-bound events are lost if no callback is registered when
							// they are drained.
							final CallEventListener2 callback = getActiveCallback();
							if (callback != null) {
								callback.onIceStateChanged((CallMessenger) next);
							}
						} else if (next instanceof Call2.StreamEvent || next instanceof Call2.StatusEvent ||
								next instanceof String) {
							final CallEventListener2 callback = getActiveCallback();
							if (callback != null) {
								// REMOTE_STREAM_ADDED hands over the local video track. Every
								// other stream or status event, and any String, is treated as call
								// started.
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

	public void setHoldState(BaseVideoView.WindowMode windowMode) {
		if (session != null) {
			session.windowMode = windowMode;
		}
	}

	public void setOrientationPoint(Point orientationPoints) {
		if ((session != null) && hasResources()) {
			// Points are stored per orientation value, so portrait and landscape keep separate
			// entries.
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
		// Both the started and associate-obtained phases count as transferring.
		boolean result = (transferState == TransferState.STARTED) || (transferState == TransferState.ASSOCIATE_OBTAINED);
		Log.d(TAG, "TRANSFER: isTransferring? (state is " + transferState + ") - returning " + result);
		return result;
	}

	public void stopScreenShare() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Local video is disabled but not released, then the remote side is told to hide
				// the share. The message is sent only while a screen share call exists.
				stopLocalVideo(false);
				setVideoShareState(ScreenShareState.DISABLED);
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
		// Embedded mode keeps its meeting code.
		if (!LayoutConfig.isEmbedded()) {
			DeviceInfo.put("meetingCode", "");
		}
	}

	public void cancelLive() {
		// Cancelling only applies while there is no active stream. The canceled state is reported
		// even when there was no peer connection to cancel.
		if (!hasActiveStream()) {
			boolean hasPeerConnection = hasPeerConnection();
			if (hasPeerConnection || isRecovering()) {
				setIncoming(false);
				LayoutConfig.meetingCode = null;

				executor.execute(new Runnable() {
					@Override
					public void run() {
						CallCancelSender cancelSender = new CallCancelSender();
						// The short code is read for the reject before it is removed from
						// DeviceInfo. Reversing these steps would send the reject without its
						// code.
						cancelSender.postReject(DeviceInfo.get("shortCode"), "");

						DeviceInfo.remove("shortCode");
						DeviceInfo.remove("direction");
						// The activity is held weakly and may already be gone.
						WeakReference<Activity> activityRef = LayoutConfig.activityRef;
						if (activityRef != null) {
							Activity activity = activityRef.get();
							if (activity != null) {
								activity.finish();
							}
						}
					}
				});
			}

			reportLiveState(strings.getString(LargeResourceIdSet.liveCanceled), StatusProvider.LiveState.LIVE_CANCELED);
		}

	}

	/**
	 * @return Whether the remote stream has an enabled video track
	 */
	protected boolean hasActiveVideoTrack() {
		// Requires a remote stream with video tracks and an enabled remote track.
		return (session != null) && (session.remoteStream != null) && (!session.remoteStream.videoTracks.isEmpty()) &&
				(session.remoteVideoTrack != null) && session.remoteVideoTrack.enabled();

	}

	public void setPending(boolean pending) {
		this.active = pending;
	}

	void stopLocalVideo(final boolean release) {
		if ((session != null) && (session.captureResources != null) && (session.captureResources.videoTrack != null)) {
			final CaptureResources localVideo = session.captureResources;

			// With release, the capturer, source and helper are disposed and their references
			// nulled. A later call then finds no track and does nothing.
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
		// The service stops only with no session and no registered callbacks. Receivers and ICE
		// servers are released first.
		if ((session == null) && (callbacks.size() == 0)) {
			AudioRouter.getInstance(appContext).unregisterReceivers();
			NetworkQualityMonitor.getInstance().clearIceServers();
			this.stopSelf();
		}
	}

	public VerificationSession.VerificationState getVerificationState() {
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
				if (session != null) {
					getActiveCallback().onCameraSwitched();
				}
			}
		});
	}

	public String getMeetingCode() {
		return meetingCodeValue;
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

	@Override
	public String getDisplayName() {

		return LayoutConfig.isEmbedded() ? LiveConfig.getCode() : lastMessage;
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
				if (session != null) {
					Log.d(TAG, "TRANSFER: setting pending update request: options=" + config + ", req=" + messenger);
					session.pendingConfig = config;
					session.pendingMessenger = messenger;
				}
			}
		});
	}

	@Override
	public void onStart() {

		Log.d(TAG, "The end user has rejected the offer of a callback");
		firstCall = true;
		Log.d(TAG, "Can reset agentAssociator");
		CallEventListener2 activeCallback = getActiveCallback();

		if (activeCallback != null) {
			activeCallback.onVideoEnabled();
		}

		// A timed-out agent wait cancels the call. A mandatory callback also ends it, so both can
		// run.
		if (agentTimedOut) {
			Log.d(TAG, "Waiting for agent has timed out, so ending current call");
			agentTimedOut = false;
			cancelCall();
		}

		if (UiOptions.callbackMandatory) {
			Log.d(TAG, "Callback mechanism is mandatory (and has been rejected) so ending current call");
			endCall();
		}
	}

	public void clearDetectedFlag() {
		inCall = false;
	}

	public Window2 getParticipantInfo() {
		// Returns null unless session, conversation, primary manager and call all exist.
		if ((session != null) && (session.conversation != null) && (getCurrentCall() != null) &&
				session.call != null) {
			return getCurrentCall().getWindow(session.call.getCallId());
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
				ScreenShareState mediaState = null;
				// Without a session the share state is reported as DISABLED. Otherwise the stored
				// call and share states are replayed before the listener is told.
				if (session == null) {
					mediaState = ScreenShareState.DISABLED;
				} else {
					Log.i(TAG, "syncFragmentState...... ");
					updateCallState(session.callState3);
					mediaState = session.screenShareState;
				}

				setVideoShareState(mediaState);
				if (listener != null) {
					listener.onStop();
				}
			}
		});
	}

	@Override
	public void onCallbackAccepted() {
		Log.d(TAG, "The end user has accepted the offer of a callback.. ending current call");
		// The queue is left before the call ends.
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
			// An exception stops the remaining lists from being cleared. It is only logged.
			try {
				session.pathsP.clear();
				session.pathsQ.clear();
				session.pathsR.clear();
			} catch (Exception e) {
				Log.e(TAG, "TRANSFER: Error while clearing draw path list", e);
			}
		}
	}

	public void disposeStreams() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Window2[] streamInfos = getStreamInfos();

				// Nothing is closed when there is no session or no windows.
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
	public void onStateChanged(int status) {
		Log.d(TAG, "Can reset agentAssociator");
		firstCall = true;
		// Errors are not shown as live state while the remote side is sharing. The same resource
		// id still goes to the progress callback.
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
		if ((session != null)) {
			// The R list is left untouched here.
			session.pathsP.clear();
			session.pathsQ.clear();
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
		// Requires a session. Without a conversation the answer comes from configuration: video
		// supported and audio-video mode.
		final Conversation conversation = session.conversation;
		return conversation == null ? UiOptions.supportsVideo() &&
				UiOptions.callMode == CallMode.AUDIO_VIDEO : ChatUtils.hasRemoteMedia(conversation);
	}

	void relayAppState(final boolean appResume) {
		if ((session != null) && (session.conversation != null)) {
			final ParamsBuilder paramsBuilder = ParamsBuilder.create();
			paramsBuilder.put("target", session.conversation.getPrimaryManager().getTitle());
			final List params = paramsBuilder.toList();
			Log.d(TAG, "Call state:" + getCallState());
			// Standalone mode sends no pause or resume once disconnected.
			if (UiOptions.standalone && (getCallState() == CallState3.DISCONNECTED)) {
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
		// Dismissal acts only when disconnected and not standalone. With a controller the call is
		// ended, otherwise closed.
		if (CallState3.DISCONNECTED == getCallState()) {
			if (!UiOptions.standalone) {
				CallEventListener2 activeCallback = getActiveCallback();

				if (activeCallback != null) {
					activeCallback.onRetry();
				}

				if (hasController()) {
					getEventHandler().handleEnd(this);
				} else {
					getEventHandler().handleClose(this);
				}
			}
		}
	}

	public void clearPathsP() {
		if (session != null) {
			session.pathsP.clear();
		}
	}

	public CallLog getFragmentState() {
		return callLog;
	}

}
