package oracle.live.ui;

/**
 * Starting values of LayoutConfig's fields. Both lines use these fields as the ARGB colors of the
 * custom look (see ChatUtils.applyCustomization), which applies only once a customization arrives
 * and then sets each color the server gives. The first commit's values are not in the tree: each
 * is 0 until a customization sets its field.
 */
final class LayoutDefaults {
    static final int LEFT_MARGIN = 0;
    static final int RIGHT_MARGIN = 0;
    static final int TOP_MARGIN = 0;
    static final int BOTTOM_MARGIN = 0;
    static final int START_OFFSET = 0;
    static final int END_OFFSET = 0;
    static final int CENTER_OFFSET = 0;
    static final int CORNER_RADIUS = 0;
    static final int MIN_HEIGHT = 0;
    static final int MAX_WIDTH = 0;
    static final int MAX_HEIGHT = 0;
    static final int STROKE_WIDTH = 0;
    static final int STROKE_HEIGHT = 0;
    static final int ICON_SIZE = 0;
    static final int ICON_PADDING = 0;
    static final int TITLE_SIZE = 0;
    static final int BODY_SIZE = 0;
    static final int BUTTON_WIDTH = 0;
    static final int BUTTON_HEIGHT = 0;
    static final int BUTTON_SPACING = 0;
    static final int DIALOG_WIDTH = 0;
    static final int DIALOG_HEIGHT = 0;
    static final int DIALOG_PADDING = 0;
    static final int DIALOG_MARGIN = 0;

    private LayoutDefaults() {
    }
}
