package sdk.ui.app.main.res;

import app.res.ids.StringResourceIds;

/**
 * Texts of the status strip (CallOverlay), each the string that app.res.ids.StringResourceIds
 * already holds; FloatingMessagePresenter uses the same strings at the same points.
 */
public final class StringIds {
    /** The label in front of the queue position while connecting. */
    public static final int connectingStatus = StringResourceIds.application_universal_label_position_in_queue;
    /** Descriptions of the call type icon. */
    public static final int shareOnDescription = StringResourceIds.application_universal_tooltip_audio_external;
    public static final int shareOffDescription = StringResourceIds.application_universal_tooltip_audio_call;
    public static final int shareAltDescription = StringResourceIds.application_universal_tooltip_screenshare_call;
}
