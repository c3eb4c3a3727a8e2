package oracle.live.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import oracle.live.api.CommunicationFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import listener.EventMarker;
import oracle.live.api.LiveConfig;
import oracle.live.api.LiveStatusProvider;
import oracle.live.api.StatusCallback;

/**
 * The fragment a host app adds (oracle.live.api.CommunicationFragment.createFragment): it binds
 * CommunicationService, registers itself as the service's communication fragment and active call
 * listener, hands the service to the call widget, and unbinds when it goes.
 */
public class CommunicationFragmentImpl extends CommunicationFragment implements CallEventListener2, Stoppable {

    private static final String TAG = CommunicationFragmentImpl.class.getSimpleName();

    /** Posts the call's notifications; createFragment sets a new one each time. */
    public static LiveNotifier callNotifier;

    /** Geometry of the call widget. */
    public static LayoutConfig layoutConfig = new LayoutConfig();

    /** The fragment created last. */
    public static CommunicationFragmentImpl instance;

    /** Layout updates flagged while an update is running, applied by the service afterwards. */
    public static boolean pendingUpdate, updateActive;

    /** True when the fragment runs in an activity of its own rather than in the host's screen. */
    public static boolean standaloneMode;

    public static boolean useAlternateRingtone, forceTransfer;

    /** The media projection consent the host obtained for screen sharing. */
    public static Intent screenCaptureIntent;

    /** Large icon of the ongoing-call notification; null uses the logo. */
    public static Bitmap notificationIcon;

    public static String meetingCode;

    public static WeakReference<Activity> activityRef;

    /** Caller label shown in the widget. */
    public String label;

    /** The floating call widget, once shown. */
    public CallControlsView callPanel;

    /** The audio panel of a call shown in the big window, opened from the status strip. */
    public CallControlsFragment audioPanel = CallControlsFragment.newInstance();

    /** The video views, and the root view that holds them. */
    public VideoCallFragment videoFragment = new VideoCallFragment();
    public View videoView;

    /** Draws the agent's annotations over other apps while the user shares the screen. */
    public ShareOverlayPresenter annotationController;

    /** Whether a call ended by the user resumes when the fragment comes back. */
    public static boolean autoResume = true;

    private static final int REQUEST_OVERLAY = 1001;
    private static final int REQUEST_SCREEN_CAPTURE = 1002;

    /** A permission or consent request is waiting for its answer. */
    private boolean requestPending;

    private CommunicationService service;

    /** Told of the media of a screen share stream: the agent's shared screen goes to the screen share view. */
    private final CallMarker listener = (event, stream) -> {
        if (videoFragment.screenShareView == null) {
            return;
        }
        if (event == app.live.call.Call2.StreamEvent.REMOTE_STREAM_ADDED && !stream.videoTracks.isEmpty()) {
            org.webrtc.VideoTrack track = stream.videoTracks.get(0);
            track.addSink(service.getRemoteStats());
            app.call.audio.ChatUtils.runOnUiThread(getActivity(), () -> videoFragment.screenShareView.onVideoTrackArrive(track));
        } else if (event == app.live.call.Call2.StreamEvent.REMOTE_STREAM_REMOVED) {
            app.call.audio.ChatUtils.runOnUiThread(getActivity(), () -> videoFragment.screenShareView.release());
        }
    };

    /**
     * Told of the media of the audio video stream: the agent's video track goes to the remote
     * view while the call lasts and is no audio call, and the view goes when the agent's stream
     * is removed; nothing while the video views are not shown. The user's camera track goes to
     * the preview as the call's media says (showLocalVideo).
     */
    private final CallMarker callListener = (event, stream) -> {
        if (videoFragment.endUserView == null) {
            return;
        }
        if (event == app.live.call.Call2.StreamEvent.REMOTE_STREAM_ADDED && !stream.videoTracks.isEmpty()) {
            org.webrtc.VideoTrack track = stream.videoTracks.get(0);
            track.addSink(service.getMediaStateListeners());
            app.call.audio.ChatUtils.runOnUiThread(getActivity(), () -> {
                // A track that comes after the call turned out an audio call is left, as
                // showCallMedia takes down one that came before.
                if (service != null && service.session != null
                        && service.getCallState() != CommunicationService.CallState3.CONNECTED_AUDIO) {
                    videoFragment.associateView.onVideoTrackArrive(track);
                }
            });
        } else if (event == app.live.call.Call2.StreamEvent.REMOTE_STREAM_REMOVED) {
            app.call.audio.ChatUtils.runOnUiThread(getActivity(), () -> videoFragment.associateView.release());
        }
    };
    private EventMarker trackListener;

