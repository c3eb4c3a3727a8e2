package app.resource.ids;

import app.res.ids.DrawableResources;

/**
 * Drawables of the call widget under the names the service line's UI uses. Each name is the
 * drawable that app.res.ids.DrawableResources already holds, taken from the other line's twin at
 * the same code point, so one drawable has one id.
 */
public final class DrawableIds {

    /* Notifications (LiveNotifier; CallNotifier). */
    public static final int ICON_CALL = DrawableResources.ic_done;
    public static final int ICON_ERROR = DrawableResources.ic_error;

    /* Control bar button backgrounds (CallControlsPresenter; CallControlsPanel). */
    public static final int defaultBackground = DrawableResources.round_blue;
    public static final int activeBackground = DrawableResources.round_white_with_border;
    public static final int disabledBackground = DrawableResources.round_disabled;
    public static final int accentBackground = DrawableResources.round_blue_inactive;
    public static final int endCallBackground = DrawableResources.round_pure_red;
    public static final int moreExpandedBackground = DrawableResources.round_blue_dark;
    public static final int moreCollapsedBackground = DrawableResources.round_blue_light;
    public static final int barBackgroundTop = DrawableResources.top_panel_more_top_bg;
    public static final int barBackgroundBottom = DrawableResources.top_panel_more_bottom_bg;

    /* Control bar icons; the custom ones are tinted, the others are drawn as they are. */
    public static final int endCallIcon = DrawableResources.mce_custom_end;
    public static final int speakerIcon = DrawableResources.mce_custom_loudspeaker;
    public static final int speakerIconOff = DrawableResources.ic_loudspeaker;
    public static final int micMuteIcon = DrawableResources.mce_custom_microphone_mute;
    public static final int cameraIcon = DrawableResources.mce_custom_video;
    public static final int cameraIconActive = DrawableResources.video_sdp;
    public static final int cameraIconDisabled = DrawableResources.video_disabled_sdp;
    public static final int cameraIconStopped = DrawableResources.stop_video_sdp;
    /** The hold button. */
    public static final int voiceIcon = DrawableResources.mce_custom_pause;
    public static final int voiceIconActive = DrawableResources.ic_pause;
    public static final int voiceIconToggled = DrawableResources.ic_pause_grey;
    public static final int moreIcon = DrawableResources.mce_custom_more;
    public static final int moreExpandedIcon = DrawableResources.ic_more;
    public static final int moreCollapsedIcon = DrawableResources.ic_more_hidden;
    /** The screen share button of the more bar. */
    public static final int videoIcon = DrawableResources.mce_custom_screen_share;
    public static final int videoIconConnecting = DrawableResources.ic_screenshare_inactive;
    public static final int videoIconInactive = DrawableResources.ic_screenshare;
    /** The annotate button of the more bar. */
    public static final int screenShareIcon = DrawableResources.mce_custom_annotate;
    public static final int screenShareIconOff = DrawableResources.ic_draw;
    public static final int screenShareIconOn = DrawableResources.ic_draw_inactive;

    /* Status strip (CallOverlay; FloatingMessagePresenter). */
    public static final int panelBackground = DrawableResources.floating_message_bg;
    public static final int shareIconOff = DrawableResources.callinfo_audio_internal;
    public static final int shareIconOn = DrawableResources.callinfo_audio_external;
    public static final int shareIconAlt = DrawableResources.callinfo_screenshare;

    /*
     * Avatar icons (ConnectAvatarController; RemoteAvatarController). CircleImageButton loads them
     * with openRawResource, so they are bitmaps. The themed set is the default look's small icons,
     * the other set the custom look's tinted icons.
     */
    public static final int iconAvatar = DrawableResources.mce_audio_sdp;
    public static final int iconAvatarAlternate = DrawableResources.mce_external_audio_sdp;
    public static final int iconAudioVideo = DrawableResources.mce_video_sdp;
    public static final int iconScreenShare = DrawableResources.mce_screenshare_sdp;
    public static final int iconConnecting = DrawableResources.connecting_sdp;
    public static final int iconConnectedBadge = DrawableResources.avatar;
    public static final int iconIdle = DrawableResources.mce_custom_audio;
    public static final int iconSharing = DrawableResources.mce_custom_external_audio;
    public static final int iconActive = DrawableResources.mce_custom_video;
    public static final int iconAudio = DrawableResources.mce_custom_screen_share;
    public static final int iconMute = DrawableResources.mce_custom_audio_disabled;
    public static final int iconHeld = DrawableResources.mce_custom_video_disabled;
    public static final int iconIdleThemed = DrawableResources.mce_audio_tiny_sdp;
    public static final int iconSharingThemed = DrawableResources.mce_external_audio_tiny_sdp;
    public static final int iconActiveThemed = DrawableResources.mce_video_tiny_sdp;
    public static final int iconMuteThemed = DrawableResources.mce_audio_tiny_stop;
    public static final int iconHeldThemed = DrawableResources.mce_video_tiny_stop;
    public static final int iconHeldAltThemed = DrawableResources.mce_screenshare_tiny_stop_sdp;

    /* Callback dialog's phone number field (CallBackDialog). */
    public static final int inputBackground = DrawableResources.edittext_grey_border;
    public static final int inputErrorBackground = DrawableResources.edittext_red_border;
}
