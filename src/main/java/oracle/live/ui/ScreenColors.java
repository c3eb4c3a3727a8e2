/*
 * Holds the UI's colour constants as ARGB ints. Each is parsed once by Color.parseColor when the
 * class is initialised, and the six-digit strings give fully opaque colours.
 */
package oracle.live.ui;

import android.graphics.Color;

/**
 * Colour constants used by the UI.
 *
 */

public class ScreenColors {

    /* Call panel colours */
    public static final int COLOR_CALL_PANEL_CONNECTING =
            Color.parseColor("#FFFFFF");

    /**
     * Has the same value as the connecting and ended panel colours and COLOR_WHITE. Each role
     * keeps its own name, so changing one does not alter the others.
     */
    public static final int COLOR_CALL_PANEL_RECEIVED =
            Color.parseColor("#FFFFFF");

    public static final int COLOR_CALL_PANEL_OUTGOING =
            Color.parseColor("#0C7DB9");

    /**
     * Outgoing and incoming panels share one value with COLOR_BLUE and the protruded button's
     * pressed colour.
     */
    public static final int COLOR_CALL_PANEL_INCOMING =
            Color.parseColor("#0C7DB9");

    public static final int COLOR_CALL_PANEL_ENDED =
            Color.parseColor("#FFFFFF");

    /**
     * Has its own value, unlike the grey and depressed button shadows defined below.
     */
    public static final int COLOR_SHADOW =
            Color.parseColor("#DFEEF6");


    /* System-wide colours */
    public static final int COLOR_BLACK =
            Color.parseColor("#000000");

    /**
     * Has the same value as the outgoing and incoming panel colours, so panels and this system
     * colour match.
     */
    public static final int COLOR_BLUE =
            Color.parseColor("#0C7DB9");

    public static final int COLOR_DARK_GREY =
            Color.parseColor("#4D4D4D");

    /**
     * Has the same value as the depressed button's pressed colour.
     */
    public static final int COLOR_LIGHT_BLUE =
            Color.parseColor("#E0F0FD");

    public static final int COLOR_NAVY =
            Color.parseColor("#1E3948");

    /**
     * The grey button text, normal, pressed and disabled colours below all parse to this same
     * value, so those buttons look the same in every state; only their shadow differs.
     */
    public static final int COLOR_WHITE =
            Color.parseColor("#FFFFFF");

    /* Grey button colours */
    // Text
    public static final int fill =
            Color.parseColor("#FFFFFF");
    // Normal
    public static final int COLOR_GREY_BUTTON_NORMAL =
            Color.parseColor("#FFFFFF");
    // Pressed
    public static final int COLOR_GREY_BUTTON_PRESSED =
            Color.parseColor("#FFFFFF");
    // Disabled
    public static final int COLOR_GREY_BUTTON_DISABLED =
            Color.parseColor("#FFFFFF");
    // Shadow
    public static final int COLOR_GREY_BUTTON_SHADOW =
            Color.parseColor("#606060");

    /* "Protruded" button colours */
    // Text
    public static final int COLOR_PROTRUDED_BUTTON_TEXT =
            Color.parseColor("#FFFFFF");
    // Normal
    public static final int COLOR_PROTRUDED_BUTTON_NORMAL =
            Color.parseColor("#309FDB");
    // Pressed
    public static final int COLOR_PROTRUDED_BUTTON_PRESSED =
            Color.parseColor("#0C7DB9");
    // Disabled
    public static final int COLOR_PROTRUDED_BUTTON_DISABLED =
            Color.parseColor("#B3B3B3");

    /* Depressed button colours */
    // Text
    public static final int COLOR_DEPRESSED_BUTTON_TEXT =
            Color.parseColor("#309FDB");
    // Pressed
    public static final int COLOR_DEPRESSED_BUTTON_PRESSED =
            Color.parseColor("#E0F0FD");
    // Shadow
    public static final int COLOR_DEPRESSED_BUTTON_SHADOW =
            Color.parseColor("#B5C5CE");

    /* "Red Depressed" button colours */
    // Normal
    public static final int COLOR_RED_DEPRESSED_BUTTON_NORMAL =
            Color.parseColor("#DB2F32");
    // Pressed
    public static final int COLOR_RED_DEPRESSED_BUTTON_PRESSED =
            Color.parseColor("#6A101F");
}