    /** Holds the call while a phone call is off-hook; told of the call's state through listeners. */
    private CallStateListener callStateListener;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((CommunicationService.LocalBinder) binder).getService();
            Log.d(TAG, "Service connected");
            service.setContext(getContext());
            service.setEventHandler(CommunicationFragmentImpl.this);
            service.addCommunicationFragment(CommunicationFragmentImpl.this);
            service.pushCommunicationFragment(CommunicationFragmentImpl.this);
            callStateListener = CallStateListener.create();
            callStateListener.setCommunicationService(service);
            listeners.add(callStateListener);
            if (callPanel != null) {
                callPanel.attachService(service);
            }
            audioPanel.attachService(service);
            annotationController = new ShareOverlayPresenter(requireActivity());
            annotationController.setService(service);
            listeners.add(annotationController);
            // Without a call running, the bootstrap (configuration, availability, scenario) starts.
            if (!service.isCallActive()) {
                service.startNextScenario(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** The call widget's parts, which hear the service's events through this fragment. */
    private final List<CallEventListener2> listeners = new ArrayList<CallEventListener2>();

    /** The control bar's taps that the service acts on. */
    private final CallControlsListener controls = new CallControlsListener() {
        @Override
        public void onEndCallRequested() {
            service.endCall();
        }

        @Override
        public void onCameraRequested() {
            org.webrtc.VideoTrack camera = service.getLocalVideoTrack();
            service.updateLocalVideo(camera == null || !camera.enabled());
        }

        @Override
        public void onVideoRequested() {
            requestScreenCapture();
        }

        @Override
        public void onScreenShareRequested() {
            requestScreenCapture();
        }
    };

    /** Hands a call event from the service on to the widget's parts. */
    private void forward(java.util.function.Consumer<CallEventListener2> event) {
        for (CallEventListener2 part : new ArrayList<CallEventListener2>(listeners)) {
            event.accept(part);
        }
    }

    @Override public void onCallStateChanged(CommunicationService.CallState3 state) { forward(l -> l.onCallStateChanged(state)); videoFragment.onCallStateChanged(state); showCallMedia(state); }
    /** The service's tick goes to the widget's parts and to the clocks of the video views. */
    @Override
    public void onDurationChanged(long duration) {
        forward(l -> l.onDurationChanged(duration));
        if (videoFragment.endUserView != null) {
            for (BaseVideoView view : new BaseVideoView[] {videoFragment.endUserView, videoFragment.associateView, videoFragment.screenShareView}) {
                view.postTimer(duration);
            }
        }
    }
    @Override public void onScreenShareStateChanged(CommunicationService.ScreenShareState state) { forward(l -> l.onScreenShareStateChanged(state)); showTopBars(state != CommunicationService.ScreenShareState.DISABLED); }
    @Override public void onConnectionChanged(app.live.call.SessionClient.ConnectionState state, app.live.call.SessionClient.ConnectionState previous) { forward(l -> l.onConnectionChanged(state, previous)); }
    @Override public void onRinging() { forward(l -> l.onRinging()); }
    @Override public void onRoomJoined() { forward(l -> l.onRoomJoined()); }
    @Override public void onCallConnected() { forward(l -> l.onCallConnected()); }
    @Override public void onCallStarted() { forward(l -> l.onCallStarted()); }
    @Override public void onCallEnded() { forward(l -> l.onCallEnded()); }
    @Override public void onSpeakerChanged(boolean on) { forward(l -> l.onSpeakerChanged(on)); }
    @Override public void onAudioEnabledChanged(boolean enabled) { forward(l -> l.onAudioEnabledChanged(enabled)); }
    @Override public void onHoldReset() { forward(l -> l.onHoldReset()); }
    @Override public void onMediaUpdated() { forward(l -> l.onMediaUpdated()); }
    @Override public void onVideoEnabled() { forward(l -> l.onVideoEnabled()); }
    @Override public void onTransferStarted() { forward(l -> l.onTransferStarted()); }
    @Override public void onTransferEnded() { forward(l -> l.onTransferEnded()); }
    @Override public void onProgressChanged(int progress) { forward(l -> l.onProgressChanged(progress)); }
    @Override public void onAssociateObtained() { forward(l -> l.onAssociateObtained()); }
    @Override public void onBackPressed() { forward(l -> l.onBackPressed()); }
    @Override public void onCallModeChanged(CommunicationService.DrawPath mode) { forward(l -> l.onCallModeChanged(mode)); }
    @Override public void onCameraSwitched() { forward(l -> l.onCameraSwitched()); }
    @Override public void onClose() { forward(l -> l.onClose()); }
    @Override public void onHideControls() { forward(l -> l.onHideControls()); }
    @Override public void onShowControls() { forward(l -> l.onShowControls()); }
    @Override public void onIceStateChanged(app.live.call.CallMessenger messenger) { forward(l -> l.onIceStateChanged(messenger)); }
    /** A null track: the user's video went (the camera tap turned it off), and so does the preview. */
    @Override public void onLocalVideoTrack(org.webrtc.VideoTrack track) { forward(l -> l.onLocalVideoTrack(track)); if (track == null) onVideoViews(this::hidePreview); }
    /** The camera tap turned the user's video on: the preview shows it. */
    @Override public void onLocalVideoTrackAdded(org.webrtc.VideoTrack track) { showLocalVideo(track); }
    @Override public void onRetry() { forward(l -> l.onRetry()); }
    @Override public void onStatsUpdated(AnnotateStreamType streamType, AnnotateType type) { forward(l -> l.onStatsUpdated(streamType, type)); }
    @Override public void onVideoAdded(app.live.call.MediaConfig config, app.live.call.CallMessenger messenger) { forward(l -> l.onVideoAdded(config, messenger)); }
    @Override public void onVideoRemoved(app.live.call.MediaConfig config, app.live.call.CallMessenger messenger) { forward(l -> l.onVideoRemoved(config, messenger)); }
    @Override public void setAnnotating(boolean annotating, AnnotateType type) { forward(l -> l.setAnnotating(annotating, type)); if (type == AnnotateType.VIDEO) onVideoViews(() -> videoFragment.endUserView.setPreviewMode(annotating)); }
    /** The agent froze the user's video (freeze_customer_stream): the preview holds a still frame until the agent unfreezes it. */
    @Override public void freezeCustomerStream() { onVideoViews(() -> videoFragment.endUserView.saveStateAndHide()); }
    @Override public void unfreezeCustomerStream() { onVideoViews(() -> videoFragment.endUserView.restoreWindowState(true)); }
    @Override public void setNetworkDisconnected(app.live.call.WindowManager2 participant, boolean disconnected) { forward(l -> l.setNetworkDisconnected(participant, disconnected)); }
    @Override public void startScreenShare(String participantId) { forward(l -> l.startScreenShare(participantId)); }

    /** The agent's screen share track (handed again when the agent's media profile changes) goes to the screen share view. */
    @Override
    public void onRemoteScreenTrack(final org.webrtc.VideoTrack track) {
        forward(l -> l.onRemoteScreenTrack(track));
        if (track != null && videoFragment.screenShareView != null) {
            app.call.audio.ChatUtils.runOnUiThread(getActivity(), () -> videoFragment.screenShareView.onVideoTrackArrive(track));
        }
    }

    /** The agent hid the screen share: its view goes. */
    @Override
    public void onScreenShareHidden() {
        forward(l -> l.onScreenShareHidden());
        if (videoFragment.screenShareView != null) {
            app.call.audio.ChatUtils.runOnUiThread(getActivity(), () -> videoFragment.screenShareView.release());
        }
    }

    /**
     * The user's camera track goes to the local preview, and the camera captures; a shown agent's
     * video takes the preview in as its small window, else it floats in the normal screen.
     */
    @Override
    public void showLocalVideo(final org.webrtc.VideoTrack track) {
        if (videoFragment.endUserView != null) {
            videoFragment.endUserView.onVideoTrackArrived(track);
            service.startLocalVideoCapturer();
            onVideoViews(() -> {
                if (videoFragment.associateView.isShown()) {
                    videoFragment.associateView.applyScreenState();
                } else {
                    videoFragment.endUserView.showNormalScreen();
                }
            });
        }
    }

    /**
     * An audio call shows no video views; a video call that sends the user's video shows it in the
     * preview once the call is connected.
     */
    private void showCallMedia(CommunicationService.CallState3 state) {
        app.live.call.Window2 media = service.getParticipantInfo();
        if (state == CommunicationService.CallState3.CONNECTED_AUDIO) {
            onVideoViews(() -> { hidePreview(); videoFragment.associateView.releaseVideoTrack(); videoFragment.associateView.release(); });
        } else if (state == CommunicationService.CallState3.SHARE_VIDEO && media != null
                && media.getMediaConfig().isSendingVideo() && !service.isLocalVideoEnabled()) {
            showLocalVideo(service.getLocalVideoTrack());
        }
    }

    /** The preview goes, and its renderer leaves the camera track. */
    private void hidePreview() {
        videoFragment.endUserView.releaseRemoteTrack();
        videoFragment.endUserView.release();
    }

    /** Runs on the UI thread once the video views are shown. */
    private void onVideoViews(Runnable action) {
        if (videoFragment.endUserView != null) {
            app.call.audio.ChatUtils.runOnUiThread(getActivity(), action);
        }
    }

    /** The video views show their top bars while the screen share is on (as their initRenderer reads it). */
    private void showTopBars(boolean visible) {
        for (BaseVideoView view : new BaseVideoView[] {videoFragment.endUserView, videoFragment.associateView, videoFragment.screenShareView}) {
            if (view != null) {
                view.setControlsVisible(visible);
            }
        }
    }

    public static boolean isEmbedded() {
        return !standaloneMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        activityRef = new WeakReference<Activity>(getActivity());
        Context context = requireContext();
        context.bindService(new Intent(context, CommunicationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** Shows the floating call widget; the service is handed to it once bound. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        callPanel = new CallControlsView(requireActivity());
        View view = callPanel.createView(inflater, container, savedInstanceState);
        callPanel.collectListeners(listeners);
        callPanel.registerCallbacks();
        callPanel.applyLayoutConfig(this);
        callPanel.addCallListener(controls);
        if (service != null) {
            callPanel.attachService(service);
        }
        return view;
    }

    /**
     * The video views (VideoCallFragment), under the widget's parts, and the audio panel go in the
     * widget's root; videoView is the video views' root once shown. After a recreation the restored ones are taken, and the
     * audio panel gets the running service before it restores its state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.fragment.app.FragmentManager children = getChildFragmentManager();
        if (children.findFragmentByTag("audioPanel") != null) {
            videoFragment = (VideoCallFragment) children.findFragmentByTag("video");
            audioPanel = (CallControlsFragment) children.findFragmentByTag("audioPanel");
        } else {
            children.beginTransaction().add(app.res.ids.IdResources.widget, videoFragment, "video")
                    .add(app.res.ids.IdResources.widget, audioPanel, "audioPanel").commitNow();
        }
        audioPanel.attachService(CommunicationService.getInstance());
        callPanel.addOverlayListener(audioPanel);
        listeners.add(audioPanel);
    }

    @Override
    public void onDestroyView() {
        listeners.remove(audioPanel);
        // The audio router, which outlives the screen, lets go of the widget made for this view.
        if (callPanel != null) {
            callPanel.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        videoView = videoFragment.getView();
        // The video views lie under the widget's parts, so its bar and status strip stay in reach.
        if (videoView != null) {
            ViewGroup widget = (ViewGroup) videoView.getParent();
            widget.removeView(videoView);
            widget.addView(videoView, 0);
        }
    }

    @Override
    public void onDestroy() {
        if (service != null) {
            service.popCommunicationFragment();
            service.removeCommunicationFragment(this);
            callStateListener.clearCommunicationService();
            service = null;
        }
        // Bound in onCreate, whether or not the service has connected or is still connected.
        requireContext().unbindService(connection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Applies the configuration's layout to the call widget. */
    public void applyLayout(LiveConfig config, boolean animate) {
        if (callPanel != null) {
            callPanel.refresh();
        }
    }

    /**
     * Each notice of the call's status is posted as a notification and handed to the host when
     * its activity implements StatusCallback.
     */
    @Override
    public void onEventReceived(final CallNotice notice) {
        forward(l -> l.onEventReceived(notice));
        if (callNotifier != null) {
            callNotifier.setStatusListener(notice);
        }
        final Activity host = getActivity();
        if (host instanceof StatusCallback && notice.getStatus() != null) {
            final LiveStatusProvider.CallEndReason status = LiveStatusProvider.CallEndReason.valueOf(notice.getStatus().name());
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((StatusCallback) host).onStatus(new LiveStatusProvider() {
                        @Override
                        public CallEndReason getStatus() {
                            return status;
                        }
                    });
                }
            });
        }
    }

    public boolean isBusy() {
        return requestPending;
    }

    /** Asks the user to let the app draw over other apps, which the screen-share overlay needs. */
    public void requestOverlayPermission() {
        requestPending = true;
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + requireContext().getPackageName())), REQUEST_OVERLAY);
    }

    /** Asks the user's consent to capture the screen. */
    public void requestScreenCapture() {
        requestPending = true;
        MediaProjectionManager manager = (MediaProjectionManager) requireContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    /**
     * The overlay permission leads on to the capture consent; a granted consent starts the screen
     * share, a refused one declines the agent's request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        requestPending = false;
        if (requestCode == REQUEST_OVERLAY) {
            requestScreenCapture();
        } else if (requestCode == REQUEST_SCREEN_CAPTURE && service != null) {
            if (resultCode == Activity.RESULT_OK) {
                screenCaptureIntent = data;
                service.startScreenShare();
            } else {
                service.resetScreenShareRequest();
            }
        }
    }

    /**
     * The identity check's credentials arrived (the identity SDK's address, type and token). The
     * SDK's own capture screen is not part of this library: the status screen opens and the service
     * polls for the verification's status.
     */
    @Override
    public void startAuthPolling(String code, String type, String signature) {
        Activity activity = requireActivity();
        activity.startActivity(new Intent(activity, VerifyStatusActivity.class));
        service.stopCapture();
    }

    /** The call's layout changed (screen mode, audio panel, back): the shown video views lay themselves out again. */
    @Override
    public void release() {
        app.call.audio.ChatUtils.runOnUiThread(getActivity(), () -> {
            BaseVideoView[] views = {videoFragment.endUserView, videoFragment.associateView, videoFragment.screenShareView};
            for (BaseVideoView view : views) {
                if (view != null && view.isShown()) {
                    view.applyLayout();
                }
            }
        });
    }

    public CommunicationService getService() {
        return service;
    }

    /** Told of the media of the screen share stream. */
    public CallMarker getListener() {
        return listener;
    }

    /** Told of the media of the audio video stream. */
    public CallMarker getCallListener() {
        return callListener;
    }

    public EventMarker getTrackListener() {
        return trackListener;
    }
}
