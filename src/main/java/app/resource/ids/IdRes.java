package app.resource.ids;

import app.res.ids.IdResources;

/**
 * View ids of the call widget's parts under the names the service line's UI uses. Each name is the
 * id that app.res.ids.IdResources already holds, so one view has one id; the other line's twin of
 * each class looks the same view up by that name.
 */
public final class IdRes {

    /* Control bar (CallControlsPresenter; CallControlsPanel looks up the same views). */
    public static final int gradientViewId = IdResources.top_panel_bg;
    public static final int logoImageId = IdResources.spacer_end;
    public static final int avatarContainerId = IdResources.spacer_fl;
    public static final int avatarImageId = IdResources.spacer;
    public static final int endCallContainerId = IdResources.stop_fl;
    public static final int endCallButtonId = IdResources.stop;
    public static final int speakerContainerId = IdResources.speaker_fl;
    public static final int speakerButtonId = IdResources.speaker;
    public static final int micMuteContainerId = IdResources.microphone_mute_fl;
    public static final int micMuteButtonId = IdResources.microphone_mute;
    public static final int cameraContainerId = IdResources.camera_fl;
    public static final int cameraButtonId = IdResources.camera;
    /** The hold button and its frame. */
    public static final int actionContainerId = IdResources.hold_fl;
    public static final int voiceButtonId = IdResources.hold;
    public static final int moreContainerId = IdResources.more_fl;
    public static final int moreButtonId = IdResources.more;
    /** The bar the more button opens, and its background. */
    public static final int bottomBarId = IdResources.top_panel_more;
    public static final int barBackgroundId = IdResources.top_panel_more_bg;
    public static final int statusImageId = IdResources.spacer_end_more;
    public static final int indicatorImageId = IdResources.spacer_more;
    /** In the more bar: screen share, a second camera button and annotate. */
    public static final int videoButtonId = IdResources.screen_share_more;
    public static final int optionsButtonId = IdResources.camera_more;
    public static final int screenShareButtonId = IdResources.annotate_more;
    /** Buttons of the local video view. */
    public static final int localCameraButtonId = IdResources.local_camera_btn;
    public static final int previewButtonId = IdResources.local_screen_share_btn;
    /** Layers of the more bar's background (drawable top_panel_more_top_bg / _bottom_bg). */
    public static final int topGradientLayerId = IdResources.top_panel_more_bar_top_bg;
    public static final int bottomGradientLayerId = IdResources.top_panel_more_bar_bottom_bg;
    public static final int topIconLayerId = IdResources.top_panel_more_ptr_top_bg;
    public static final int bottomIconLayerId = IdResources.top_panel_more_ptr_bottom_bg;

    /* Status strip (CallOverlay; FloatingMessagePresenter looks up the same views). */
    public static final int connectingBarId = IdResources.floating_message_connecting;
    public static final int connectedBarId = IdResources.floating_message_connected;
    public static final int peerNameTextId = IdResources.callee_name;
    public static final int firstDividerId = IdResources.floating_message_connected_divider_line1;
    public static final int secondDividerId = IdResources.floating_message_connected_divider_line2;
    public static final int durationTextId = IdResources.floating_duration;
    public static final int timerTextId = IdResources.floating_position;
    public static final int statusTextId = IdResources.label_position_in_queue;
    public static final int recordingIconId = IdResources.record_image;
    public static final int shareIconId = IdResources.floating_message_call_type_image;
    public static final int closeButtonId = IdResources.floating_message_maximize;

    /* Avatar status text (ConnectAvatarController; RemoteAvatarController). */
    public static final int statusTitle = IdResources.messageView;
    public static final int statusBackground = IdResources.messageViewBoder;
    public static final int statusSubtitle = IdResources.shortCodeMessageView;

    /* Notices (ShareNoticePresenter; FeedbackPresenter). */
    public static final int messageContainer = IdResources.notice_view;
    public static final int messageText = IdResources.notice_message;
    public static final int shareButton = IdResources.screen_share_notice;
    public static final int shareStatusText = IdResources.notification_screenshare_active;

    /* Callback dialog (CallBackDialog). */
    public static final int titleView = IdResources.callback_dialog_title;
    public static final int descriptionView = IdResources.callback_dialog_message;
    public static final int errorPanel = IdResources.callback_dialog_error_box;
    public static final int errorView = IdResources.callback_dialog_error_title;
    public static final int errorDetailView = IdResources.callback_dialog_error_message;
    public static final int positiveButton = IdResources.btn_yes;
    public static final int negativeButton = IdResources.btn_no;
    public static final int closeButton = IdResources.btn_close;
    public static final int dismissButton = IdResources.callback_dialog_close_cross;
    public static final int countryCodeSpinner = IdResources.callback_dialog_country_codes;
    public static final int phoneNumberInput = IdResources.callback_dialog_phone_number;
    public static final int phoneLabel = IdResources.callback_dialog_country_label;
    public static final int phoneHint = IdResources.callback_dialog_phone_number_label;
    public static final int phoneNumberText = IdResources.callback_dialog_phone_number_read_only;
    public static final int phoneNumberHint = IdResources.callback_dialog_phone_number_label_read_only;

    /* The spotlight's parent widget: the areas whose bounds limit its touch handling. */
    public static final int pass_through_area = oracle.live.ui.R.id.pass_through_area;
    public static final int pass_through_container = oracle.live.ui.R.id.pass_through_container;
    public static final int controls_other_mode = oracle.live.ui.R.id.controls_other_mode;
    public static final int controls_normal_mode = oracle.live.ui.R.id.controls_normal_mode;
    public static final int alt_controls_other_mode = oracle.live.ui.R.id.alt_controls_other_mode;
    public static final int alt_controls_normal_mode = oracle.live.ui.R.id.alt_controls_normal_mode;
}
