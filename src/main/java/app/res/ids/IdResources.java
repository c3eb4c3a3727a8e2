/*
 * Holds a flat table of named int identifiers and no behaviour; other code reads a field to get
 * the number bound to that name. Fields come in two kinds: most carry a literal initializer and
 * are compile-time constants, and the rest are blank finals that the static block at the end fills
 * in. The two kinds share one numbering. In the cases checked, a larger value goes with a name
 * that comes later in character-code order, whatever the order of declaration. Reading a constant
 * field does not initialize the class, but the first read of a blank field runs the static block,
 * which sets all of them at once.
 */
package app.res.ids;

/**
 * Final, with only public static final int fields and no methods, so it carries no state beyond
 * these numbers. Nothing here relies on an instance, and values are read through the class name.
 */
public final class IdResources {

    /**
     * A literal initializer makes this a constant variable, so Java copies 2131230727 into every
     * class that reads it at compile time. If this number changes, callers compiled against the
     * old value keep the old one until they are recompiled. Such constants can also serve as
     * switch case labels, which the blank fields filled in by the static block cannot.
     */
    public static final int accessibility_action_clickable_span = 2131230727;
    /**
     * The numbered actions take values in string order, not numeric order: _0 is 2131230729, _1 is
     * 2131230730, and _10 follows at 2131230731 because "10" sorts after "1" and before "2".
     * Together _0 through _31 fill 2131230729..2131230760, which is 32 values with no gap, since
     * 2131230760 − 2131230729 + 1 = 32.
     */
    public static final int accessibility_custom_action_0 = 2131230729;
    public static final int accessibility_custom_action_1 = 2131230730;
    public static final int accessibility_custom_action_10 = 2131230731;
    public static final int accessibility_custom_action_11 = 2131230732;
    public static final int accessibility_custom_action_12 = 2131230733;
    public static final int accessibility_custom_action_13 = 2131230734;
    public static final int accessibility_custom_action_14 = 2131230735;
    public static final int accessibility_custom_action_15 = 2131230736;
    public static final int accessibility_custom_action_16 = 2131230737;
    public static final int accessibility_custom_action_17 = 2131230738;
    public static final int accessibility_custom_action_18 = 2131230739;
    public static final int accessibility_custom_action_19 = 2131230740;
    /**
     * _2 comes only after _10 through _19, so its value is 2131230741, one past _19 at 2131230740.
     * A new _32 would sort between _31 and _4 and would need a number between 2131230754 and
     * 2131230755, and there is none.
     */
    public static final int accessibility_custom_action_2 = 2131230741;
    public static final int accessibility_custom_action_20 = 2131230742;
    public static final int accessibility_custom_action_21 = 2131230743;
    public static final int accessibility_custom_action_22 = 2131230744;
    public static final int accessibility_custom_action_23 = 2131230745;
    public static final int accessibility_custom_action_24 = 2131230746;
    public static final int accessibility_custom_action_25 = 2131230747;
    public static final int accessibility_custom_action_26 = 2131230748;
    public static final int accessibility_custom_action_27 = 2131230749;
    public static final int accessibility_custom_action_28 = 2131230750;
    public static final int accessibility_custom_action_29 = 2131230751;
    /**
     * The same digit-by-digit order puts _3 at 2131230752, just after _29 at 2131230751; _30 and
     * _31 take 2131230753 and 2131230754, and _4 resumes at 2131230755.
     */
    public static final int accessibility_custom_action_3 = 2131230752;
    public static final int accessibility_custom_action_30 = 2131230753;
    public static final int accessibility_custom_action_31 = 2131230754;
    public static final int accessibility_custom_action_4 = 2131230755;
    public static final int accessibility_custom_action_5 = 2131230756;
    public static final int accessibility_custom_action_6 = 2131230757;
    public static final int accessibility_custom_action_7 = 2131230758;
    public static final int accessibility_custom_action_8 = 2131230759;
    public static final int accessibility_custom_action_9 = 2131230760;
    /**
     * A blank final, assigned 2131230726 in the static block. That is one below
     * accessibility_action_clickable_span because "accept" sorts before "accessibility" ('p'
     * before 's'). A blank field must get exactly one assignment in the static block, or the class
     * will not compile.
     */
    public static final int accept_btn;
    /**
     * Declared before action_bar but one higher in value: action_bar is 2131230768 and this field
     * is 2131230769. A name that is a prefix of another sorts first, whatever the order in which
     * the fields appear.
     */
    public static final int action_bar_activity_content = 2131230769;
    public static final int action_bar = 2131230768;
    public static final int action_bar_container = 2131230770;
    public static final int action_bar_root = 2131230771;
    public static final int action_bar_spinner = 2131230772;
    public static final int action_bar_subtitle = 2131230773;
    public static final int action_bar_title = 2131230774;
    public static final int action_container = 2131230775;
    public static final int action_context_bar = 2131230776;
    public static final int action_divider = 2131230777;
    public static final int action_image = 2131230779;
    public static final int action_menu_divider = 2131230780;
    public static final int action_menu_presenter = 2131230781;
    /**
     * Same prefix rule: action_mode_bar is 2131230782 and action_mode_bar_stub is 2131230783,
     * though the longer name is declared first.
     */
    public static final int action_mode_bar_stub = 2131230783;
    public static final int action_mode_bar = 2131230782;
    public static final int action_mode_close_button = 2131230784;
    public static final int action_text = 2131230785;
    public static final int actions = 2131230786;
    public static final int activity_chooser_view_content = 2131230787;
    public static final int add = 2131230788;
    public static final int adjust_height = 2131230789;
    public static final int adjust_width = 2131230790;
    /**
     * This field and alert_dialog_title are blank and get 2131230792 and 2131230793 in the static
     * block, above alertTitle's 2131230791. That is because 'T' (a capital letter) has a lower
     * character code than '_', so alertTitle sorts ahead of alert_.
     */
    public static final int alert_dialog_message;
    public static final int alert_dialog_title;
    public static final int alertTitle = 2131230791;
    /**
     * A blank field (annotate_more, 2131230797) and a constant one (annotation_view, 2131230799)
     * share a single run of numbers. The kind of initializer has no bearing on the value, only on
     * when the value is read.
     */
    public static final int annotate_more;
    public static final int annotation_spotlight_view;
    public static final int annotation_view = 2131230799;
    /**
     * After async at 2131230801 the audio group continues from 2131230802 in the static block.
     * audio_connecting (2131230803) is the one member of that run written as a constant, in the
     * middle of it.
     */
    public static final int async = 2131230801;
    public static final int audio_bottom_bar;
    public static final int audio_connecting = 2131230803;
    public static final int audio_container;
    public static final int audio_duration;
    public static final int audio_full_container;
    public static final int audio_microphone_mute_btn;
    public static final int audio_min_screen_btn;
    public static final int audio_panel_callee_name;
    public static final int audio_panel_connecting_label;
    /**
     * audio_panel_frame holds 2131230811 as a literal and sits between
     * audio_panel_connecting_label (2131230810) and audio_pause_btn (2131230812), both set in the
     * static block. So a single alphabetical run can mix both kinds of field.
     */
    public static final int audio_panel_frame = 2131230811;
    public static final int audio_pause_btn;
    public static final int audio_progress_bar;
    public static final int audio_quit_btn;
    public static final int audio_speaker_btn;
    public static final int audio_top_bar;
    /**
     * The sequence has gaps: auto is 2131230817 and no field here equals 2131230818. The next
     * values, bad_icon at 2131230819 and blocking at 2131230822, also skip numbers.
     */
    public static final int auto = 2131230817;
    public static final int bad_icon;
    public static final int blocking = 2131230822;
    public static final int bottom = 2131230830;
    public static final int btn_close;
    public static final int btn_no;
    public static final int btn_yes;
    public static final int buttonPanel = 2131230842;
    public static final int button_bar = 2131230844;
    public static final int call_label_app_name;
    public static final int call_label_call_type;
    public static final int callback_dialog_close_cross;
    public static final int callback_dialog_country_codes;
    public static final int callback_dialog_country_label;
    public static final int callback_dialog_error_box;
    public static final int callback_dialog_error_message;
    public static final int callback_dialog_error_title;
    public static final int callback_dialog_message;
    public static final int callback_dialog_phone_number;
    public static final int callback_dialog_phone_number_label;
    public static final int callback_dialog_phone_number_label_read_only;
    public static final int callback_dialog_phone_number_read_only;
    public static final int callback_dialog_title;
    public static final int callee_name;
    public static final int caller_avatar;
    public static final int caller_full_name;
    public static final int camera;
    public static final int camera_fl;
    public static final int camera_more;
    public static final int cancel_btn;
    /**
     * cancel_btn (blank, 2131230869) comes just before cancel_button (constant, 2131230870)
     * because "btn" sorts before "button" ('t' before 'u').
     */
    public static final int cancel_button = 2131230870;
    public static final int center = 2131230874;
    public static final int checkbox = 2131230880;
    public static final int checked = 2131230881;
    public static final int chronometer = 2131230882;
    public static final int container = 2131230888;
    public static final int content = 2131230889;
    public static final int contentPanel = 2131230891;
    public static final int continue_btn;
    public static final int coordinator = 2131230901;
    public static final int custom = 2131230902;
    public static final int customPanel = 2131230903;
    public static final int dark = 2131230905;
    public static final int decline_btn;
    public static final int decor_content_parent = 2131230907;
    public static final int default_activity_button = 2131230908;
    public static final int design_bottom_sheet = 2131230909;
    public static final int design_menu_item_action_area = 2131230910;
    public static final int design_menu_item_action_area_stub = 2131230911;
    public static final int design_menu_item_text = 2131230912;
    public static final int design_navigation_view = 2131230913;
    public static final int dialog_button = 2131230914;
    /**
     * dialog_message_service_ended is blank (2131230915). It sits just above dialog_button at
     * 2131230914, since "dialog_b" sorts before "dialog_m".
     */
    public static final int dialog_message_service_ended;
    public static final int edit_query = 2131230922;
    public static final int end_cancel_btn;
    public static final int end_dialog;
    public static final int end_submit_btn;
    /**
     * end is declared after end_cancel_btn, end_dialog and end_submit_btn, but its 2131230924 is
     * below all three (2131230925, 2131230926, 2131230928). The prefix sorts first.
     */
    public static final int end = 2131230924;
    public static final int excellent_icon;
    public static final int expand_activities_button = 2131230933;
    public static final int expanded_menu = 2131230934;
    public static final int fill = 2131230935;
    public static final int filled = 2131230938;
    public static final int fixed = 2131230948;
    public static final int flip_camera;
    public static final int floating_duration;
    public static final int floating_message;
    public static final int floating_message_call_type_image;
    public static final int floating_message_connected;
    public static final int floating_message_connected_divider_line1;
    public static final int floating_message_connected_divider_line2;
    /**
     * Five floating_message_connected_line* fields are constants (2131230956..2131230960), framed
     * by blank neighbours: divider_line2 at 2131230955 before them and floating_message_connecting
     * at 2131230961 after.
     */
    public static final int floating_message_connected_line1 = 2131230956;
    public static final int floating_message_connected_line1_content = 2131230957;
    public static final int floating_message_connected_line2 = 2131230958;
    public static final int floating_message_connected_line2_content = 2131230959;
    public static final int floating_message_connected_line3 = 2131230960;
    public static final int floating_message_connecting;
    public static final int floating_message_maximize;
    public static final int floating_position;
    public static final int forever = 2131230965;
    public static final int ghost_view = 2131230969;
    public static final int ghost_view_holder = 2131230970;
    public static final int gone = 2131230972;
    public static final int good_icon;
    public static final int greeting_message;
    public static final int group_divider = 2131230975;
    /**
     * hold and hold_fl are blank (2131230981, 2131230982), and home follows as a constant at
     * 2131230983. The same "_fl" pattern recurs with camera, microphone_mute, more, speaker,
     * spacer and stop.
     */
    public static final int hold;
    public static final int hold_fl;
    public static final int home = 2131230983;
    public static final int icon_group = 2131230987;
    public static final int icon_only = 2131230988;
    /**
     * icon is declared after icon_group and icon_only, but at 2131230986 it is below both
     * (2131230987, 2131230988).
     */
    public static final int icon = 2131230986;
    public static final int image = 2131230990;
    public static final int in_app_call_container;
    public static final int info = 2131230999;
    public static final int inline_flip_camera;
    public static final int invisible = 2131231020;
    public static final int italic = 2131231023;
    public static final int item_touch_helper_previous_elevation = 2131231024;
    /**
     * The five label_* fields are blank (2131231026..2131231030). labeled follows as a constant at
     * 2131231031, and largeLabel at 2131231032, because "labe" sorts before "larg".
     */
    public static final int label_position_in_queue;
    public static final int label_record_status;
    public static final int label_service_quality_bad;
    public static final int label_service_quality_excellent;
    public static final int label_service_quality_good;
    public static final int labeled = 2131231031;
    public static final int largeLabel = 2131231032;
    public static final int left = 2131231039;
    public static final int light = 2131231041;
    public static final int line1 = 2131231042;
    public static final int line3 = 2131231043;
    public static final int listMode = 2131231044;
    public static final int list_item = 2131231045;
    public static final int loadingPanel = 2131231046;
    public static final int loading_notice_container = 2131231047;
    /**
     * localVideoView (blank, 2131231048) comes before every local_* field, since 'V' has a lower
     * character code than '_'. loading_notice_container, at 2131231047, precedes it because "loa"
     * sorts before "loc".
     */
    public static final int localVideoView;
    public static final int local_annotate;
    public static final int local_bottom_bar;
    public static final int local_callee_name;
    public static final int local_camera_btn;
    public static final int local_content_container;
    public static final int local_duration;
    public static final int local_freeze_video_view;
    public static final int local_frozen_pause_video_icon;
    public static final int local_frozen_paused_video_overlay;
    public static final int local_frozen_tapped_video_overlay;
    public static final int local_frozen_video_icon;
    public static final int local_frozen_video_overlay;
    public static final int local_full_container;
    /**
     * local_full_inline_remote_container holds 2131231062 as a literal, inside the local_* run
     * that the static block otherwise fills. The same holds for local_meeting_message,
     * local_normal_inline_remote_container and local_video_container.
     */
    public static final int local_full_inline_remote_container = 2131231062;
    public static final int local_full_screen_btn;
    public static final int local_in_app_call_preview_bar;
    public static final int local_inline_bottom_bar;
    public static final int local_inline_container;
    public static final int local_inline_duration;
    public static final int local_inline_full_screen_btn;
    public static final int local_inline_label_record;
    public static final int local_inline_minimal_screen_btn;
    public static final int local_inline_record_status;
    public static final int local_inline_remote_container;
    public static final int local_inline_top_bar;
    public static final int local_inline_top_bar_call_type;
    public static final int local_meeting_message = 2131231075;
    public static final int local_microphone_mute_btn;
    public static final int local_normal_inline_remote_container = 2131231077;
    public static final int local_pause_btn;
    public static final int local_pause_video_icon;
    public static final int local_pause_video_view;
    public static final int local_preview_bar;
    public static final int local_quit_btn;
    public static final int local_reconnecting_icon;
    public static final int local_reconnecting_txt;
    public static final int local_reconnecting_view;
    public static final int local_screen_share_btn;
    public static final int local_speaker_btn;
    public static final int local_top_bar;
    public static final int local_top_bar_call_type;
    public static final int local_unfreeze_video_icon;
    public static final int local_video;
    public static final int local_video_container = 2131231092;
    public static final int local_video_layout;
    public static final int local_video_panel_container;
    public static final int local_video_snapshot;
    public static final int masked = 2131231096;
    public static final int message = 2131231110;
    public static final int meeting_message;
    /**
     * messageView and messageViewBoder (2131231111, 2131231112) follow message at 2131231110. The
     * name messageViewBoder is used exactly as written, and any reference elsewhere must spell it
     * the same way.
     */
    public static final int messageView;
    public static final int messageViewBoder;
    public static final int microphone_mute;
    public static final int microphone_mute_fl;
    public static final int mini = 2131231116;
    public static final int more;
    public static final int more_fl;
    public static final int mtrl_child_content_container = 2131231119;
    public static final int mtrl_internal_children_alpha_tag = 2131231120;
    public static final int multiply = 2131231121;
    public static final int navigation_header_container = 2131231124;
    /**
     * netverify_container and netverify_content_container are blank (2131231125, 2131231126) and
     * follow navigation_header_container at 2131231124.
     */
    public static final int netverify_container;
    public static final int netverify_content_container;
    public static final int none = 2131231128;
    public static final int normal = 2131231129;
    public static final int notice_container;
    public static final int notice_message;
    public static final int notice_view;
    public static final int notification_background = 2131231135;
    public static final int notification_main_column = 2131231136;
    public static final int notification_main_column_container = 2131231137;
    public static final int notification_screenshare_active;
    public static final int off = 2131231140;
    public static final int on = 2131231141;
    public static final int outline = 2131231142;
    public static final int packed = 2131231143;
    public static final int parallax = 2131231144;
    public static final int parent = 2131231145;
    public static final int parentPanel = 2131231147;
    public static final int parent_matrix = 2131231148;
    public static final int percent = 2131231149;
    public static final int pin = 2131231150;
    public static final int preview_bottom_bar;
    public static final int preview_cancel_btn;
    public static final int preview_message;
    public static final int preview_message_container;
    public static final int progressBar;
    public static final int progress_circular = 2131231157;
    public static final int progress_horizontal = 2131231158;
    public static final int radio = 2131231159;
    public static final int record_image;
    public static final int record_status;
    public static final int remoteVideoView;
    public static final int remote_annotate;
    public static final int remote_bottom_bar;
    public static final int remote_callee_name;
    public static final int remote_camera_btn;
    public static final int remote_content_container;
    public static final int remote_duration;
    public static final int remote_full_container;
    public static final int remote_full_inline_local_container;
    public static final int remote_full_screen_btn;
    /**
     * remote_inline_bottom_bar is a constant at 2131231175, between remote_full_screen_btn
     * (2131231174) and remote_inline_callee_name (2131231176), both blank. Moving it into the
     * static block would change only when the value is read, not the value itself.
     */
    public static final int remote_inline_bottom_bar = 2131231175;
    public static final int remote_inline_callee_name;
    public static final int remote_inline_container;
    public static final int remote_inline_duration;
    public static final int remote_inline_full_screen_btn;
    public static final int remote_inline_label_record;
    public static final int remote_inline_local_container;
    public static final int remote_inline_minimal_screen_btn;
    public static final int remote_inline_record_status;
    public static final int remote_inline_top_bar;
    public static final int remote_inline_top_bar_call_type;
    public static final int remote_label_record;
    public static final int remote_loading_video_spinner;
    public static final int remote_microphone_mute_btn;
    public static final int remote_normal_inline_local_container;
    public static final int remote_pause_btn;
    public static final int remote_pause_video_icon;
    public static final int remote_pause_video_view;
    public static final int remote_quit_btn;
    public static final int remote_reconnecting_icon;
    public static final int remote_reconnecting_txt;
    public static final int remote_reconnecting_view;
    public static final int remote_speaker_btn;
    public static final int remote_title;
    public static final int remote_top_bar;
    public static final int remote_top_bar_call_type;
    public static final int remote_video;
    public static final int remote_video_container = 2131231202;
    public static final int remote_video_layout;
    public static final int remote_video_loader;
    /**
     * remote_video_container (2131231202) and remote_video_panel_container (2131231205) are
     * constants, and the blank remote_video_layout, remote_video_loader and remote_video_snapshot
     * take 2131231203, 2131231204 and 2131231206 between and after them.
     */
    public static final int remote_video_panel_container = 2131231205;
    public static final int remote_video_snapshot;
    public static final int right = 2131231207;
    public static final int right_icon = 2131231209;
    public static final int right_side = 2131231210;
    public static final int save_non_transition_alpha = 2131231221;
    public static final int save_overlay_view = 2131231222;
    public static final int screen = 2131231223;
    public static final int screenShareVideoView;
    public static final int screen_share_bottom_bar;
    public static final int screen_share_callee_name;
    public static final int screen_share_content_container;
    public static final int screen_share_duration;
    public static final int screen_share_full_container;
    public static final int screen_share_full_inline_local_container;
    public static final int screen_share_full_screen_btn;
    /**
     * The screen_share_* group follows the remote_* layout name for name. Here too a few members
     * are literal constants: inline_bottom_bar 2131231232, inline_top_bar 2131231241,
     * video_container 2131231259 and video_panel_container 2131231262.
     */
    public static final int screen_share_inline_bottom_bar = 2131231232;
    public static final int screen_share_inline_callee_name;
    public static final int screen_share_inline_container;
    public static final int screen_share_inline_duration;
    public static final int screen_share_inline_full_screen_btn;
    public static final int screen_share_inline_label_record;
    public static final int screen_share_inline_local_container;
    public static final int screen_share_inline_minimal_screen_btn;
    public static final int screen_share_inline_record_status;
    public static final int screen_share_inline_top_bar = 2131231241;
    public static final int screen_share_inline_top_bar_call_type;
    public static final int screen_share_loading_video_spinner;
    public static final int screen_share_microphone_mute_btn;
    public static final int screen_share_more;
    public static final int screen_share_normal_inline_local_container;
    public static final int screen_share_notice;
    public static final int screen_share_pause_btn;
    public static final int screen_share_pause_video_icon;
    public static final int screen_share_pause_video_view;
    public static final int screen_share_quit_btn;
    public static final int screen_share_reconnecting_icon;
    public static final int screen_share_reconnecting_txt;
    public static final int screen_share_reconnecting_view;
    public static final int screen_share_speaker_btn;
    public static final int screen_share_top_bar;
    public static final int screen_share_top_bar_call_type;
    public static final int screen_share_video;
    public static final int screen_share_video_container = 2131231259;
    public static final int screen_share_video_layout;
    public static final int screen_share_video_loader;
    public static final int screen_share_video_panel_container = 2131231262;
    public static final int screen_share_video_snapshot;
    public static final int scrollIndicatorDown = 2131231265;
    public static final int scrollIndicatorUp = 2131231266;
    public static final int scrollView = 2131231267;
    public static final int scrollable = 2131231269;
    public static final int search_badge = 2131231270;
    public static final int search_bar = 2131231271;
    public static final int search_button = 2131231272;
    public static final int search_close_btn = 2131231273;
    public static final int search_edit_frame = 2131231274;
    public static final int search_go_btn = 2131231275;
    public static final int search_mag_icon = 2131231276;
    public static final int search_plate = 2131231277;
    public static final int search_src_text = 2131231278;
    public static final int search_voice_btn = 2131231279;
    public static final int select_dialog_listview = 2131231280;
    public static final int selected = 2131231281;
    public static final int share_btn;
    /**
     * shortCodeMessageView (blank, 2131231283) sorts before shortcut (2131231284) because 'C' has
     * a lower character code than 'c'.
     */
    public static final int shortCodeMessageView;
    public static final int shortcut = 2131231284;
    public static final int smallLabel = 2131231289;
    public static final int snackbar_action = 2131231290;
    public static final int snackbar_text = 2131231291;
    /**
     * The spacer fields are declared in the order end, more, plain, end_more, fl, but their values
     * follow name order: spacer 2131231294, spacer_end 2131231295, spacer_end_more 2131231296,
     * spacer_fl 2131231297, spacer_more 2131231298.
     */
    public static final int spacer_end;
    public static final int spacer_more;
    public static final int spacer;
    public static final int spacer_end_more;
    public static final int spacer_fl;
    public static final int speaker;
    public static final int speaker_fl;
    public static final int split_action_bar = 2131231301;
    public static final int spread = 2131231302;
    public static final int spread_inside = 2131231303;
    public static final int src_atop = 2131231304;
    public static final int src_in = 2131231305;
    public static final int src_over = 2131231306;
    public static final int standard = 2131231307;
    /**
     * start is declared after start_in_audio_btn and start_in_video_btn, yet it holds 2131231308,
     * below their 2131231309 and 2131231310.
     */
    public static final int start_in_audio_btn;
    public static final int start_in_video_btn;
    public static final int start = 2131231308;
    public static final int stop;
    public static final int stop_fl;
    public static final int stretch = 2131231314;
    public static final int submenuarrow = 2131231315;
    public static final int submit_area = 2131231316;
    public static final int tabMode = 2131231318;
    public static final int tag_accessibility_actions = 2131231319;
    public static final int tag_accessibility_clickable_spans = 2131231320;
    public static final int tag_accessibility_heading = 2131231321;
    public static final int tag_accessibility_pane_title = 2131231322;
    public static final int tag_screen_reader_focusable = 2131231323;
    public static final int tag_transition_group = 2131231324;
    public static final int tag_unhandled_key_event_manager = 2131231325;
    public static final int tag_unhandled_key_listeners = 2131231326;
    /**
     * text2 is declared first, but text has the lower value: 2131231330 against 2131231331.
     * textSpacerNoButtons continues at 2131231332, since '2' sorts before 'S'.
     */
    public static final int text2 = 2131231331;
    public static final int text = 2131231330;
    public static final int textSpacerNoButtons = 2131231332;
    public static final int textSpacerNoTitle = 2131231333;
    public static final int textView = 2131231335;
    public static final int textinput_counter = 2131231337;
    public static final int textinput_error = 2131231338;
    public static final int textinput_helper_text = 2131231339;
    public static final int time = 2131231344;
    public static final int title = 2131231345;
    public static final int titleDividerNoCustom = 2131231346;
    public static final int title_template = 2131231353;
    public static final int top = 2131231354;
    public static final int topPanel = 2131231355;
    /**
     * top_panel and its eight variants are blank (2131231356..2131231364 with top_toolbar).
     * topPanel is a constant at 2131231355 because 'P' sorts before '_'.
     */
    public static final int top_panel;
    public static final int top_panel_bg;
    public static final int top_panel_more;
    public static final int top_panel_more_bar_bottom_bg;
    public static final int top_panel_more_bar_top_bg;
    public static final int top_panel_more_bg;
    public static final int top_panel_more_ptr_bottom_bg;
    public static final int top_panel_more_ptr_top_bg;
    public static final int top_toolbar;
    public static final int touch_outside = 2131231366;
    public static final int transition_current_scene = 2131231367;
    public static final int transition_layout_save = 2131231368;
    public static final int transition_position = 2131231369;
    public static final int transition_scene_layoutid_cache = 2131231370;
    public static final int transition_transform = 2131231371;
    public static final int unchecked = 2131231375;
    public static final int uniform = 2131231376;
    public static final int unlabeled = 2131231377;
    public static final int up = 2131231378;
    /**
     * verifying_identity (2131231380) and the video_* fields set in the static block sit among
     * constants: verticalFiller 2131231383, video_panel_container 2131231385 and
     * video_verification_icon 2131231388.
     */
    public static final int verifying_identity;
    public static final int verticalFiller = 2131231383;
    public static final int video_container;
    public static final int video_panel_container = 2131231385;
    public static final int video_preview;
    public static final int video_verification;
    public static final int video_verification_icon = 2131231388;
    public static final int video_view_container;
    public static final int view_offset_helper = 2131231390;
    public static final int visible = 2131231393;
    public static final int wide = 2131231395;
    public static final int widget;
    public static final int wrap = 2131231398;
    /**
     * wrap_content at 2131231399 is well within int range, whose largest value is 2147483647.
     * Since the numbering is dense, though, a new name can only take a number no other field here
     * already holds.
     */
    public static final int wrap_content = 2131231399;

