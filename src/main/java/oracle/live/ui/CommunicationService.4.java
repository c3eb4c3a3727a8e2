package oracle.live.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import app.live.call.Conversation;
import app.live.call.MediaConfig;
import app.live.call.ShareRequest;
import app.live.call.Window2;
import app.live.call.ConnectionState;
import app.live.call.listener.ListenerHub;
import listener.ListenerTag;
import recording.MediaDirective;
import relay.ParamsBuilder;
import app.conversation.StreamImpl;
import app.live.call.util.CallUtils;
import app.call.audio.Localisation;
import app.live.view.LiveFragment;
import app.resource.ids.DrawableIds;
import app.resource.ids.LargeResourceIdSet;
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
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.VideoTrack;

/**
 * To communicate via this Service, bind to it from an activity.
 */
public class CommunicationService extends Service
        implements AnnotationCallback, ShareEventListener, StatusCallbacks,
                   ForegroundTracker.ForegroundListener, ListenerTag {
    private static final String TAG = CommunicationService.class.getCanonicalName();

    private static boolean debugMode = false;

    private static final Localisation strings = Localisation.getInstance();

    public class AgentAssociatorTask extends TimerTask {
        @Override
        public void run() {
            agentAssociator.showCallbackDialog();
        }

    }
    /**
     * If no agent is found within <code>agentTimeoutMs</code>,
     * agentTimedOut is set to true and the call is ended, unless the callback dialog is visible.
     */
    public class AgentWaitTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "WaitingForAgentTimeoutTask running");
            agentTimedOut = true;

            CallEventListener2 listener = getActiveListener();

            // if the dialog is visible, the timeout text is already displayed so don't end the call now
            if (!agentAssociator.isCallbackDialogVisible()) {
                Log.d(TAG, "WaitingForAgentTimeoutTask: callback dialog is not visible, handling timeout normally");
                if (listener != null) {
                    listener.onAgentTimeout();
                }
                endCall();
            } else {
                Log.d(TAG, "WaitingForAgentTimeoutTask: callback dialog is visible, so NOT ending call");
            }
        }
    }

    public LayoutConfig getCallController(){
        // Assumes callController2 is a LayoutConfig; any other type throws ClassCastException.
        return (LayoutConfig) callController2;
    }



    /**
     * Closes the pre-test connection if no call is using it.
     */
    public class PreTestTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // A call-end event on another thread can clear the connection between these checks and
            // close(); the catch covers that case, and the connection is then left as the call-end
            // path set it.
            CommunicationService service = CommunicationService.this;
            SessionState2 current = service.session;
            if (current != null && current.connection != null) {
                if (current.connectionState != ConnectionState.CLOSED && !service.hasMediaSession() && !isConnectionClosed()) {
                    try {
                        session.connection.close();
                        session.connectionState = ConnectionState.CLOSED;
                        session.connection = null;
                    }
                    catch (NullPointerException e){
                        Log.i(TAG, "Failed to close connection when PreTestConnectionTimeOut. It may has been closed by call end event");
                    }
                }
            }
        }
    }

    private CallController callController;
    private Stoppable callController2;
    private CallStateController eventHandler = new CallStateController();
    private Timer agentTimer;
    private Timer dialogTimer;
    private boolean agentTimedOut = false;
    private AgentAssociator agentAssociator;

    private KycVerifier mediaSession;

    private CallQualityRating callQualityRating;

    private boolean autoStart;

    private String associateName;

    private String conversationKey;

    private String targetId;

    private boolean transferPending;

    private boolean onHold;

    private boolean muted;

    private boolean speakerOn;

    private boolean agentAssociated;

    private boolean callbackRequested;

    private boolean cameraOff;

    private boolean audioMuted;

    private MceSurfaceViewRenderer surfaceRenderer;

    private ShareRequest shareRequest;

    private ListenerHub listenerHub;

    /**
     * volatile because the running flag is read from threads other than the one that sets it.
     */
    private volatile boolean running;

    boolean localVideoActive = false;

    /**
     * Contains the most recent event message from remote party
     */
    private String lastMessage = null;

    private StateTracker callLog = new StateTracker();

    private StateTracker remoteStats = new StateTracker();

    /**
     * Delay before the callback dialog is offered while waiting for an agent.
     */
    private int pollIntervalMs = 15000;

    /**
     * How long to wait for the call to be associated with an agent before
     * the wait times out, in milliseconds
     */
    private int agentTimeoutMs = 180 * 1000;


    /**
     * Listeners of the call. The active one is always on top of the stack
     */
    private Deque<CallEventListener2> callbacks = new ArrayDeque<>();

    protected int captureWidth = 1280;
    protected int captureHeight = 720;
    int captureFps = 30;

    private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    private TransferState transferState = TransferState.NONE;

    private boolean firstCall = true;

    IBinder binder;

    public final class DrawPath {
        public int mode = 0;
        public List<PathPoint> points = new ArrayList<>();
        public String[] labels;
        public DrawTool tool;
        public DrawStyle style;
        public int color;
        public float width;
        public String id;

        /**
         * Label-only path: points stays an empty list and tool, style and id stay null.
         */
        public DrawPath(int mode, String[] labels) {
            this.mode = mode;
            this.labels = labels;
        }

        public DrawPath(DrawTool tool, DrawStyle style, int mode, List<PathPoint> points, int color, float width, String id) {
            this.tool = tool;
            this.style = style;
            this.mode = mode;
            this.points = points;
            this.color = color;
            this.width = width;
            this.id = id;
        }
    }

    public class LocalBinder extends Binder {
        public CommunicationService getService() {
            // Return this instance of CommunicationService so clients can call public methods
            return CommunicationService.this;
        }
    }

    /**
     * Values map back to constants by number. An unknown number gives null.
     */
    public enum CallQualityRating {
        NONE(-1),
        BAD(1),
        GOOD(50),
        EXCELLENT(100);

        private int value;
        private static Map<Integer, CallQualityRating> callQualityRatingMap = new HashMap<>();

        static {
            for(CallQualityRating p: values()) {
                callQualityRatingMap.put(p.getValue(), p);
            }
        }
        CallQualityRating(int value){
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
        public static CallQualityRating getCallQualityRating(int value){
            return callQualityRatingMap.get(value);
        }
        @Override
        public String toString(){
            // Values are unique, so this always finds the constant itself and returns its name.
            return getCallQualityRating(this.value).name();
        }
    }

    public enum ScreenShareState {DISABLED, REQUEST, CONNECTING, PAUSED, ENABLED}
    public enum CallState3 {
        DISCONNECTED,
        CONNECTING,
        CONNECTED_AUDIO,
        HELD,
        PREVIEW_VIDEO,
        SHARE_VIDEO,
        CONNECTED_SCREEN_SHARE
    }

    ExecutorService executor;

    // For WebRTC calls
    PeerConnectionFactory peerConnectionFactory;

    private EglBase eglBase;

    /**
     * The current app context, injected by the managing activity.
     * */
    Context appContext = null;

    SessionState2 session;

    /**
     * True only with a session, a media call, and a local stream whose media config has video
     * enabled.
     */
    protected boolean isRemoteVideoActive() {
        //Abort the operation and return false if the session has no media call
        if (session != null && session.mediaCall == null) {
            return false;
        }
        final Window2 window = getLocalStream();
        return ((session != null) &&
                (session.mediaCall != null)) &&
                (window != null ? window.getMediaConfig() != null && window.getMediaConfig().isVideoEnabled() : false);
    }

    public String getCallerName() {
        return session == null ? "Unknown" : session.callerName;
    }

    public Point getPreviewSize() {
        if (session != null && isVideoAvailable()) {
            // Sizes are kept per orientation; null when there is no session or video, or no entry
            // for the current orientation.
            return (Point) session.previewSizes.get(getResources().getConfiguration().orientation);
        }
        return null;
    }

    public boolean isHeld()
    {
        return onHold;
    }

    public void setCallerName(String callerName) {
        // Null or empty names are ignored so the previous name is kept.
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
        return session == null ? null : session.drawPaths;
    }

    Conversation getConversation() {
        return session != null ? session.conversation : null;
    }
    void setScreenShareState(ScreenShareState screenShareState) {
        // No-op when the state is ignored, unchanged, or PAUSED while still DISABLED; a share must
        // be enabled before it can be paused.
        if (shouldIgnoreState(screenShareState)) return;
        if (session != null) {
            if (session.screenShareState == screenShareState)
                return;
            else if (session.screenShareState == ScreenShareState.DISABLED) {
                if (screenShareState == ScreenShareState.PAUSED)
                    return;
            }
            session.screenShareState = screenShareState;
            // Disabling drops queued share events so none are replayed on the next share.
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
        // The share stream is created on the calling thread before the capture task is queued.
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
                    if (isVideoAvailable()) {
                        DisplayMetrics displayMetrics = CommunicationService.this.getResources().getDisplayMetrics();
                        int height = displayMetrics.heightPixels;
                        // The event carries width over height, e.g. 1080 by 2340 gives about
                        // 0.4615; a zero height falls back to 1.0 to avoid dividing by zero.
                        double aspectRatio = height == 0 ? 1.0 : (double) displayMetrics.widthPixels / height;
                        ParamsBuilder params = ParamsBuilder.create();
                        params.put("target", session.conversation.getLocalParticipant().getId());
                        params.put("aspectRatio", aspectRatio);
                        List list = params.build();
                        session.conversation.sendEvent(session.screenShareCall.getId(), null, "show_screen_share", list);
                    }
                }
            }
        });
    }


    public BaseVideoView.WindowSize getSmallWindowMode() {
        return session == null ? BaseVideoView.WindowSize.SMALL_WINDOW : session.smallWindowMode;
    }

    public StateTracker getRemoteStats() {
        return remoteStats;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setSpeakerOn(boolean audioChannelOn) {
        this.speakerOn = audioChannelOn;
    }

    Bitmap getCachedBitmap(String key, String resourceName) {
        // Keys join both parts with "||", e.g. "a" and "b" give "a||b".
        return bitmapCache.get(key + "||" + resourceName);
    }

    public BaseVideoView.ScreenMode getVideoLayout() {
        return session == null ? BaseVideoView.detectScreenMode() : session.screenMode;
    }

    public boolean isPstnCall() {
        if (session != null) {
            // PSTN if the device info says "1" or the session says so, but never without a
            // session.
            String pstn = LiveFragment.deviceInfo.getValue("pstn");
            return (pstn != null && pstn.equals("1")) || session.pstnCall;
        }
        return false;
    }

    /**
     * agentAssociator is created only while firstCall is true; later calls reuse the existing one.
     */
    public void startCall(final String code, final boolean videoCall) {
        if (firstCall) {
            Log.d(TAG, "Creating new agentAssociator");
            agentAssociator = new AgentAssociator(this);
        }
        String dynamicData = null;
        // Dynamic data is collected only when enabled, not transferred and not standalone. When
        // disabled it is cleared to null; when enabled but transferred or standalone, the previous
        // value is kept.
        if (LiveFragment.uiOptions.dynamicDataEnabled) {
            if (!isCallTransferred()) {
                if (!LayoutConfig.standaloneMode) {
                    dynamicData = new DynamicDataProvider().collect();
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
                // CONNECTING is set first so the agent timers are running before association
                // starts; it also creates the session if there is none.
                setCallState(CallState3.CONNECTING);
                prepareSession(true);
                // A new call starts with no session id, so getSessionId can return null until one
                // is assigned.
                session.sessionId = null;
                session.videoCall = videoCall;
                agentAssociator.associate(code);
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
        if (getActiveLayout() != null && getActiveLayout().getActivity() != null) {
            Intent notificationIntent = new Intent(this, getActiveLayout().getActivity().getClass());
            // The content intent reopens the active layout's activity. Without an active layout
            // and activity no notification is shown and the service is not made foreground.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);
            String channelId = "communication_service"; //only alphanumeric
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Ongoing Call Foreground Service", NotificationManager.IMPORTANCE_MIN);
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            int logoResourceId = DrawableIds.logo;
            Bitmap logoIconBitmap = BitmapFactory.decodeResource(getResources(),
                    logoResourceId);
            Bitmap theme =
                    LayoutConfig.notificationIcon; //use the theme notification icon if set, else the logo above
            Bitmap finalBitmap = theme != null ? theme : logoIconBitmap;
            Icon icon = Icon.createWithBitmap(finalBitmap);
            Notification notification =
                    new Notification.Builder(this, channelId)
                            .setContentTitle(strings.getString(LargeResourceIdSet.notificationTitle))
                            .setSmallIcon(icon)
                            .setContentIntent(pendingIntent)
                            .build();
            // From Android Q the media projection type is passed to startForeground. Both branches
            // use id 1001, so a repeated call replaces the same notification.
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
        // Applied on the executor, after any tasks queued before it, and dropped if there is no
        // session by then.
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
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createLocalMediaStream(l);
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
        if (session != null && isVideoAvailable()) {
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
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(session != null) {
                    Log.d(TAG,"startLocalVideoCapturer: " +
                            captureWidth + "*" + captureHeight);
                    session.startCapture(captureWidth, captureHeight, captureFps);
                }
            }
        });
    }

    public CallState3 getCallState() {

        return session == null ? CallState3.DISCONNECTED : session.callState;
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
            session.connected = on;
        }
    }

    public void startStream() {
        Log.d(TAG, "TRANSFER: we are starting a stream..");
        if (LiveFragment.uiOptions.localCallMode == CallMode.SCREEN_SHARE) {
            startScreenShare(null);
        } else {
            startMediaStream();
        }
    }

    public void updateLocalVideo(final boolean add) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (session == null) return;
                // From preview with audio and video mode (PSTN only when PSTN video is allowed)
                // the local track is readied and a new call is started instead of changing
                // direction; nothing below runs.
                if (session.callState == CallState3.PREVIEW_VIDEO && LiveFragment.uiOptions.localCallMode == CallMode.AUDIO_VIDEO &&
                        (!isPstnCall() || (isPstnCall() && isPstnVideoAllowed()))) {

                    if (session.localVideoTrack != null) {
                        session.localVideoTrack.setEnabled(true);
                        // The track is added only when the stream has no video track yet, so
                        // repeated calls do not add it twice.
                        if (session.localMediaStream.videoTracks.isEmpty()) {
                            session.localMediaStream.addTrack(session.localVideoTrack);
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

                // Only one media update may be in flight; a request made meanwhile is dropped, not
                // queued.
                if (session.updateInProgress) {
                    Log.d(TAG, "TRANSFER: Failed to add/remove video because there is ongoing update");
                    return;
                }

                if (add) {
                    if (session.localVideoTrack != null) {
                        session.localVideoTrack.setEnabled(true);
                        if (isTrackReplacementSupported()) {
                            // The first sender whose track is video or empty gets the local track;
                            // senders that carry other kinds, such as audio, are skipped.
                            for (RtpSender rtpSender : ((StreamImpl) session.mediaCall).getClient().getPeerConnection().getSenders()) {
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
                    // Removing video only disables the track; it stays on the stream and can be
                    // re-enabled.
                    if (session.localVideoTrack != null) {
                        session.localVideoTrack.setEnabled(false);
                        onLocalVideoDisabled();
                    }
                }
                MediaConfig.Direction direction = CallUtils.resolveDirection(t.getMediaConfig(), add);
                t.setMediaConfig(new MediaConfig(t.getMediaConfig().getMediaType(), direction));
                session.mediaCall.sendDirective(new MediaDirective(false, !add,
                        MediaDirective.DirectiveType.upgrade_downgrade));
                // Inactive, or receive-only when this side cannot receive video, falls back to
                // audio. Any other direction, even after a removal, counts as shared video and
                // sends the video_upgrade event.
                if (direction == MediaConfig.Direction.inactive ||
                 (direction == MediaConfig.Direction.recvonly && !canReceiveVideo())) {
                     setCallState(CallState3.CONNECTED_AUDIO);
                } else {
                    setCallState(CallState3.SHARE_VIDEO);
                    ParamsBuilder params = ParamsBuilder.create();
                    params.put("video_upgrade", "true");
                    List list = params.build();
                    session.conversation.sendEvent(session.mediaCall.getId(), null, "video_upgrade",
                            list);
                }
            }
        });
    }

    public String getFormattedCallerName() {
        if (LiveFragment.displayOptions.hideCallerName) {
            // Empty when caller names are hidden, so the UI shows no name.
            return "";
        }
        return CallUtils.formatName(getCallerName());
    }

    protected CallEventListener2 getActiveListener() {
        // The top of the stack is the active listener; null when none is registered.
        return callbacks.peek();
    }

    public boolean isTransferPending() {
        return transferPending;
    }

    public void setAgentAssociated(boolean associated) {
        agentAssociated = associated;
    }

    /**
     * Result by local/remote mode when video or camera is enabled: both AUDIO_VIDEO gives
     * sendrecv, local AUDIO_ONLY gives recvonly, remote AUDIO_ONLY gives sendonly. Any other pair,
     * such as local AUDIO_VIDEO with remote SCREEN_SHARE, gives null, so callers must handle null.
     * With video and camera both disabled, or neither side asking for video, the result is
     * inactive.
     */
    protected MediaConfig.Direction computeMediaDirection() {
        UiOptions options = LiveFragment.uiOptions;
        boolean mediaEnabled = options.isVideoEnabled() || options.isCameraEnabled();
        CallMode localMode = options.localCallMode;
        boolean videoRequested = localMode == CallMode.AUDIO_VIDEO || options.remoteCallMode == CallMode.AUDIO_VIDEO;
        MediaConfig.Direction direction;
        if (mediaEnabled && videoRequested) {
            if (localMode == CallMode.AUDIO_VIDEO && options.remoteCallMode == CallMode.AUDIO_VIDEO) {
                direction = MediaConfig.Direction.sendrecv;
            } else if (localMode == CallMode.AUDIO_ONLY) {
                direction = MediaConfig.Direction.recvonly;
            } else if (options.remoteCallMode == CallMode.AUDIO_ONLY) {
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
        if (session != null && isVideoAvailable()) {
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
                if(session != null) {
                    Log.d(TAG,"startVideoCapturer: " +
                            captureWidth + "*" + captureHeight);
                    session.startCapture(captureWidth, captureHeight, captureFps);
                    l.setVideoTrack(l.service.getLocalVideoTrack());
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

    /**
     * Every state change first cancels any pending agent-wait tasks; cancelling a Timer drops its
     * scheduled tasks, so a stale timeout cannot end a call that has since moved on. dialogTimer
     * is only ever set together with agentTimer, so it is non-null whenever agentTimer is.
     */
    void setCallState(CallState3 state) {
        Timer timer = agentTimer;
        if (timer != null) {
            timer.cancel();
            dialogTimer.cancel();
        }
        // Each entry into CONNECTING restarts the wait: the callback dialog is offered after
        // pollIntervalMs (15000 ms) and the call times out after agentTimeoutMs (180000 ms), both
        // on agentTimer, once each.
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
            // Leaving CONNECTING clears both timers, so the next cancel above is skipped until
            // CONNECTING is entered again.
            agentTimer = null;
            dialogTimer = null;
            if (!LayoutConfig.standaloneMode) {
                dismissWaitingDialog();
            }
        }
        // Listeners and audio routing are told about the state before the ignored-DISCONNECTED
        // check, so they hear it even when the session is left unchanged.
        notifyCallStateChanged(state);
        updateAudioRouting(state);
        if (shouldIgnoreState(state) && CallState3.DISCONNECTED == state) {
            return;
        }
        // The session is created on demand, so any state change can start one.
        if (session == null) {
            session = new SessionState2();
        }
        // Only the three connected states mark the session connected and record the conversation
        // key and the local participant id.
        if (CallState3.CONNECTED_AUDIO == state || CallState3.SHARE_VIDEO == state
                || CallState3.CONNECTED_SCREEN_SHARE == state) {
            setConnected(true);
            Conversation conversation = session.conversation;
            if (conversation != null) {
                setConversationKey(conversation.getKey());
                setTargetId(session.conversation.getLocalParticipant().getId());
            }
        }
        // From API 28 the foreground notification runs only while connected; DISCONNECTED removes
        // it, and CONNECTING, HELD and PREVIEW_VIDEO leave it as it is.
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
        // The previous state must be saved before session.setCallState overwrites it.
        setLastCallState(session.callState);
        session.setCallState(state);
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
        // true also removes the notification.
        stopForeground(true);
    }

    public LayoutConfig getActiveLayout() {
        // The active listener is assumed to be a LayoutConfig; with no listener the default layout
        // is used.
        LayoutConfig layout = (LayoutConfig) getActiveListener();
        return layout == null ? getDefaultLayout() : layout;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    protected void releaseSession() {
        if (callController != null) {
            callController.stop();
        }
    }

    /**
     * Empty without a session, but null while a session has no id yet.
     */
    public String getSessionId() {
        return session == null ? "" : session.sessionId;
    }
}
