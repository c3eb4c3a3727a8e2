package app.resource.ids.android.values;

import app.res.ids.StringResourceIds;

/**
 * Texts of the floating call widget, each the string that app.res.ids.StringResourceIds already
 * holds. The text is looked up by the resource's entry name for server translations.
 */
public final class Strings {
    /** Shown beside the grey avatar when it is tapped while disconnected and no short code. */
    public static final int disconnectedStatus = StringResourceIds.application_universal_label_support_unavailable;
    /** The status title while the call is transferred. */
    public static final int transferringTitle = StringResourceIds.application_in_app_transferring_message;
}
