/*
 * Lets the user drag a view around the owner's panel and treats a short press as a tap. On
 * touch-down it records the offset between the view's position and the raw finger position. Each
 * move re-applies that offset, clamps the result to the panel size minus the view size, and writes
 * the position into the service's local view point. On lift it performs a click, and calls
 * owner.release() if the finger stayed within the system touch slop. It subscribes participants
 * when a session is active. Events are not consumed while the owner's panelFragment returns no
 * service.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Attach this class to the displaying view to enable mode for drag action.
 * It limits the movement within the panel size of the owner view.
 */
public class DragTouchListener implements View.OnTouchListener {

    private VideoPanelView owner;
    /**
     * View position minus raw finger position at touch-down, kept per axis so the grab point stays
     * under the finger; e.g. view x 100 and finger at raw 150 give -50, so a move to raw 200 puts
     * the view at 150.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Raw touch-down coordinates, compared with the lift position to tell a tap from a drag.
     */
    private int downX;
    private int downY;

    private boolean draggable = true;

    public DragTouchListener(VideoPanelView panelView) {

        this.owner = panelView;
    }

    public void setDraggable(boolean draggable) {

        this.draggable = draggable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        CommunicationService service = this.owner.panelFragment.isLocalVideoEnabled2();
        // Returning false leaves the event unconsumed, so no gesture is tracked while there is no
        // service.
        if (service == null) {
            return false;
        }

        int action = event.getAction();

        switch (action) {

            // first finger down
            case MotionEvent.ACTION_DOWN:
                if (Boolean.TRUE == this.draggable) {
                    // Offsets are taken only when dragging is allowed, which is the same condition
                    // the move branch checks before it repositions anything.
                    if (!service.isSessionActive() || service.isSessionMovable()) {
                        this.offsetX = v.getX() - event.getRawX();
                        this.offsetY = v.getY() - event.getRawY();

                    }
                }
                // Recorded even when dragging is off, so tap detection on lift still has a start
                // point.
                this.downX = (int) event.getRawX();
                this.downY = (int) event.getRawY();
                break;
            // last finger lifted
            case MotionEvent.ACTION_UP:
                if (null != v) {
                    // A click is performed on every lift, whether or not the view was dragged.
                    v.performClick();
                }
                int upX = (int) event.getRawX();
                int upY = (int) event.getRawY();
                int deltaX = Math.abs(upX - this.downX);
                int deltaY = Math.abs(upY - this.downY);
                // Straight-line travel between down and up; e.g. deltas 3 and 4 give 5 pixels.
                double distance = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));

                Context context = owner.panelFragment.createSendRecvMode();
                ViewConfiguration viewConfiguration = ViewConfiguration.get(context);

                // a movement within the touch slop counts as a tap
                if (distance <= viewConfiguration.getScaledTouchSlop()) {
                    owner.release();
                }

                // Runs after every lift while a session is active, for taps and drags alike.
                if (service.isSessionActive()) {
                    this.owner.subscribeParticipants();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            // finger moved
            case MotionEvent.ACTION_MOVE:
                if (Boolean.TRUE != this.draggable) {
                    break;
                } else if (service.isSessionActive() && !service.isSessionMovable()) {
                    break;
                }
                float moveX = event.getRawX() +  this.offsetX;
                float moveY = event.getRawY() + this.offsetY;
                // Largest allowed x and y keep the whole view inside the panel; e.g. a 1080-wide
                // panel and a 300-wide view allow x from 0 to 780.
                int frameWidth = this.owner.getPanelSize().x - v.getWidth();
                int frameHeight = this.owner.getPanelSize().y - v.getHeight();
                if (moveX < 0) {
                    moveX = 0;
                } else if (moveX > frameWidth) {
                    moveX = frameWidth;
                }
                if (moveY < 0) {
                    moveY = 0;
                } else if (moveY > frameHeight) {
                    moveY = frameHeight;
                }
                v.setX(moveX);
                v.setY(moveY);
                // The service's point is updated in place; when it has none, a new Point is given
                // to setOrientationSize2 first and then set to the clamped position.
                Point localPosition = service.getLocalViewSize();
                if (localPosition == null) {
                    localPosition = new Point();
                    service.setOrientationSize2(localPosition);
                }
                localPosition.set((int) moveX, (int) moveY);
                break;
            // other actions are not used for dragging
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_HOVER_MOVE:

            case MotionEvent.ACTION_SCROLL:
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:
            default:
                break;
        }

        // Every event that reaches the switch is consumed, including cancel and the ignored
        // actions, so the rest of the gesture keeps arriving here.
        return true;
    }
}
