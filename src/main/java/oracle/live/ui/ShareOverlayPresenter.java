/*
 * Shows remote screen-share annotations over the whole screen by placing an AnnotationView in a
 * system overlay window. Call events arrive through the listener methods. setAnnotating starts or
 * stops sharing, onStatsUpdated redraws the full set of paths held by the service, and
 * onCallModeChanged maps one path's relative points into overlay pixels before adding it. View
 * work is posted to the activity's UI thread. The service field is shared by the handlers; several
 * of them return early until setService has been called.
 */
package oracle.live.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoTrack;

import app.live.call.CallMessenger;
import app.live.call.SessionClient;
import app.call.audio.ChatUtils;

public class ShareOverlayPresenter implements CallEventListener2 {

    /**
     * getName yields the fully qualified class name, which is used as the log tag.
     */
    private static final String TAG = ShareOverlayPresenter.class.getName();

    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    private AnnotationView overlay;

    private CommunicationService service;
    private FragmentActivity activity;
    private Context appContext;

    public ShareOverlayPresenter(final FragmentActivity activity)
    {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        // The window manager and the overlay view both come from the application context, so the
        // overlay is added as its own window and not inside the activity's layout.
        this.windowManager = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        this.overlay = new AnnotationView(appContext);

        this.overlayParams = new WindowManager.LayoutParams();
        this.overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Picks the window type by API level: TYPE_APPLICATION_OVERLAY above API 25, TYPE_PHONE on
        // exactly 25, and TYPE_TOAST below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            this.overlayParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
            this.overlayParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
            this.overlayParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        // Not focusable and not touchable, so input passes through to the apps underneath while
        // the strokes are drawn on top.
        this.overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // A format with an alpha channel lets the parts of the overlay without strokes show what
        // lies beneath.
        this.overlayParams.format = PixelFormat.RGBA_8888;
    }

    public void setService(CommunicationService service)
    {
        this.service = service;
    }
    public void clearService()
    {
        service = null;
    }

    protected void showOverlay()
    {
        // isShown stops the same view from being added twice, which WindowManager refuses.
        // showPaths first enables drawing and empties any old strokes.
        if (!overlay.isShown()) {
            overlay.showPaths();
            windowManager.addView(overlay, overlayParams);
        }
    }
    protected void hideOverlay()
    {
        // Removes the view only while it is shown, since removing a view that is not attached
        // fails.
        if (overlay.isShown())
            windowManager.removeView(overlay);
    }

