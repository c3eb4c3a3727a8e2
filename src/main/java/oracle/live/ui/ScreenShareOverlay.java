/*
 * Shows a full-screen overlay window above other apps while screen sharing and draws annotation
 * lines on it. Service callbacks drive it. onScreenShareToggled adds or removes the overlay and
 * switches the audio mode. onAnnotation redraws every stored screen share path. onDrawPath maps
 * relative points to pixels for the current display and orientation. A DISCONNECTED call state or
 * a DISABLED share state removes the overlay. UI work is posted through CallUiHelper.runOnUiThread
 * with the activity. setService must come before share state, call state and clear callbacks,
 * because their share handling uses the service without a null check.
 */
package oracle.live.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import androidx.fragment.app.FragmentActivity;
import app.signaling.IncomingRequest;
import app.signaling.client.MediaInfo;
import app.signaling.SignalingConnection;
import app.signaling.StreamController;
import app.stream.AudioVideoStream;
import app.call.audio.CallUiHelper;
import java.util.ArrayList;
import java.util.List;
import org.webrtc.VideoTrack;

public class ScreenShareOverlay implements CommunicationListener {

    private final static String TAG = ScreenShareOverlay.class.getName();

    /**
     * Null until setService and after detachService; annotation and toggle handlers return early
     * while it is null.
     */
    private CommunicationService service;

    private Context context;
    private FragmentActivity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private DrawingOverlayView overlayView;

    public ScreenShareOverlay(FragmentActivity activity) {
        this.activity = activity;
        // The window manager and overlay view come from the application context; the activity is
        // kept for UI-thread posting, configuration, bar sizes and display rotation.
        this.context = activity.getApplicationContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        overlayView = new DrawingOverlayView(context);

        layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Window type by API level: above 25 the application overlay type, at 25 the phone
            // type, below that the toast type.
            layoutParams.type = Build.VERSION.SDK_INT > 25 ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                Build.VERSION.SDK_INT == 25 ?
                    WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_TOAST;
        // The overlay takes neither focus nor touches, so input passes to whatever is beneath it.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Translucent format so the screen below shows through around the lines.
        layoutParams.format = PixelFormat.RGBA_8888;
    }

