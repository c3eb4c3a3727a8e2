package app.resource.ids;

/**
 * Layouts under the names the service line's UI uses. The first build gave layouts no fixed
 * numbers, so these are the ids aapt generates.
 */
public final class LayoutIds {
    public static final int callBackDialog = oracle.live.ui.R.layout.callback_dialog;
}
