/*
 * Handles touches on a floating video view belonging to a BaseVideoView. A press records the raw
 * start point and either a drag offset or a fresh annotation path. Moves then either reposition
 * the view or extend that path, and the release decides whether the gesture was a tap. Dragging
 * applies when draggable is set and the call is inactive or locked; otherwise, during an active
 * call, the renderer's currentPath and points collect the stroke. Each clamped drag position is
 * written into the service's preview point.
 */
package oracle.live.ui;

import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Drags the view inside the screen while dragging is allowed; during a call it otherwise draws a
 * stroke on the view's renderer. A release within touch slop of the press point counts as a tap
 * and calls owner.initLayout().
 */
public class DraggableTouchListener implements View.OnTouchListener {
    /**
     * Set through setDraggable; when false, the view is never moved.
     */
    private boolean draggable = true;
    private int downRawX;
    private int downRawY;
    /**
     * Offset from the finger's raw position to the view's position at press time, added back on
     * each move so the view keeps its place under the finger instead of jumping to it.
     */
    private float offsetX;
    private float offsetY;
    private BaseVideoView owner;

    public DraggableTouchListener(BaseVideoView owner) {
        this.owner = owner;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CommunicationService service = owner.viewHolder.getCommunicationService();
        // Without a service the event is not consumed and is left to the view's own handling.
        if (service == null) {
            return false;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (draggable && (!service.isCallActive() || service.isLocked())) {
                    offsetX = v.getX() - event.getRawX();
                    offsetY = v.getY() - event.getRawY();
                } else if (service.isCallActive()) {
                    // Otherwise the finger draws a stroke on the video, sent when it lifts.
                    owner.renderer.currentPath = new Path();
                    owner.renderer.points = new ArrayList<CommunicationService.AnnotationPoint>();
                    owner.renderer.currentPath.moveTo(event.getX(), event.getY());
                    owner.renderer.points.add(new CommunicationService.AnnotationPoint(event.getX(), event.getY()));
                }
                // The start point is recorded in every branch, for the tap test on release.
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggable && (!service.isCallActive() || service.isLocked())) {
                    float newX = event.getRawX() + offsetX;
                    float newY = event.getRawY() + offsetY;
                    int screenWidth = owner.getScreenSize().x;
                    int screenHeight = owner.getScreenSize().y;
                    // Keep the whole view inside the screen.
                    int videoWidth = v.getWidth();
                    int videoHeight = v.getHeight();
                    // Largest allowed position: with a screen 1080 wide and a view 300 wide, lastX
                    // is 780, so a newX of 900 is clamped to 780.
                    int lastX = screenWidth - videoWidth;
                    int lastY = screenHeight - videoHeight;

                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > lastX) {
                        newX = lastX;
                    }

                    if (newY < 0) {
                        newY = 0;
                    } else if (newY > lastY) {
                        newY = lastY;
                    }

                    v.setX(newX);
                    v.setY(newY);

                    // Remember the position in the service state.
                    Point previewSize = service.getPreviewSize();
                    if (previewSize == null) {
                        previewSize = new Point();
                        service.setPreviewSize(previewSize);
                    }
                    // Stores the clamped x and y in the service's point, creating one on first
                    // use.
                    previewSize.set((int) newX, (int) newY);
                } else if (owner.renderer.currentPath != null) {
                    owner.renderer.currentPath.lineTo(event.getX(), event.getY());
                    owner.renderer.points.add(new CommunicationService.AnnotationPoint(event.getX(), event.getY()));
                }
                break;

            case MotionEvent.ACTION_UP:
                if (v != null) {
                    // Reports the click so accessibility services see it, as OnTouchListener
                    // handlers are expected to.
                    v.performClick();
                }
                int upRawX = (int) event.getRawX();
                int upRawY = (int) event.getRawY();

                int xDiff = Math.abs(upRawX - downRawX);
                int yDiff = Math.abs(upRawY - downRawY);
                // Straight-line distance from press to release: 3 px across and 4 down gives 5, a
                // tap when within the scaled touch slop.
                double distance = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
                if (distance <= ViewConfiguration.get(owner.viewHolder.getContext()).getScaledTouchSlop()) {
                    owner.initLayout();
                }

                // The stroke path is kept as is; updateAnnotationIcons runs after any release
                // during an active call.
                if (service.isCallActive()) {
                    owner.updateAnnotationIcons();
                }
                break;
            default:
                break;
        }
        // Every event is consumed once a service exists.
        return true;
    }
}
