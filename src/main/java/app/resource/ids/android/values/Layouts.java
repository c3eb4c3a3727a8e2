package app.resource.ids.android.values;

/**
 * Layout of the floating call widget (CallControlsView). The first build gave layouts no fixed
 * numbers, so this is the id aapt generates.
 */
public final class Layouts {
    public static final int callControls = oracle.live.ui.R.layout.call_controls;
}
