/*
 * A WebRTC video surface that also keeps freehand annotation strokes as a map from each Path to
 * its own Paint, and can grab a single rendered frame as a Bitmap. refreshFromService reads stroke
 * lists from the view holder's service, drawFrames rescales their points to this view, and
 * buildPath turns each stroke into a path on the UI thread. setVideoView must be called before
 * refreshFromService or drawFrames, because both read videoView without a null check. captureFrame
 * blocks the calling thread for up to half a second while a one-shot frame listener waits for the
 * next frame.
 */
package oracle.live.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.EglRenderer;

import app.call.audio.ChatUtils;

public class MceSurfaceViewRenderer extends org.webrtc.SurfaceViewRenderer{

    protected Path currentPath;
    protected List<CommunicationService.AnnotationPoint> points;
    private Map<Path, Paint> pathPaints = new HashMap<Path, Paint>();
    private Paint strokePaint;
    private BaseVideoView videoView;
    private Bitmap frameBitmap = null;
    /**
     * Whether the last frame was taller than wide; VideoSinkProxy sets it before each frame.
     */
    private boolean portrait;

    public MceSurfaceViewRenderer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Paint strokePaint = new Paint();
        initPaint();
    }

    /**
     * Each path is reset before the map is cleared, and the view only redraws when there was
     * something to remove.
     */
    public void clearPaths() {
        if (!pathPaints.isEmpty()) {
            for (Path path: pathPaints.keySet()) {
                path.reset();
            }
            pathPaints.clear();
            invalidate();
        }
    }

    public Bitmap getFrameBitmap() { return frameBitmap; }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    /**
     * The 1.0f scale asks for the frame at full size; the listener is removed after the wait
     * whether or not a frame arrived, so the result may be null.
     */
    public Bitmap captureFrame() {
        FrameCapture frameCapture = new FrameCapture();
        addFrameListener(frameCapture, 1.0f);
        Bitmap bitmap = frameCapture.awaitFrame();
        removeFrameListener(frameCapture);
        return bitmap;
    }

    /**
     * Stroke lists for the small window are dropped, and every other case is rescaled before being
     * built.
     */
    protected void drawFrames(List<CommunicationService.DrawPath> paths) {
        if (paths == null) return;
        if( this.videoView.getWindowSize() == BaseVideoView.WindowSize.SMALL_WINDOW) return;

        CommunicationService communicationService = videoView.viewHolder.getCommunicationService();
        // get the frame size and view size. This is needed to scale the annotation points to the correct scaled value
        float frameWidth = communicationService.captureWidth;
        float frameHeight = communicationService.captureHeight;
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float newWidth = viewWidth;
        float newHeight = viewHeight;
        float diffX = 0, diffY = 0;
        // Transform paths based on orientation.
        if(videoView instanceof LocalVideoView && videoView.getScreenMode() == BaseVideoView.ScreenMode.FULL_SCREEN) {
            // If local video then changes based on orientation also...
            int orientation = videoView.getContext().getResources().getConfiguration().orientation;
            // Scale the full screen height or width to the frame's aspect ratio
            // and center the points in the resulting area.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The view side is stretched to the capture's width/height ratio and the overflow
                // is split evenly. For example, a 640x480 capture in a 1080x1920 portrait view
                // gives newHeight 1440 and diffY (1440-1920)/2 = -240; in landscape 1920x1080 it
                // gives newWidth 1440 and diffX -240.
                newHeight = (frameWidth / frameHeight) * viewWidth;
                diffY = newHeight - viewHeight;
                diffY = diffY/2;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                newWidth = (frameWidth / frameHeight) * viewHeight;
                diffX = newWidth - viewWidth;
                diffX = diffX/2;
            }
        }

        for (final CommunicationService.DrawPath drawPath: paths) {
            final List<CommunicationService.AnnotationPoint> transformed = ChatUtils.transformPoints(newWidth, newHeight, diffX, diffY, drawPath.annotations);

            // The stroke width is relative to the display height, e.g. scale 0.005 on a
            // 1920-pixel-high display gives 9.6 px.
            final float strokeWidth = drawPath.scale*videoView.viewHolder.getDisplaySize().y;
            // Paths are built on the UI thread, so any call posted here lands after this method
            // has returned.
            ChatUtils.runOnUiThread(videoView.viewHolder.getActivity(), new Runnable() {
                @Override
                public void run() {
                    // drawPath.count is passed as buildPath's color argument.
                    buildPath(transformed, drawPath.count, strokeWidth);
                }
            });
        }
    }

    public boolean hasPaths() {
        return !pathPaints.isEmpty();
    }

    /**
     * One-shot listener whose monitor hands the rendered bitmap from the render thread to the
     * waiting caller.
     */
    private class FrameCapture implements EglRenderer.FrameListener {
        Bitmap frame;
        boolean frameReady;

        @Override
        public synchronized void onFrame(Bitmap bitmap) {
            this.frame = bitmap;
            this.frameReady = true;
            this.notifyAll();
        }

        public synchronized Bitmap awaitFrame() {
            // The code waits only once, for at most 500 ms. A timeout, an interrupt or an early
            // wake-up all return whatever frame holds, which is null if no frame has arrived.
            if (!this.frameReady) {
                try {
                    this.wait(500);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
            return this.frame;
        }
    }

    public void initPaint() {
        // SurfaceView skips onDraw by default, and this line turns drawing back on for the view.
        setWillNotDraw(false);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.RED);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void updateFrameBitmap(boolean useHiRes) {
        // The previous bitmap is recycled before being replaced, so a bitmap taken earlier from
        // getFrameBitmap must not be used after this call. With useHiRes false, the field stays
        // null.
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if (useHiRes) {
            frameBitmap = captureFrame();
        }
        invalidate();
    }

    protected void refreshFromService() {
        CommunicationService service = videoView.viewHolder.getCommunicationService();
        // With no service or no active call, the existing paths are kept untouched.
        if(service != null && service.isCallActive()) {
            clearPaths();
            List<CommunicationService.DrawPath> paths;
            if(videoView instanceof RemoteVideoView)
            {
                paths = service.getParticipants();
            }else if(videoView instanceof LocalVideoView) {
                paths = service.getDrawPathsQ();
            }else return;
            drawFrames(paths);
        }
    }

    public void setVideoView(BaseVideoView videoView) {
        this.videoView = videoView;
        clearPaths();
    }

    /**
     * Each stroke gets its own Paint, so strokes keep separate colors and widths; the strokePaint
     * field set up in initPaint is not used here.
     */
    protected void buildPath(List<CommunicationService.AnnotationPoint> annotations, int color, float scale) {
        Path path = new Path();
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(color);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(scale);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // The path is added to the map before it has any points, so an empty point list still
        // counts toward hasPaths.
        pathPaints.put(path, strokePaint);

        float x, y;
        boolean start = true;
        for(CommunicationService.AnnotationPoint data : annotations) {
            x = data.x; y = data.y;
            if (start) {
                path.moveTo(x, y);
                start = false;
            } else {
                path.lineTo(x, y);
            }
        }
        this.invalidate();
    }
}