    // Assigned here rather than at the declaration, so these ids are not compile-time constants.
    static {
        // Runs once, during class initialization, before the first read of any blank field here
        // returns its value. Each blank final declared above needs exactly one assignment in this
        // block, and Java rejects a missing or repeated one at compile time. Adding a blank field
        // therefore means adding its line here too.
        accept_btn = 2131230726;
        alert_dialog_message = 2131230792;
        alert_dialog_title = 2131230793;
        annotate_more = 2131230797;
        annotation_spotlight_view = 2131230798;
        audio_bottom_bar = 2131230802;
        audio_container = 2131230804;
        audio_duration = 2131230805;
        audio_full_container = 2131230806;
        audio_microphone_mute_btn = 2131230807;
        audio_min_screen_btn = 2131230808;
        audio_panel_callee_name = 2131230809;
        audio_panel_connecting_label = 2131230810;
        audio_pause_btn = 2131230812;
        audio_progress_bar = 2131230813;
        audio_quit_btn = 2131230814;
        audio_speaker_btn = 2131230815;
        audio_top_bar = 2131230816;
        bad_icon = 2131230819;
        btn_close = 2131230838;
        btn_no = 2131230839;
        btn_yes = 2131230840;
        call_label_app_name = 2131230847;
        call_label_call_type = 2131230848;
        callback_dialog_close_cross = 2131230849;
        callback_dialog_country_codes = 2131230850;
        callback_dialog_country_label = 2131230851;
        callback_dialog_error_box = 2131230852;
        callback_dialog_error_message = 2131230853;
        callback_dialog_error_title = 2131230854;
        callback_dialog_message = 2131230855;
        callback_dialog_phone_number = 2131230856;
        callback_dialog_phone_number_label = 2131230857;
        callback_dialog_phone_number_label_read_only = 2131230858;
        callback_dialog_phone_number_read_only = 2131230859;
        callback_dialog_title = 2131230860;
        callee_name = 2131230861;
        caller_avatar = 2131230862;
        caller_full_name = 2131230863;
        camera = 2131230864;
        camera_fl = 2131230865;
        camera_more = 2131230866;
        cancel_btn = 2131230869;
        continue_btn = 2131230900;
        decline_btn = 2131230906;
        dialog_message_service_ended = 2131230915;
        end_cancel_btn = 2131230925;
        // Statements run in value order rather than declaration order. end_dialog at 2131230926 is
        // followed by end_submit_btn at 2131230928, and no field here holds 2131230927.
        end_dialog = 2131230926;
        end_submit_btn = 2131230928;
        excellent_icon = 2131230931;
        flip_camera = 2131230949;
        floating_duration = 2131230950;
        floating_message = 2131230951;
        floating_message_call_type_image = 2131230952;
        floating_message_connected = 2131230953;
        floating_message_connected_divider_line1 = 2131230954;
        floating_message_connected_divider_line2 = 2131230955;
        floating_message_connecting = 2131230961;
        floating_message_maximize = 2131230962;
        floating_position = 2131230963;
        good_icon = 2131230973;
        greeting_message = 2131230974;
        hold = 2131230981;
        hold_fl = 2131230982;
        in_app_call_container = 2131230998;
        inline_flip_camera = 2131231000;
        label_position_in_queue = 2131231026;
        label_record_status = 2131231027;
        label_service_quality_bad = 2131231028;
        label_service_quality_excellent = 2131231029;
        label_service_quality_good = 2131231030;
        // localVideoView is assigned ahead of local_annotate because its value is lower,
        // 2131231048 against 2131231049, even though it shares the "local" stem.
        localVideoView = 2131231048;
        local_annotate = 2131231049;
        local_bottom_bar = 2131231050;
        local_callee_name = 2131231051;
        local_camera_btn = 2131231052;
        local_content_container = 2131231053;
        local_duration = 2131231054;
        local_freeze_video_view = 2131231055;
        local_frozen_pause_video_icon = 2131231056;
        local_frozen_paused_video_overlay = 2131231057;
        local_frozen_tapped_video_overlay = 2131231058;
        local_frozen_video_icon = 2131231059;
        local_frozen_video_overlay = 2131231060;
        local_full_container = 2131231061;
        local_full_screen_btn = 2131231063;
        local_in_app_call_preview_bar = 2131231064;
        local_inline_bottom_bar = 2131231065;
        local_inline_container = 2131231066;
        local_inline_duration = 2131231067;
        local_inline_full_screen_btn = 2131231068;
        local_inline_label_record = 2131231069;
        local_inline_minimal_screen_btn = 2131231070;
        local_inline_record_status = 2131231071;
        local_inline_remote_container = 2131231072;
        local_inline_top_bar = 2131231073;
        local_inline_top_bar_call_type = 2131231074;
        local_microphone_mute_btn = 2131231076;
        local_pause_btn = 2131231078;
        local_pause_video_icon = 2131231079;
        local_pause_video_view = 2131231080;
        local_preview_bar = 2131231081;
        local_quit_btn = 2131231082;
        local_reconnecting_icon = 2131231083;
        local_reconnecting_txt = 2131231084;
        local_reconnecting_view = 2131231085;
        local_screen_share_btn = 2131231086;
        local_speaker_btn = 2131231087;
        local_top_bar = 2131231088;
        local_top_bar_call_type = 2131231089;
        local_unfreeze_video_icon = 2131231090;
        local_video = 2131231091;
        local_video_layout = 2131231093;
        local_video_panel_container = 2131231094;
        local_video_snapshot = 2131231095;
        // meeting_message (2131231109) sits just below the constant message (2131231110), since
        // "mee" sorts before "mes".
        meeting_message = 2131231109;
        messageView = 2131231111;
        messageViewBoder = 2131231112;
        microphone_mute = 2131231113;
        microphone_mute_fl = 2131231114;
        more = 2131231117;
        more_fl = 2131231118;
        netverify_container = 2131231125;
        netverify_content_container = 2131231126;
        notice_container = 2131231132;
        notice_message = 2131231133;
        notice_view = 2131231134;
        notification_screenshare_active = 2131231138;
        preview_bottom_bar = 2131231152;
        preview_cancel_btn = 2131231153;
        preview_message = 2131231154;
        preview_message_container = 2131231155;
        progressBar = 2131231156;
        record_image = 2131231162;
        record_status = 2131231163;
        remoteVideoView = 2131231165;
        remote_annotate = 2131231166;
        remote_bottom_bar = 2131231167;
        remote_callee_name = 2131231168;
        remote_camera_btn = 2131231169;
        remote_content_container = 2131231170;
        remote_duration = 2131231171;
        remote_full_container = 2131231172;
        remote_full_inline_local_container = 2131231173;
        remote_full_screen_btn = 2131231174;
        // The jump from remote_full_screen_btn (2131231174) to remote_inline_callee_name
        // (2131231176) skips 2131231175, which the constant remote_inline_bottom_bar declared
        // above holds.
        remote_inline_callee_name = 2131231176;
        remote_inline_container = 2131231177;
        remote_inline_duration = 2131231178;
        remote_inline_full_screen_btn = 2131231179;
        remote_inline_label_record = 2131231180;
        remote_inline_local_container = 2131231181;
        remote_inline_minimal_screen_btn = 2131231182;
        remote_inline_record_status = 2131231183;
        remote_inline_top_bar = 2131231184;
        remote_inline_top_bar_call_type = 2131231185;
        remote_label_record = 2131231186;
        remote_loading_video_spinner = 2131231187;
        remote_microphone_mute_btn = 2131231188;
        remote_normal_inline_local_container = 2131231189;
        remote_pause_btn = 2131231190;
        remote_pause_video_icon = 2131231191;
        remote_pause_video_view = 2131231192;
        remote_quit_btn = 2131231193;
        remote_reconnecting_icon = 2131231194;
        remote_reconnecting_txt = 2131231195;
        remote_reconnecting_view = 2131231196;
        remote_speaker_btn = 2131231197;
        remote_title = 2131231198;
        remote_top_bar = 2131231199;
        remote_top_bar_call_type = 2131231200;
        remote_video = 2131231201;
        remote_video_layout = 2131231203;
        remote_video_loader = 2131231204;
        remote_video_snapshot = 2131231206;
        screenShareVideoView = 2131231224;
        screen_share_bottom_bar = 2131231225;
        screen_share_callee_name = 2131231226;
        screen_share_content_container = 2131231227;
        screen_share_duration = 2131231228;
        screen_share_full_container = 2131231229;
        screen_share_full_inline_local_container = 2131231230;
        screen_share_full_screen_btn = 2131231231;
        // In the same way, 2131231232 between screen_share_full_screen_btn and
        // screen_share_inline_callee_name goes to the constant screen_share_inline_bottom_bar, and
        // 2131231241 further down goes to screen_share_inline_top_bar.
        screen_share_inline_callee_name = 2131231233;
        screen_share_inline_container = 2131231234;
        screen_share_inline_duration = 2131231235;
        screen_share_inline_full_screen_btn = 2131231236;
        screen_share_inline_label_record = 2131231237;
        screen_share_inline_local_container = 2131231238;
        screen_share_inline_minimal_screen_btn = 2131231239;
        screen_share_inline_record_status = 2131231240;
        screen_share_inline_top_bar_call_type = 2131231242;
        screen_share_loading_video_spinner = 2131231243;
        screen_share_microphone_mute_btn = 2131231244;
        screen_share_more = 2131231245;
        screen_share_normal_inline_local_container = 2131231246;
        screen_share_notice = 2131231247;
        screen_share_pause_btn = 2131231248;
        screen_share_pause_video_icon = 2131231249;
        screen_share_pause_video_view = 2131231250;
        screen_share_quit_btn = 2131231251;
        screen_share_reconnecting_icon = 2131231252;
        screen_share_reconnecting_txt = 2131231253;
        screen_share_reconnecting_view = 2131231254;
        screen_share_speaker_btn = 2131231255;
        screen_share_top_bar = 2131231256;
        screen_share_top_bar_call_type = 2131231257;
        screen_share_video = 2131231258;
        screen_share_video_layout = 2131231260;
        screen_share_video_loader = 2131231261;
        screen_share_video_snapshot = 2131231263;
        share_btn = 2131231282;
        shortCodeMessageView = 2131231283;
        // These lines assign the spacer fields in numeric order, spacer through spacer_more, which
        // differs from the order of their declarations. Reordering statements here changes no
        // value, since each field gets exactly one assignment.
        spacer = 2131231294;
        spacer_end = 2131231295;
        spacer_end_more = 2131231296;
        spacer_fl = 2131231297;
        spacer_more = 2131231298;
        speaker = 2131231299;
        speaker_fl = 2131231300;
        start_in_audio_btn = 2131231309;
        start_in_video_btn = 2131231310;
        stop = 2131231312;
        stop_fl = 2131231313;
        top_panel = 2131231356;
        top_panel_bg = 2131231357;
        top_panel_more = 2131231358;
        top_panel_more_bar_bottom_bg = 2131231359;
        top_panel_more_bar_top_bg = 2131231360;
        top_panel_more_bg = 2131231361;
        top_panel_more_ptr_bottom_bg = 2131231362;
        top_panel_more_ptr_top_bg = 2131231363;
        top_toolbar = 2131231364;
        verifying_identity = 2131231380;
        video_container = 2131231384;
        video_preview = 2131231386;
        video_verification = 2131231387;
        video_view_container = 2131231389;
        // widget is the last blank field assigned. The block changes no other state, so once it
        // finishes, every field in the class holds the value shown here for the rest of the run.
        widget = 2131231396;
    }
}
