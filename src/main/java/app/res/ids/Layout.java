package app.res.ids;

/**
 * Layouts under their resource names. The first build gave layouts no fixed numbers, so these are
 * the ids aapt generates.
 */
public final class Layout {
    public static final int oracle_live_alert = oracle.live.ui.R.layout.oracle_live_alert;
    public static final int custom_end_dialog = oracle.live.ui.R.layout.custom_end_dialog;
}
