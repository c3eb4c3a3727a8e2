/*
 * Turns touches on a floating video overlay into drag, pan, pinch-zoom and tap actions. When the
 * overlay is draggable and no call is active, a one-finger drag moves the view on screen and
 * records its position on the session. Otherwise, in full screen, the drag pans the scale layout
 * inside its container. A second finger starts a pinch: a captured frame replaces the live
 * renderer, ScaleListener zooms the layout between 1x and 3x, and releasing fades the frame out. A
 * release that barely moved counts as a tap and calls initLayout.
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

public class OverlayTouchHandler implements View.OnTouchListener {

    private ScaleFrameLayout scaleLayout;

    private BaseVideoView overlay;

    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float dragOffsetX;
    private float dragOffsetY;
    private int downX;
    private int downY;
    private boolean draggable = true;

    /**
     * This field is static, so one captured frame is shared by every handler. A non-null value is
     * one of the conditions that sends events to the scale detector.
     */
    private static Bitmap snapshot;

    private static float minScale = 1f;

    private static float maxScale = 3f;
    private boolean isPinching;

    private long lastTouchTime;

    private static long holdDelayMillis = 500;

    public OverlayTouchHandler(BaseVideoView overlay) {
        this.overlay = overlay;
        this.scaleLayout = (ScaleFrameLayout) overlay.rightContainer;
        scaleDetector = new ScaleGestureDetector(overlay.context, new ScaleListener());
    }

    /**
     * Only hideSnapshot sets lastTouchTime, so full-screen panning resumes 500 ms after a pinch
     * ends. Before any pinch the time is 0, so this returns true.
     */
    private boolean isHoldElapsed() {
        return (System.currentTimeMillis() - lastTouchTime) > holdDelayMillis;
    }

    private void showSnapshot() {
        // A second capture is tried if the first returns null.
        if ((snapshot = overlay.renderer.captureFrame()) == null)
            snapshot = overlay.renderer.captureFrame();
        overlay.snapshotView.setImageBitmap(snapshot);
        overlay.snapshotView.setVisibility(View.VISIBLE);
        overlay.snapshotView.bringToFront();
        overlay.renderer.setVisibility(View.GONE);
    }

    private void hideSnapshot() {
        isPinching = false;
        snapshot = null;
        lastTouchTime = System.currentTimeMillis();
        if (overlay.renderer.getVisibility() != View.VISIBLE) {
            overlay.renderer.setVisibility(View.VISIBLE);
            // The renderer is shown again underneath while the snapshot fades out over 800 ms. The
            // end listener then restores its alpha, so the next pinch starts fully opaque.
            ObjectAnimator animator = ObjectAnimator.ofFloat(overlay.snapshotView, "alpha", 0f).setDuration(800L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    overlay.snapshotView.setAlpha(1f);
                    overlay.snapshotView.setVisibility(View.GONE);
                    overlay.renderer.bringToFront();
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(animator);
            animatorSet.start();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        CommunicationService session = overlay.viewHolder.getCommunicationService();
        if (session == null) return true;

        float posX, posY;
        int pointerCount = event.getPointerCount();

        // ACTION_POINTER_DOWN reaches the switch because isPinching is still false, and the switch
        // starts the pinch. Later multi-finger events take this branch.
        if (isPinching && snapshot != null && pointerCount > 1) {
            posX = event.getX(0);
            posY = event.getY(0);

            // set scale pivot
            float posX1 = event.getX(1);
            float posY1 = event.getY(1);
            // The pivot is the midpoint of the first two fingers: fingers at (100,200) and
            // (300,400) give (200,300).
            scaleLayout.pivotX = (posX1 + posX) / 2;
            scaleLayout.pivotY = (posY1 + posY) / 2;

            scaleDetector.onTouchEvent(event);
            return true;
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                if (!isPinching) {
                    if (!draggable || session.isCallActive()) {
                        if (overlay.screenMode == BaseVideoView.ScreenMode.FULL_SCREEN) {
                            // The offset is the view's corner minus the raw touch point. Adding it
                            // back during moves keeps the grip point under the finger: a view at x
                            // 50 touched at raw x 80 stores -30, and a move to raw x 180 places
                            // the view at 150.
                            dragOffsetX = scaleLayout.getX() - event.getRawX();
                            dragOffsetY = scaleLayout.getY() - event.getRawY();
                        }
                    } else {
                        dragOffsetX = view.getX() - event.getRawX();
                        dragOffsetY = view.getY() - event.getRawY();
                    }
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isPinching)
                    break;
                posX = event.getRawX() + dragOffsetX;
                posY = event.getRawY() + dragOffsetY;
                if (draggable && !session.isCallActive()) {
                    // The clamp keeps the view on screen: a 1080 px screen and a 300 px view allow
                    // x from 0 to 780.
                    int maxX = overlay.getScreenSize().x - view.getWidth();
                    int maxY = overlay.getScreenSize().y - view.getHeight();

                    if (posX < 0) posX = 0;
                    else if (posX > maxX) posX = maxX;
                    if (posY < 0) posY = 0;
                    else if (posY > maxY) posY = maxY;
                    view.setX(posX);
                    view.setY(posY);

                    // The clamped position is stored in the session's remote video size point,
                    // which is created on first use.
                    Point position = session.getRemoteVideoSize();
                    if (position == null) {
                        position = new Point();
                        session.setRemoteVideoSize(position);
                    }
                    position.set((int) posX, (int) posY);
                    break;
                } else if (overlay.screenMode != BaseVideoView.ScreenMode.FULL_SCREEN || !isHoldElapsed())
                    break;
                // The layout may sit only between the container size minus its own size and 0, so
                // its edges never come inside the container. A 2160 px layout in a 1080 px
                // container moves between -1080 and 0. A move outside that range is skipped rather
                // than clamped.
                Point size = overlay.viewHolder.getContainerSize();
                // move limit
                if (posX >= size.x - scaleLayout.getMeasuredWidth() && posX <= 0)
                    scaleLayout.setX(posX);
                if (posY >= size.y - scaleLayout.getMeasuredHeight() && posY <= 0)
                    scaleLayout.setY(posY);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (!isPinching) {
                    isPinching = true;
                    showSnapshot();
                }
                break;


            case MotionEvent.ACTION_POINTER_UP:
                if (isPinching)
                    hideSnapshot();
                break;

            case MotionEvent.ACTION_UP:
                if (view != null)
                    view.performClick();
                // A pinch release restores the live video, and only a non-pinch release is tested
                // as a tap.
                if (isPinching)
                    hideSnapshot();
                else {
                    int x = (int) event.getRawX(), y = (int) event.getRawY();
                    int originalX = Math.abs(x - downX);
                    int originalY = Math.abs(y - downY);
                    // Straight-line travel since ACTION_DOWN: a move of 3 by 4 px gives 5, which
                    // counts as a tap if it is within the touch slop.
                    double dist = Math.sqrt(Math.pow(originalX, 2) + Math.pow(originalY, 2));
                    if (dist <= ViewConfiguration.get(overlay.viewHolder.getContext()).getScaledTouchSlop())
                        overlay.initLayout();

                    if (session.isCallActive() && !session.isVideoEnabled())
                        overlay.updateAnnotationIcons();
                }
                break;
        }

        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // The factor accumulates and is clamped, so 2.5 times 1.4 gives 3.5, which is held at
            // 3.
            scale *= scaleFactor;
            scale = Math.max(minScale, Math.min(scale, maxScale));

            // The new scale applies only while the renderer is hidden, that is during a pinch, and
            // only when the value changed. The previous scale becomes baseScale and the container
            // size becomes the bound before relayout.
            if (scale != scaleLayout.scale && overlay.renderer.getVisibility() != View.VISIBLE) {
                if (overlay.snapshotView.getVisibility() != View.VISIBLE) {
                    overlay.snapshotView.setVisibility(View.VISIBLE);
                    overlay.snapshotView.bringToFront();
                }
                // re-normalize base scale
                scaleLayout.baseScale = scaleLayout.scale;
                scaleLayout.scale = scale;
                scaleLayout.maxSize.x = overlay.viewHolder.getContainerSize().x;
                scaleLayout.maxSize.y = overlay.viewHolder.getContainerSize().y;
                scaleLayout.requestLayout();
            }
            return true;
        }
    }

    /**
     * Returns the layout to an unzoomed state and clears the size bound set while zooming.
     */
    protected void resetScale() {
        scale = 1f;
        scaleLayout.baseScale = 1f;
        scaleLayout.scale = 1f;
        scaleLayout.maxSize.x = 0;
        scaleLayout.maxSize.y = 0;
    }

    /**
     * With false, a one-finger move pans the full-screen layout instead of moving the view.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