    @Override public void onCallStateChanged(final CommunicationService.CallState3 state) {
        Log.d(TAG, "Changing to state "+state);
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                // Only DISCONNECTED acts, by ending the share. The listed states do nothing, and
                // any other state is only logged.
                switch (state) {
                    case CONNECTING:
                    case CONNECTED_AUDIO:
                    case SHARE_VIDEO:
                    case PREVIEW_VIDEO:
                    case CONNECTED_SCREEN_SHARE:
                    case HELD:
                        break;
                    case DISCONNECTED:
                        stopScreenShare();
                        break;
                    default:
                        Log.d(getTag(), "No special handling for state = "+state);
                        break;
                }
            }
        });
    }
    @Override public void onRoomJoined()
    {

    }
    @Override public void onDurationChanged(long duration)
    {

    }
    @Override public void onIceStateChanged(CallMessenger session)
    {

    }
    @Override public void onLocalVideoTrack(VideoTrack videoTrack)
    {

    }
    @Override public void onRemoteScreenTrack(VideoTrack videoTrack)
    {

    }

    @Override public void onHoldReset()
    {

    }
    @Override public void onRetry()
    {

    }
    @Override public void onVideoEnabled()
    {

    }
    @Override
    public void onCameraSwitched() { }

    @Override public void onAudioEnabledChanged(boolean enabled)
    {

    }
    @Override public void onSpeakerChanged(boolean enabled)
    {

    }
    public void onAnnotationsCleared()
    {
        // Clears both the strokes on screen and the paths stored in the service, on the UI thread.
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                overlay.clearPaths();
                // Reads the field once into a local, so a clearService call in between cannot null
                // it between the check and the use.
                final CommunicationService currentService = service;
                if (currentService != null)
                    currentService.clearPathsP();
            }
        });
    }
    @Override public void onConnectionChanged(SessionClient.ConnectionState connectionState, SessionClient.ConnectionState waitingState)
    {

    }
    @Override public void onCallConnected()
    {

    }
    @Override public void onRinging()
    {

    }
    @Override public void onCallStarted()
    {

    }
    @Override public void onCallEnded()
    {

    }
    @Override public void onClose()
    {

    }
    @Override public void onStatsUpdated(AnnotateStreamType streamType, final AnnotateType annotateType)
    {
        // streamType is not used; only screen-share updates with a service set are redrawn.
        final CommunicationService currentService = service;
        if ((currentService == null) || (AnnotateType.SCREEN_SHARE != annotateType))
            return;

        // Copies the service's list before posting, so later changes to that list do not affect
        // this redraw.
        final List<CommunicationService.DrawPath> drawPaths = (currentService.getDrawPaths() ==  null) ?
                null :
                new ArrayList<>(currentService.getDrawPaths());
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                // Redraws from scratch: old strokes are dropped, and each stored path is filtered
                // and mapped again through onCallModeChanged.
                overlay.clearPaths();
                if (drawPaths != null) {
                    for (CommunicationService.DrawPath drawPath : drawPaths)
                        onCallModeChanged(drawPath);
                }
            }
        });
    }

    /**
     * Maps one screen-share path into overlay pixels and queues it for drawing. Paths of another
     * annotation type, or whose index differs from the current orientation, are logged and
     * dropped.
     */
    @Override public void onCallModeChanged(final CommunicationService.DrawPath drawPath)
    {
        if ((service == null) || (AnnotateType.SCREEN_SHARE != drawPath.scenarioType)) {
            Log.d(TAG, "drawPath.annotateType = "+drawPath.scenarioType.getValue());
            return;
        }

        if (drawPath.index != activity.getResources().getConfiguration().orientation) {
            Log.d(TAG, "drawPath.orientation = " + drawPath.index);
            return;
        }

        // The bar heights start as offsets and are set to zero below for any bar the overlay
        // already covers.
        int bNavBar = ChatUtils.getNavigationBarHeight(activity);
        int bStatBar = ChatUtils.getStatusBarHeight(activity);

        final Point displaySize = new Point();
        // getRealSize includes the system bars, so the display size is the full physical screen.
        windowManager.getDefaultDisplay().getRealSize(displaySize);
        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;

        int overlayWidth = overlay.getWidth();
        int overlayHeight = overlay.getHeight();

        // Ignore the bar offsets that the overlay already spans
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: display height 2000, status bar 60, navigation bar 120. An overlay 1880
            // tall matches 1880 + 120, so bStatBar becomes 0 and y is not shifted. An overlay 1940
            // tall matches 1940 + 60, so bNavBar becomes 0 and y is shifted up by 60.
            if (overlayHeight == displayHeight)
                bNavBar = bStatBar = 0;
            else if (overlayHeight + bNavBar == displayHeight)
                bStatBar = 0;
            else if (overlayHeight + bStatBar == displayHeight)
                bNavBar = 0;
        }
        else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the two checks are independent: full height clears the status bar
            // offset, and full width clears the navigation bar offset.
            if (overlayHeight == displayHeight)
                bStatBar = 0;
            if (overlayWidth == displayWidth)
                bNavBar = 0;
        }

        // Points arrive relative to the display size
        List<CommunicationService.AnnotationPoint> points = new ArrayList<>();
        // Example: x 0.5 and y 0.25 on a 1080 by 2000 display with bStatBar 60 gives (540, 440).
        for (CommunicationService.AnnotationPoint annotation : drawPath.annotations) {
            float x = annotation.x * displayWidth;
            // From API 25, with a navigation bar present and the display rotated 270 degrees, x is
            // moved left by bNavBar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (ChatUtils.hasNavigationBar(activity)) {
                    final Display display = activity.getWindowManager().getDefaultDisplay();
                    if (display.getRotation() == Surface.ROTATION_270)
                        x -= bNavBar;
                }
            }
            // y only ever loses the status bar offset; the navigation bar offset only affects x.
            float y = (annotation.y * displayHeight) - bStatBar;
            points.add(new CommunicationService.AnnotationPoint(x, y));
        }

        // A scale below 1 is relative to the display height
        if (drawPath.scale < 1.0f)
            drawPath.scale *= displayHeight;
        // The scale is changed on the shared DrawPath object itself. For example, 0.01 on a
        // 2000-tall display becomes 20, and because that is not below 1, a later pass over the
        // same object leaves it unchanged.
        final List<CommunicationService.AnnotationPoint> finalPoints = points;
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                Log.d(getTag(), "showDrawPath... ");
                // drawPath.count serves as the pen colour and the scale, now in pixels, as the
                // stroke width.
                overlay.addPath(finalPoints, drawPath.count, drawPath.scale);
            }
        });
    }

    @Override public void onBackPressed()
    {

    }
    @Override public void onStop()
    {

    }
    @Override public void onProgressChanged(int duration)
    {

    }

    @Override
    public void setAnnotating(final boolean incoming, AnnotateType annotateType)
    {
        // Only screen-share changes with a service set are handled. True starts sharing and marks
        // the call active; false stops it, which also clears the service's draw paths.
        if ((service == null) || (AnnotateType.SCREEN_SHARE != annotateType))
            return;

        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                if (incoming) {
                    startScreenShare();
                    service.setCallActive(true);
                } else {
                    stopScreenShare();
                    service.setCallActive(false);
                }
            }
        });
    }
    @Override public void onScreenShareStateChanged(final CommunicationService.ScreenShareState remoteAction)
    {
        ChatUtils.runOnUiThread(activity, new Runnable() {
            @Override public void run() {
                switch (remoteAction)
                {
                    // These states leave the overlay and microphone as they are.
                    case ENABLED:
                    case REQUEST:
                    case PAUSED:
                    case CONNECTING:
                        break;

                    case DISABLED:
                        // The microphone is turned off unless the call state is SHARE_VIDEO.
                        // Stored paths are then cleared and the overlay removed.
                        if (service.getCallState() != CommunicationService.CallState3.SHARE_VIDEO)
                            service.setMicrophoneEnabled(false);
                        service.clearPathsP();
                        hideOverlay();
                        break;

                    default:
                        Log.d(getTag(), "No special handling for screen share state = "+remoteAction);
                        break;
                }
            }
        });
    }
    /**
     * Returns the application context, not the activity.
     */
    @Override public Context getContext()
    {
        return appContext;
    }

    /**
     * Turns the microphone on, then adds the overlay if it is not already shown; service must be
     * set.
     */
    protected void startScreenShare() {
        service.setMicrophoneEnabled(true);
        showOverlay();
    }
    /**
     * Turns the microphone off, drops the service's draw paths and removes the overlay; service
     * must be set.
     */
    protected void stopScreenShare() {
        service.setMicrophoneEnabled(false);
        service.clearDrawPaths();
        hideOverlay();
    }

    static String getTag()
    {
        return TAG;
    }

}
