/*
 * Handles touches on a video panel. One finger drags the view itself while it is movable and no
 * session is active, or pans the zoomed frame in full-screen mode. Two fingers pinch-zoom the
 * frame: a bitmap snapshot replaces the live renderer, the pivot follows the fingers, and a
 * ScaleGestureDetector listener updates the frame's scale and size until a finger lifts and the
 * snapshot fades. The pinching flag and the snapshot decide which path each event takes, and
 * snapshot is static, so every instance shares it. A tap within the touch slop releases the host.
 */
package oracle.live.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

public class ZoomableDragListener implements View.OnTouchListener {
    /**
     * Full-screen panning waits until this many milliseconds after lastDownTime, which only
     * fadeOutSnapshot sets; with the initial value of 0, the wait has already passed before any
     * pinch.
     */
    private static long HOLD_THRESHOLD_MS = 500;
    /**
     * scaleFactor is clamped to this range, from 1x up to 3x.
     */
    private static float MIN_SCALE = 1.0f;
    private static float MAX_SCALE = 3.0f;
    private int downX;

    private static Bitmap snapshot = null;

    private long lastDownTime;
    private int downY;

    private boolean pinching;
    /**
     * Each offset is the view or frame position minus the raw touch point at ACTION_DOWN, and
     * adding the raw point on move keeps the grab point under the finger. Example: a view at x 100
     * touched at 150 gives -50, so a move to 200 puts the view at 150.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    private ScaleGestureDetector scaleDetector;
    private float scaleFactor = 1.0f;
    private VideoPanelView host;
    private ScaleFrameLayout frame;

    private boolean movable = true;

    public ZoomableDragListener(VideoPanelView panelView) {
        this.host = panelView;
        // bannerContainer must be a ScaleFrameLayout, or the cast throws ClassCastException.
        this.frame = (ScaleFrameLayout)panelView.bannerContainer;
        this.scaleDetector = new ScaleGestureDetector(panelView.context, new PinchScaleListener());
    }

    private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Scales multiply. Example: 2.5 times a gesture factor of 1.4 is 3.5, which is clamped
            // to 3.0.
            scaleFactor *= scaleGestureDetector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));
            // The frame relayouts only when the scale changes while the renderer is hidden, that
            // is while the snapshot stands in; baseScale keeps the previous scale.
            if(scaleFactor != frame.scale) {
                if(host.renderer.getVisibility() != View.VISIBLE) {
                    if(host.snapshotView.getVisibility() != View.VISIBLE) {
                        host.snapshotView.setVisibility(View.VISIBLE);
                        host.snapshotView.bringToFront();
                    }
                    frame.baseScale = frame.scale;
                    frame.scale = scaleFactor;
                    frame.maxSize.x = host.panelFragment.isVideoOn().x;
                    frame.maxSize.y = host.panelFragment.isVideoOn().y;
                    frame.requestLayout();
                }
            }
            return true;
        }
    }


    private boolean isHoldElapsed() {
        long currentTime = System.currentTimeMillis();
        return currentTime - lastDownTime > HOLD_THRESHOLD_MS;
    }

    private void showSnapshot() {
        // Retries once when the renderer returns no bitmap.
        snapshot = host.renderer.getSnapshot();
        if(snapshot == null) {
            snapshot = host.renderer.getSnapshot();
        }
        host.snapshotView.setImageBitmap(snapshot);
        host.snapshotView.setVisibility(View.VISIBLE);
        host.snapshotView.bringToFront();
        // Hiding the renderer is what fadeOutSnapshot and onScale test to know that a snapshot is
        // showing.
        host.renderer.setVisibility(View.GONE);
    }

    private void fadeOutSnapshot() {
        // Ends the pinch and restamps lastDownTime, delaying full-screen panning by
        // HOLD_THRESHOLD_MS. The renderer is shown at once and the snapshot fades over 800 ms,
        // after which its alpha is restored to 1 for the next pinch.
        pinching = false;
        snapshot = null;
        lastDownTime = System.currentTimeMillis();
        if(host.renderer.getVisibility() != View.VISIBLE) {
            host.renderer.setVisibility(View.VISIBLE);
            ObjectAnimator fade = ObjectAnimator.ofFloat(host.snapshotView, "alpha", 0).setDuration(800);
            fade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    host.snapshotView.setAlpha(1.0f);
                    host.snapshotView.setVisibility(View.GONE);
                    host.renderer.bringToFront();
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(fade);
            animatorSet.start();
        }
    }

    protected void resetScale() {
        // Returns the scale and size limits to their defaults without requesting a layout.
        scaleFactor = 1.0f;
        frame.baseScale = 1.0f;
        frame.scale = 1.0f;
        frame.maxSize.x = 0;
        frame.maxSize.y = 0;
    }
    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        CommunicationService service = this.host.panelFragment.isLocalVideoEnabled2();
        // Without a service, events are consumed and ignored.
        if(service == null) return true;

        int numOfPtr = event.getPointerCount();
        // During a pinch with a snapshot, the pivot is the midpoint of the first two pointers; for
        // example (100,200) and (300,400) give (200,300). Returning here keeps these events from
        // dragging.
        if(pinching && snapshot != null && numOfPtr > 1) {
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            this.frame.pivotX = (x0 + x1) / 2;
            this.frame.pivotY = (y0 + y1) / 2;
            this.scaleDetector.onTouchEvent(event);
            return true;
        }
        switch(MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                if(!pinching) {
                    // The drag origin is the view when it is movable with no active session, else
                    // the frame in full screen; otherwise the offsets keep their previous values.
                    if (movable && !service.isSessionActive()) {
                        dragOffsetX = view.getX() - event.getRawX();
                        dragOffsetY = view.getY() - event.getRawY();
                    } else if(host.screenMode == VideoPanelView.ScreenMode.FULL_SCREEN) {
                        dragOffsetX = this.frame.getX() - event.getRawX();
                        dragOffsetY = this.frame.getY() - event.getRawY();
                    }
                    downX = (int)event.getRawX();
                    downY = (int)event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // performClick runs on every ACTION_UP, pinching or not.
                if(view!=null){
                    view.performClick();
                }
                if(!pinching) {
                    int currentX = (int)event.getRawX();
                    int currentY = (int)event.getRawY();
                    int diffX = Math.abs(currentX - downX);
                    int diffY = Math.abs(currentY - downY);
                    double distance = Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));
                    int touchSlop = ViewConfiguration.get(host.panelFragment.createSendRecvMode()).getScaledTouchSlop();
                    // Counts as a tap when the finger moved no more than the touch slop; for
                    // example, down at (100,100) and up at (103,104) is a move of 5 pixels.
                    if(distance <= touchSlop) {
                        host.release();
                    }
                    boolean sessionActive = service.isSessionActive();
                    if (sessionActive && !service.isPreviewEnabled()) {
                        host.subscribeParticipants();
                    }
                    // The break is inside the if, so during a pinch ACTION_UP falls into
                    // ACTION_POINTER_UP and fades the snapshot out.
                    break;
                }
            case MotionEvent.ACTION_POINTER_UP:
                if(pinching) {
                    fadeOutSnapshot();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts the pinch once; later pointer-downs are ignored until it
                // ends.
                if(!pinching) {
                    pinching = true;
                    showSnapshot();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pinching) {
                    float x = event.getRawX() + dragOffsetX;
                    float y = event.getRawY() + dragOffsetY;
                    if (movable && !service.isSessionActive()) {
                        // Keeps the view inside the panel: with a panel width of 1000 and a view
                        // width of 200, x is clamped to 0..800.
                        int w = host.getPanelSize().x - view.getWidth();
                        int h = host.getPanelSize().y - view.getHeight();

                        if (x < 0) x = 0;
                        else if (x > w) x = w;
                        if (y < 0) y = 0;
                        else if (y > h) y = h;
                        view.setX(x);
                        view.setY(y);
                        // Stores the new position in the service's cached Point, creating and
                        // caching one first if none exists.
                        Point point = service.getRemoteViewSize();
                        if(point == null) {
                            point = new Point();
                            service.cacheViewSize(point);
                        }
                        point.set((int)x, (int)y);
                    } else if (this.host.screenMode == VideoPanelView.ScreenMode.FULL_SCREEN && isHoldElapsed()) {
                        Point videoDims = this.host.panelFragment.isVideoOn();
                        // Each axis moves only within its range: with videoDims.x 1000 and a frame
                        // width of 1500, x must lie in -500..0. Positions outside the range are
                        // skipped, not clamped.
                        if(x >= (videoDims.x - this.frame.getMeasuredWidth()) && x <= 0) {
                            this.frame.setX(x);
                        }
                        if(y >= (videoDims.y - this.frame.getMeasuredHeight()) && y <= 0) {
                            this.frame.setY(y);
                        }
                    }
                }
                break;
        }
        // Every event is consumed.
        return true;
    }
}
