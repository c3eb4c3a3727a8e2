/*
 * Holds the app's colors as public static int constants, each parsed once at class load by
 * Color.parseColor from a six-digit #RRGGBB string, so every value is a fully opaque ARGB int.
 * Several names parse identical strings: callButtonColor, cursorColor, actionBarColor and
 * secondaryColor share one value, and many text, overlay and background constants share white.
 * Each constant is still separate, so editing one leaves the others that match it unchanged. The
 * class keeps no instance state and only exposes these values.
 */
package oracle.live.ui;

import android.graphics.Color;

public class ColorPalette {
    public static final int messageStatusColor = Color.parseColor("#FFFFFF");
    public static final int blockerColor = Color.parseColor("#B5C5CE");
    public static final int screenFocusColor = Color.parseColor("#FFFFFF");
    public static final int redLightColor = Color.parseColor("#DB2F32");
    public static final int agentMessageColor = Color.parseColor("#E0F0FD");
    public static final int systemMessageColor = Color.parseColor("#FFFFFF");
    public static final int backgroundColor = Color.parseColor("#4D4D4D");
    public static final int callButtonColor = Color.parseColor("#0C7DB9");
    public static final int cursorColor = Color.parseColor("#0C7DB9");
    public static final int cursorSpeedColor = Color.parseColor("#FFFFFF");
    /**
     * linkColor and sentMessageColor parse the same string.
     */
    public static final int linkColor = Color.parseColor("#309FDB");
    public static final int actionBarColor = Color.parseColor("#0C7DB9");
    /* The avatar button's default look. */
    public static final int textColor = Color.parseColor("#FFFFFF");
    public static final int disconnectedOverlayColor = Color.parseColor("#878C90");
    public static final int disconnectedColor = Color.parseColor("#E3E3E5");
    public static final int connectedColor = Color.parseColor("#80BA68");
    public static final int overlayColor = Color.parseColor("#FFFFFF");
    public static final int headerBarColor = Color.parseColor("#E0F0FD");
    public static final int messageTimestampColor = Color.parseColor("#FFFFFF");
    public static final int timestampTextColor = Color.parseColor("#FFFFFF");
    public static final int customerMessageColor = Color.parseColor("#1E3948");
    public static final int chatBackgroundColor = Color.parseColor("#DFEEF6");
    public static final int sentMessageColor = Color.parseColor("#309FDB");
    public static final int activityBackgroundColor = Color.parseColor("#606060");
    public static final int systemMessageTextColor = Color.parseColor("#FFFFFF");
    public static final int buttonBackgroundColor = Color.parseColor("#FFFFFF");
    public static final int callButtonBackgroundColor = Color.parseColor("#FFFFFF");
    public static final int swipeBackgroundColor = Color.parseColor("#6A101F");
    public static final int secondaryColor = Color.parseColor("#0C7DB9");
    public static final int secondaryTextColor = Color.parseColor("#B3B3B3");
    public static final int tertiaryTextColor = Color.parseColor("#000000");
}
