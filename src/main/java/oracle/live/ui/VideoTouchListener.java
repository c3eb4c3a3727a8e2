/*
 * Drags a video view within its panel and detects taps. Dragging needs draggable set and the
 * service either without an active session or locked; each clamped position is written to the
 * service's orientation point. On release, a short movement counts as a tap.
 */
package oracle.live.ui;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class VideoTouchListener implements View.OnTouchListener {
	private boolean draggable;
	private float offsetX;
	private float offsetY;
	private int downX;
	private int downY;
	private Layouts videoView;

	public VideoTouchListener(Layouts view) {
		draggable = true;
		videoView = view;
	}

	public void setDraggable(boolean value) {
		draggable = value;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		CommunicationService service = videoView.panelFragment.getService();
		if (service == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (draggable && (!service.isSessionActive() || service.isLocked())) {
				// The offset between the view origin and the finger keeps the grab point under the
				// finger during moves.
				this.offsetX = v.getX() - event.getRawX();
				this.offsetY = v.getY() - event.getRawY();
			}
			// Recorded on every down, even when not dragging, so ACTION_UP can measure the total
			// movement.
			downX = (int)event.getRawX();
            downY = (int)event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (draggable && (!service.isSessionActive() || service.isLocked())) {
				float newX = event.getRawX() + offsetX;
				float newY = event.getRawY() + offsetY;
				// Clamps to the panel: with a panel width of 1080 and a view width of 300, x stays
				// within 0..780.
				int maxRight = videoView.getPanelSize().x - v.getWidth();
				int maxBottom = videoView.getPanelSize().y - v.getHeight();
				if (newX < 0) {
					newX = 0;
				} else if (newX > maxRight) {
					newX = maxRight;
				}
				if (newY < 0) {
					newY = 0;
				} else if (newY > maxBottom) {
					newY = maxBottom;
				}
				v.setX(newX);
				v.setY(newY);
				Point point = service.getOrientationPoint();
				// Creates a point and hands it to the service when the service has none yet.
				if (point == null) {
					point = new Point();
					service.setOrientationSize(point);
				}
				point.set((int)newX, (int)newY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (v != null) {
				v.performClick();
			}
			int upX = (int)event.getRawX();
			int upY = (int)event.getRawY();

			int deltaX = Math.abs(upX - downX);
			int deltaY = Math.abs(upY - downY);
			double distance = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
			// Movement within the scaled touch slop counts as a tap and calls release.
			if (distance <= ViewConfiguration.get(videoView.panelFragment.getContext()).getScaledTouchSlop()) {
				videoView.release();
			}
			if (service.isSessionActive()) {
				videoView.subscribeParticipants();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
