/*
 * Sizes itself to the space its parent allows, capped by a nonzero maxSize and multiplied by
 * scale, then stacks each visible child at the left edge, centred vertically. After every layout
 * it repositions itself so the point under the pivot stays in place and the enlarged content still
 * covers maxSize.
 */
package oracle.live.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScaleFrameLayout extends ViewGroup {

	/**
	 * The scale at which the current position was computed; clampPosition moves the view by the
	 * ratio scale / baseScale.
	 */
	protected float baseScale = 1.f;
	protected float scale = 1.f;
	protected float pivotX;
	protected float pivotY;
	protected Point maxSize = new Point();

	public boolean shouldDelayChildPressedState() {
		return false;
	}

	public ScaleFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * For example, pivotX 500, x 0, scale 2 and baseScale 1 give newX = 500 - 500 * 2 = -500; with
	 * a measured width of 2000 and maxSize.x 1000, the lower bound is -1000, so -500 stands. A
	 * scale of 1 snaps the view back to the origin.
	 */
	private void clampPosition() {
		if (scale == 1.f) {
			setX(0);
			setY(0);
			return;
		}
		
		float newX = pivotX - ((pivotX - getX()) * (scale / baseScale));
		float newY = pivotY - ((pivotY - getY()) * (scale / baseScale));

		if (newX > 0) {
			newX = 0;
		}
		else if (newX < maxSize.x - getMeasuredWidth()) {
			newX = maxSize.x - getMeasuredWidth();
		}

		if (newY > 0) {
			newY = 0;
		}
		else if (newY < maxSize.y - getMeasuredHeight()) {
			newY = maxSize.y - getMeasuredHeight();
		}

		setX(newX);
		setY(newY);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int measuredWidth = getMeasuredWidth();
		final int measuredHeight = getMeasuredHeight();

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v.getVisibility() == GONE) {
				continue;
			}

			int vw = v.getMeasuredWidth();
			int vh = v.getMeasuredHeight();
			// Children taller than the layout get a negative top and extend equally above and
			// below it.
			int ty = (measuredHeight - vh) / 2;
			v.layout(0, ty, vw, vh + ty);
		}

		clampPosition();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified spec yields Integer.MAX_VALUE here. A zero maxSize means no cap; a
		// nonzero cap is tightened to the spec and written back, so it can only shrink across
		// passes.
		int maxWidth = ViewGroup.getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
		if (maxSize.x != 0) {
			maxWidth = Math.min(maxWidth, maxSize.x);
			maxSize.x = maxWidth;
		}
		
		int maxHeight = ViewGroup.getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
		if (maxSize.y != 0) {
			maxHeight = Math.min(maxHeight, maxSize.y);
			maxSize.y = maxHeight;
		}
		
		int width = (int) (maxWidth * scale);
		int height = (int) (maxHeight * scale);

		setMeasuredDimension(width, height);

		int wmsw = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int wmsh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

		int mew = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int meh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v.getVisibility() == GONE) {
				continue;
			}

			// Image views are forced to exactly the scaled size, while other children may be
			// smaller.
			if (v instanceof ImageView) {
				v.measure(mew, meh);
			}
			else {
				v.measure(wmsw, wmsh);
			}
		}
	}
}
