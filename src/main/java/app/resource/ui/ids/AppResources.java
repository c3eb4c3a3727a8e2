package app.resource.ui.ids;

import app.res.ids.DrawableResources;
import app.res.ids.IdResources;
import app.res.ids.StringResourceIds;

/**
 * Resources of the audio panel (CallControlsFragment) under the names it uses, each the resource
 * that app.res.ids already holds for the same point of its twin AudioPanelFragment, so one resource
 * has one id.
 */
public final class AppResources {

    public static final class LayoutIds {
        /** The first build gave layouts no fixed numbers, so this is the id aapt generates. */
        public static final int callControls = oracle.live.ui.R.layout.audio_panel_fragment;
    }

    /**
     * The fragment's names of the buttons do not say what they do: holdButton is the speaker,
     * cameraButton the microphone mute and audioButton the hold button.
     */
    public static final class IdRes {
        public static final int audioPanelId = IdResources.audio_full_container;
        public static final int videoPanelId = IdResources.audio_top_bar;
        public static final int participantsPanelId = IdResources.record_status;
        public static final int controlBarId = IdResources.audio_bottom_bar;
        public static final int expandButtonId = IdResources.audio_min_screen_btn;
        public static final int holdButtonId = IdResources.audio_speaker_btn;
        public static final int cameraButtonId = IdResources.audio_microphone_mute_btn;
        public static final int audioButtonId = IdResources.audio_pause_btn;
        public static final int callButtonId = IdResources.audio_quit_btn;
        public static final int remoteNameTextId = IdResources.audio_panel_callee_name;
        public static final int statusTextId = IdResources.audio_panel_connecting_label;
        public static final int durationTextId = IdResources.audio_duration;
        public static final int connectingButtonId = IdResources.audio_progress_bar;
    }

    public static final class DrawableIds {
        public static final int roundButtonBackground = DrawableResources.round_blue;
        public static final int heldButtonBackground = DrawableResources.round_white_with_border;
        public static final int disabledButtonBackground = DrawableResources.round_disabled;
        public static final int disabledButtonImage = DrawableResources.pausegrey;
        public static final int callButtonBackground = DrawableResources.round_pure_red;
        public static final int callButtonIcon = DrawableResources.mce_custom_end;
        public static final int audioButtonIcon = DrawableResources.mce_custom_pause;
        public static final int holdButtonIcon = DrawableResources.mce_custom_loudspeaker;
        public static final int cameraButtonIcon = DrawableResources.mce_custom_microphone_mute;
        public static final int controlBarActiveBackground = DrawableResources.rounded_rectangle;
        public static final int controlBarIdleBackground = DrawableResources.rounded_rectangle_single;
        /*
         * Images of the connecting button, loaded with openRawResource: the microphone on and
         * muted, the test call, held, and connecting.
         */
        public static final int statusIdleIcon = DrawableResources.microphone_icon;
        public static final int statusActiveIcon = DrawableResources.microphone_icon_muted;
        public static final int statusConnectedIcon = DrawableResources.external_call_rings;
        public static final int statusConnectingIcon = DrawableResources.paused_circles;
        public static final int statusRingingIcon = DrawableResources.audio_connecting;
    }

    /**
     * Texts, looked up by the resource's entry name for server translations.
     */
    public static final class LargeResourceIdSet {
        public static final int endCallConfirmation = StringResourceIds.application_universal_message_exit_session;
        public static final int endCallConfirm = StringResourceIds.application_universal_button_yes;
        public static final int endCallCancel = StringResourceIds.application_universal_button_cancel;
        public static final int audioButtonDescription = StringResourceIds.application_universal_button_pause;
        public static final int audioButtonHeldDescription = StringResourceIds.application_universal_button_resume;
        public static final int connectingButtonDescription = StringResourceIds.application_universal_tooltip_audio_call;
        public static final int connectingText = StringResourceIds.application_universal_label_connecting;
        public static final int testCallText = StringResourceIds.application_universal_tooltip_audio_external;
        public static final int heldText = StringResourceIds.application_universal_label_paused;
    }
}
