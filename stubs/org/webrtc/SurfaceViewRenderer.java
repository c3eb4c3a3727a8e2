// Stand-in for the WebRTC library's class org.webrtc.SurfaceViewRenderer, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedHashMap;
import java.util.Map;

// Draws a frame as a plain dark fill with a light edge. After init() it keeps the last frame, reports
// the first frame and size changes, and gives each frame listener one Bitmap of the frame size times
// its scale, then drops the listener.
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new LinkedHashMap<>();
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean initialized;
    private VideoFrame lastFrame;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        if (lastFrame != null) {
            canvas.drawColor(0xff37474f);
            android.graphics.Paint edge = new android.graphics.Paint();
            edge.setStyle(android.graphics.Paint.Style.STROKE);
            edge.setColor(0xffb0bec5);
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, edge);
        }
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        lastFrame = null;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    public synchronized void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        VideoFrame previous;
        Map<EglRenderer.FrameListener, Float> listeners;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            previous = lastFrame;
            lastFrame = frame;
            events = rendererEvents;
            listeners = new LinkedHashMap<>(frameListeners);
            frameListeners.clear();
        }
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (previous == null) {
            postInvalidate();
        }
        if (events != null && previous == null) {
            events.onFirstFrameRendered();
        }
        if (events != null && (previous == null || previous.getRotatedWidth() != width || previous.getRotatedHeight() != height)) {
            events.onFrameResolutionChanged(width, height, 0);
        }
        for (Map.Entry<EglRenderer.FrameListener, Float> listener : listeners.entrySet()) {
            float scale = listener.getValue();
            listener.getKey().onFrame(Bitmap.createBitmap(Math.max(1, (int) (width * scale)),
                    Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888));
        }
    }
}