    @Override
    public void onScreenShareState(final CommunicationService.ScreenShareState state) {
        CallUiHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case DISABLED:
                        // Sharing is switched off unless the call is sharing video, but the share
                        // state is reset and the overlay removed in every DISABLED case.
                        if(service.getCallState2() != CommunicationService.CallState2.SHARE_VIDEO) {
                            service.setSharingEnabled(false);
                        }
                        service.resetSharing();
                        removeOverlay();
                        break;
                    case ENABLED:
                        break;
                    case CONNECTING:
                        break;
                    case REQUEST:
                        break;
                    case PAUSED:
                        break;
                    default:
                        Log.d(TAG, "No special handling for screen share state = " + state);
                }
            }
        });
    }

    /**
     * Callbacks below this point, unless a body is shown, are ignored by this overlay.
     */
    @Override public void onConnected() {}
    @Override public void onDisconnect() {}
    @Override public void onReconnecting() {}
    @Override public void onReconnect() {}
    @Override public void onHeld() {}
    @Override public void onResumed() {}
    @Override public void onFinish() {}
    @Override public void onDetached() {}
    @Override public void onInitiate(String s, String s1, String s2) {}
    @Override public void onIncomingRequest(IncomingRequest incomingRequest) {}
    @Override public void onMuted() {}
    @Override public void onError(int i) {}
    @Override public void onStreamStateChanged(StreamController streamController, boolean b) {}
    @Override public void onMediaStateChanged(MediaInfo mediaInfo, IncomingRequest incomingRequest) {}
    @Override public void onConnectionChanged(SignalingConnection.ConnectionState connectionState, SignalingConnection.ConnectionState connectionState1) {}
    @Override public void onDuration(long l) {}
    @Override public void onStatus(String s) {}
    @Override public void onRemoteKind(AudioVideoStream.RemoteKind remoteKind) {}
    @Override public void onPause() {}
    @Override public void onResume() {}
    @Override public void onMediaUpdate(MediaInfo mediaInfo, IncomingRequest incomingRequest) {}
    @Override public void onUpdateRequest(IncomingRequest incomingRequest) {}
    @Override public void onCallStarted() {}
    @Override public void onCallEnded() {}
    @Override public void onMute() {}
    @Override public void onUnmute() {}
    @Override public void onRecordStart() {}
    @Override public void onRecordStop() {}
    @Override public void onVideoStart() {}
    @Override public void onVideoStop() {}
    @Override public void onSpeakerChanged(boolean b) {}
    @Override public void onBackground() {}
    @Override public void onCallEvent(CallEvent callEvent) {}
    @Override public void onLocalVideoTrack(VideoTrack videoTrack) {}
    @Override public void onRemoteVideoTrack(VideoTrack videoTrack) {}
    @Override public void onVideoTrack(VideoTrack videoTrack) {}
    @Override public void onVideoToggled(boolean enabled) {}
    @Override public void onAudioToggled(boolean enabled) {}
    @Override public void onSessionClosed() {}

    protected void stopSharing() {

        // The flag is cleared before capture stops, and the overlay is removed last.
        service.setSharingEnabled(false);
        service.stopScreenCapture();
        removeOverlay();
    }

    protected void startSharing() {

        service.setSharingEnabled(true);
        // addOverlay clears old lines, so each start begins with an empty drawing.
        addOverlay();
    }

    @Override public void onScreenShareReady() {}

    @Override
    public void onAnnotation(CallEventListener communicationListener, AnnotateType annotateType) {
        // Only annotations for the screen share source are handled.
        if (service == null || AnnotateType.SCREEN_SHARE != annotateType) {
            return;
        }
        final List<CommunicationService.DrawPath> paths;
        if (service.getScreenSharePaths() == null) {
            paths = null;
        } else {
            // The list is copied before posting, so the UI-thread loop works on the paths present
            // at this call.
            paths = new ArrayList<>(service.getScreenSharePaths());
        }
        CallUiHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // Clearing first makes this a full redraw instead of adding to the lines already
                // shown.
                overlayView.clearPaths();
                if (paths != null) {
                    for (CommunicationService.DrawPath drawPath : paths) {
                        // Each path is filtered and converted again by onDrawPath, which posts its
                        // own draw.
                        onDrawPath(drawPath);
                    }
                }

            }
        });
    }

    /**
     * Maps the relative points of a screen share annotation to screen pixels and draws them.
     */
    @Override
    public void onDrawPath(final CommunicationService.DrawPath drawPath) {
        if (service == null || AnnotateType.SCREEN_SHARE != drawPath.source) {
            Log.d(TAG, "drawPath.annotateType = " + drawPath.source.getValue());
            return;
        }
        int orientation = this.activity.getResources().getConfiguration().orientation;

        // Only paths whose pathId equals the current configuration orientation value are drawn;
        // others are logged and dropped.
        if (drawPath.pathId != orientation) {
            Log.d(TAG, "drawPath.orientation = " + drawPath.pathId);
            return;
        }

        // Bar heights start at the helper's values and are zeroed below when the overlay size
        // shows a bar is not taking space.
        int navBarHeight = CallUiHelper.getNavigationBarHeight(this.activity);
        int statusBarHeight = CallUiHelper.getStatusBarHeight(this.activity);
        Point outSize = new Point();
        this.windowManager.getDefaultDisplay().getRealSize(outSize);
        final int w = outSize.x;
        final int h = outSize.y;
        // The overlay's current size is compared with the full display size to find which bars it
        // leaves out.
        int x = overlayView.getWidth();
        int y = overlayView.getHeight();

        if (this.activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            // Portrait example with a 2400-pixel display: an overlay 2400 high zeroes both; 2400
            // minus the navigation bar zeroes only the status bar; 2400 minus the status bar
            // zeroes only the navigation bar; any other height keeps both.
            if (y == h) {
                navBarHeight = 0;
                statusBarHeight = 0;
            } else if (y + navBarHeight == h) {
                statusBarHeight = 0;
            } else if (y + statusBarHeight == h) {
                navBarHeight = 0;
            }
        } else if (this.activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {

            // In landscape, full height drops the status bar offset and full width drops the
            // navigation bar offset.
            if (y == h) {
                statusBarHeight = 0;
            }

            if (x == w) {
                navBarHeight = 0;
            }
        }

        final List<CommunicationService.AnnotationPoint> points = new ArrayList<>();
        for (CommunicationService.AnnotationPoint point : drawPath.points) {
            // Point coordinates are fractions of the display; e.g. 0.5 on a 1080-wide display
            // gives 540.
            float newX = point.width * w;
            if (Build.VERSION.SDK_INT >= 25) {
                if (CallUiHelper.hasNavigationBar(this.activity)) {
                    if (this.activity.getWindowManager().getDefaultDisplay().getRotation() ==
                            Surface.ROTATION_270) {
                        // On API 25 and later, with a navigation bar and the display rotated 270
                        // degrees, x is shifted left by the navigation bar height.
                        newX = newX - navBarHeight;
                    }
                }
            }
            // e.g. 0.25 on a 2400-high display with an 80-pixel status bar gives 520.
            float newY = point.height * h - statusBarHeight;
            points.add(new CommunicationService.AnnotationPoint(newX, newY));
        }
        // A ratio below 1 is taken as a fraction of display height and written back in pixels;
        // e.g. 0.005 on 2400 gives 12. Values of 1 or more are used as they are, so a second call
        // with the same path does not scale it again.
        if (drawPath.ratio < 1f) {
            drawPath.ratio = drawPath.ratio * h;
        }

        CallUiHelper.runOnUiThread(this.activity, new Runnable() {
            public void run() {
                Log.d(TAG, "showDrawPath... ");
                // The path's ratio is used as the stroke width.
                overlayView.drawPath(points, drawPath.color, drawPath.ratio);
            }
        });
    }

    @Override
    public void onCallState(CommunicationService.CallState2 callState2Enum) {
        Log.d(TAG, "Changing to state " + callState2Enum);
        final CommunicationService.CallState2 state = callState2Enum;
        CallUiHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
            switch (state) {
                case HELD:
                    break;
                case PREVIEW_VIDEO:
                    break;
                case CONNECTING:
                    break;
                case CONNECTED_AUDIO:
                    break;
                case CONNECTED_SCREEN_SHARE:
                    break;
                case SHARE_VIDEO:
                    break;
                case DISCONNECTED:
                    // Only a disconnect changes the overlay; the other listed states do nothing
                    // here.
                    stopSharing();
                    break;
                default:
                    Log.d(TAG, "No special handling for state = " + state);
            }
            }
        });
    }

    @Override
    public void onScreenShareToggled(boolean sharingEnabled, AnnotateType annotateType) {
        // Toggles for other annotation sources are ignored.
        if (service == null || AnnotateType.SCREEN_SHARE != annotateType) {
            return;
        }
        final boolean enabled = sharingEnabled;
        CallUiHelper.runOnUiThread(this.activity, new Runnable() {
            public void run() {
                if (enabled) {
                    startSharing();
                    // The service's audio mode follows the sharing state: true when sharing
                    // starts, false when it stops.
                    service.setAudioMode(true);
                } else {
                    stopSharing();
                    service.setAudioMode(false);
                }
            }
        });
    }

    protected void addOverlay() {

        // Adding only when the view is not shown keeps it from being added to the window manager
        // twice.
        if (!this.overlayView.isShown()) {
            overlayView.enableDrawing();

            windowManager.addView(overlayView, layoutParams);
        }
    }

    protected void removeOverlay() {

        // Removal is skipped when the view is not shown.
        if (overlayView.isShown()) {

            windowManager.removeView(overlayView);
        }
    }

    public void setService(CommunicationService service) {

        this.service = service;
    }

    public void detachService() {

        this.service = null;
    }
    @Override
    public Context getContext() {

        return this.context;
    }

    /**
     * Clears the drawn lines and resets the sharing state.
     */
    @Override
    public void onClearAnnotations() {
        CallUiHelper.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                overlayView.clearPaths();
                // Lines are cleared even without a service; only the sharing reset needs one.
                if (service != null) {
                    service.resetSharing();
                }
            }
        });
    }

}
