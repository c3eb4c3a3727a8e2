/*
 * Mutable set of layout settings, most starting from LayoutDefaults, with a flags bitmask read
 * through two bit tests.
 */
package oracle.live.ui;

public class LayoutConfig {
    /**
     * 12 is 8 plus 4, so both isCompact and isLocked return true until flags is changed.
     */
    public int flags = 12;

    /**
     * No initializer, so both start at 0.
     */
    public int outerWidth, minWidth;
    public boolean visible = true;

    /**
     * Start at 12, not from LayoutDefaults.
     */
    public int innerPadding = 12;
    public int outerPadding = 12;

    public int leftMargin = LayoutDefaults.LEFT_MARGIN;
    public int rightMargin = LayoutDefaults.RIGHT_MARGIN;
    public int topMargin = LayoutDefaults.TOP_MARGIN;
    public int bottomMargin = LayoutDefaults.BOTTOM_MARGIN;
    public int startOffset = LayoutDefaults.START_OFFSET;
    public int endOffset = LayoutDefaults.END_OFFSET;
    public int centerOffset = LayoutDefaults.CENTER_OFFSET;
    public int cornerRadius = LayoutDefaults.CORNER_RADIUS;
    public int minHeight = LayoutDefaults.MIN_HEIGHT;
    public int maxWidth = LayoutDefaults.MAX_WIDTH;
    public int maxHeight = LayoutDefaults.MAX_HEIGHT;
    public int strokeWidth = LayoutDefaults.STROKE_WIDTH;
    public int strokeHeight = LayoutDefaults.STROKE_HEIGHT;
    public int iconSize = LayoutDefaults.ICON_SIZE;
    public int iconPadding = LayoutDefaults.ICON_PADDING;
    public int titleSize = LayoutDefaults.TITLE_SIZE;
    public int bodySize = LayoutDefaults.BODY_SIZE;
    public int buttonWidth = LayoutDefaults.BUTTON_WIDTH;
    public int buttonHeight = LayoutDefaults.BUTTON_HEIGHT;
    public int buttonSpacing = LayoutDefaults.BUTTON_SPACING;
    public int dialogWidth = LayoutDefaults.DIALOG_WIDTH;
    public int dialogHeight = LayoutDefaults.DIALOG_HEIGHT;
    public int dialogPadding = LayoutDefaults.DIALOG_PADDING;
    public int dialogMargin = LayoutDefaults.DIALOG_MARGIN;

    // Tests bit 8 of the flags.
    public boolean isCompact(){
        // e.g. flags 12 gives 12 & 8 = 8, so true; flags 4 gives 0, so false.
        return (flags & 8) == 8;
    }

    // Tests bit 4 of the flags.
    public boolean isLocked() {
        // e.g. flags 12 gives 4, so true; flags 8 gives 0, so false.
        return (flags & 4) == 4;
    }

}
