/*
 * A container that places each visible child centered inside a sub-viewport given as percentages
 * of its own size. onMeasure limits children to at most the sub-viewport size, and onLayout
 * centers them inside it.
 */
package oracle.live.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentFrameLayout extends ViewGroup {
    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These fields are private and no setter exists, so the sub-viewport always covers the whole
     * layout.
     */
    private int leftPercent = 0;
    private int topPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Sub-viewport size.
        final int subWidth = width * widthPercent / 100;
        final int subHeight = height * heightPercent / 100;
        // Sub-viewport position.
        final int subLeft = width * leftPercent / 100;
        final int subTop = height * topPercent / 100;
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Center child both vertically and horizontally.
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            // A child wider than the sub-viewport gets a negative offset and overhangs both sides
            // equally, e.g. a 1200-wide child in 1000 starts at -100.
            final int childLeft = subLeft + (subWidth - childWidth) / 2;
            final int childTop = subTop + (subHeight - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under UNSPECIFIED, getDefaultSize returns Integer.MAX_VALUE; otherwise it returns the
        // size from the spec.
        final int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        final int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        final int maxChildWidth = width * widthPercent / 100;
        final int maxChildHeight = height * heightPercent / 100;
        final int childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i).getVisibility() != GONE) {
                getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
