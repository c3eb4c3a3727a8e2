/*
 * Declares integer identifier constants for drawable entries, one public static final int per
 * name, so other code can refer to an entry by field name instead of by its number. The values
 * rise strictly in declaration order from 2131165190 to 2131166363, so no two fields share a
 * value. Each field is a constant variable initialized by an int literal, so javac copies its
 * value into every class that reads it. A changed number here therefore reaches already compiled
 * callers only once they are rebuilt. The class has no methods and no mutable state, so there is
 * no call order to respect.
 */
package app.res.ids;

/**
 * The class is final and holds only static constant fields, so callers read each value as
 * DrawableResources.name. Because every initializer is an int literal, each field is a constant
 * expression that can serve as a case label in a switch on an int. The values strictly rise, so
 * case labels taken from this class never collide.
 */
public final class DrawableResources {

	/**
	 * This is the lowest value in the class. Each following field is one more than the field above
	 * it unless the sequence skips ahead, so abc_action_bar_item_background_material on the next
	 * line is 2131165191.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

	public static final int abc_action_bar_item_background_material = 2131165191;

	public static final int abc_btn_borderless_material = 2131165192;

	public static final int abc_btn_check_material = 2131165193;

	public static final int abc_btn_check_material_anim = 2131165194;

	/**
	 * This pair, and the matching radio and switch pairs below it, sit on adjacent values, here
	 * 2131165195 and 2131165196, so the two members of each pair are exactly one apart.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;

	public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;

	public static final int abc_btn_colored_material = 2131165197;

	public static final int abc_btn_default_mtrl_shape = 2131165198;

	public static final int abc_btn_radio_material = 2131165199;

	public static final int abc_btn_radio_material_anim = 2131165200;

	public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;

	public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;

	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;

	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;

	public static final int abc_cab_background_internal_bg = 2131165205;

	public static final int abc_cab_background_top_material = 2131165206;

	public static final int abc_cab_background_top_mtrl_alpha = 2131165207;

	public static final int abc_control_background_material = 2131165208;

	public static final int abc_dialog_material_background = 2131165209;

	public static final int abc_edit_text_material = 2131165210;

	public static final int abc_ic_ab_back_material = 2131165211;

	public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;

	public static final int abc_ic_clear_material = 2131165213;

	public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;

	public static final int abc_ic_go_search_api_material = 2131165215;

	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;

	public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;

	public static final int abc_ic_menu_overflow_material = 2131165218;

	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;

	public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;

	public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;

	public static final int abc_ic_search_api_material = 2131165222;

	public static final int abc_ic_star_black_16dp = 2131165223;

	public static final int abc_ic_star_black_36dp = 2131165224;

	public static final int abc_ic_star_black_48dp = 2131165225;

	public static final int abc_ic_star_half_black_16dp = 2131165226;

	public static final int abc_ic_star_half_black_36dp = 2131165227;

	public static final int abc_ic_star_half_black_48dp = 2131165228;

	public static final int abc_ic_voice_search_api_material = 2131165229;

	public static final int abc_item_background_holo_dark = 2131165230;

	public static final int abc_item_background_holo_light = 2131165231;

	public static final int abc_list_divider_material = 2131165232;

	public static final int abc_list_divider_mtrl_alpha = 2131165233;

	public static final int abc_list_focused_holo = 2131165234;

	public static final int abc_list_longpressed_holo = 2131165235;

	public static final int abc_list_pressed_holo_dark = 2131165236;

	public static final int abc_list_pressed_holo_light = 2131165237;

	public static final int abc_list_selector_background_transition_holo_dark = 2131165238;

	public static final int abc_list_selector_background_transition_holo_light = 2131165239;

	public static final int abc_list_selector_disabled_holo_dark = 2131165240;

	public static final int abc_list_selector_disabled_holo_light = 2131165241;

	public static final int abc_list_selector_holo_dark = 2131165242;

	public static final int abc_list_selector_holo_light = 2131165243;

	public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;

	public static final int abc_popup_background_mtrl_mult = 2131165245;

	public static final int abc_ratingbar_indicator_material = 2131165246;

	public static final int abc_ratingbar_material = 2131165247;

	public static final int abc_ratingbar_small_material = 2131165248;

	public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;

	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;

	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;

	public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;

	public static final int abc_scrubber_track_mtrl_alpha = 2131165253;

	public static final int abc_seekbar_thumb_material = 2131165254;

	public static final int abc_seekbar_tick_mark_material = 2131165255;

	public static final int abc_seekbar_track_material = 2131165256;

	public static final int abc_spinner_mtrl_am_alpha = 2131165257;

	public static final int abc_spinner_textfield_background_material = 2131165258;

	public static final int abc_switch_thumb_material = 2131165259;

	public static final int abc_switch_track_mtrl_alpha = 2131165260;

	public static final int abc_tab_indicator_material = 2131165261;

	public static final int abc_tab_indicator_mtrl_alpha = 2131165262;

	public static final int abc_text_cursor_material = 2131165263;

	public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;

	public static final int abc_text_select_handle_left_mtrl_light = 2131165265;

	public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;

	public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;

	public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;

	public static final int abc_text_select_handle_right_mtrl_light = 2131165269;

	public static final int abc_textfield_activated_mtrl_alpha = 2131165270;

	public static final int abc_textfield_default_mtrl_alpha = 2131165271;

	public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;

	public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;

	public static final int abc_textfield_search_material = 2131165274;

	public static final int abc_vector_test = 2131165275;
	
	
	/**
	 * The sequence skips 2131165276 between abc_vector_test at 2131165275 and this field, so that
	 * number matches no name in this class. The padding spaces before the equals sign here and on
	 * similar lines have no effect on the value.
	 */
	public static final int audio_connecting         = 2131165277;
	
	public static final int avatar                   = 2131165278;

	public static final int avd_hide_password = 2131165279;

	public static final int avd_show_password = 2131165280;

	/**
	 * Each _active field here, at excellent_active and at good_active is directly followed by its
	 * _inactive partner one value higher, for example 2131165281 then 2131165282. The partner's
	 * value is therefore the active value plus one, as long as this declaration order is kept.
	 */
	public static final int bad_active               = 2131165281;

	public static final int bad_inactive             = 2131165282;

	public static final int btn_accept               = 2131165283;

	public static final int btn_accept_pressed       = 2131165284;

	/**
	 * These four btn_checkbox_ fields run consecutively from 2131165285 to 2131165288, alternating
	 * a state with its animation entry. The btn_radio_ fields that follow do the same from
	 * 2131165291 to 2131165294.
	 */
	public static final int btn_checkbox_checked_mtrl = 2131165285;

	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165286;

	public static final int btn_checkbox_unchecked_mtrl = 2131165287;

	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165288;

	public static final int btn_decline              = 2131165289;

	public static final int btn_decline_pressed      = 2131165290;

	public static final int btn_radio_off_mtrl = 2131165291;

	public static final int btn_radio_off_to_on_mtrl_animation = 2131165292;

	public static final int btn_radio_on_mtrl = 2131165293;

	public static final int btn_radio_on_to_off_mtrl_animation = 2131165294;

	public static final int callback_button_negative = 2131165295;

	public static final int callback_button_rounded = 2131165296;

	public static final int callback_dialog_rounded = 2131165297;

	public static final int callback_spinner = 2131165298;

	public static final int caller                   = 2131165299;

	public static final int callinfo_audio_external  = 2131165300;

	public static final int callinfo_audio_internal  = 2131165301;

	public static final int callinfo_screenshare     = 2131165302;

	/**
	 * The values 2131165303 and 2131165304 are skipped after callinfo_screenshare at 2131165302,
	 * so the sequence resumes at 2131165305 here.
	 */
	public static final int close                    = 2131165305;

	public static final int close_black = 2131165306;

	public static final int common_full_open_on_phone = 2131165307;

	/**
	 * The run of common_ fields is unbroken from common_full_open_on_phone at 2131165307 through
	 * 2131165325, so each value in it is one more than the value above.
	 */
	public static final int common_google_signin_btn_icon_dark = 2131165308;

	public static final int common_google_signin_btn_icon_dark_focused = 2131165309;

	public static final int common_google_signin_btn_icon_dark_normal = 2131165310;

	public static final int common_google_signin_btn_icon_dark_normal_background = 2131165311;

	public static final int common_google_signin_btn_icon_disabled = 2131165312;

	public static final int common_google_signin_btn_icon_light = 2131165313;

	public static final int common_google_signin_btn_icon_light_focused = 2131165314;

	public static final int common_google_signin_btn_icon_light_normal = 2131165315;

	public static final int common_google_signin_btn_icon_light_normal_background = 2131165316;

	public static final int common_google_signin_btn_text_dark = 2131165317;

	public static final int common_google_signin_btn_text_dark_focused = 2131165318;

	public static final int common_google_signin_btn_text_dark_normal = 2131165319;

	public static final int common_google_signin_btn_text_dark_normal_background = 2131165320;

	public static final int common_google_signin_btn_text_disabled = 2131165321;

	public static final int common_google_signin_btn_text_light = 2131165322;

	public static final int common_google_signin_btn_text_light_focused = 2131165323;

	public static final int common_google_signin_btn_text_light_normal = 2131165324;

	public static final int common_google_signin_btn_text_light_normal_background = 2131165325;

	public static final int communication_spotlight  = 2131165326;

	public static final int connecting_sdp           = 2131165327;

	public static final int continue_audio_button_bg = 2131165328;

	public static final int cross_active = 2131165329;

	public static final int custom_end_bg = 2131165330;

	public static final int default_widget_avatar_2x = 2131165331;

	public static final int design_bottom_navigation_item_background = 2131165332;

	public static final int design_fab_background = 2131165333;

	public static final int design_ic_visibility = 2131165334;

	public static final int design_ic_visibility_off = 2131165335;

	public static final int design_password_eye = 2131165336;

	public static final int design_snackbar_background = 2131165337;

	public static final int disable_camera = 2131165338;

	public static final int disable_screen_share = 2131165339;

	public static final int draw = 2131165340;

	public static final int draw_disabled = 2131165341;

	public static final int edittext_grey_border     = 2131165342;

	public static final int edittext_red_border      = 2131165343;

	public static final int error = 2131165344;

	public static final int excellent_active         = 2131165345;

	public static final int excellent_inactive       = 2131165346;

	public static final int exit = 2131165347;

	public static final int external_call_rings      = 2131165348;

	/**
	 * The sequence skips 2131165349: external_call_rings is 2131165348 and this field is
	 * 2131165350.
	 */
	public static final int floating_message_bg      = 2131165350;

	public static final int freeze_active = 2131165351;

	public static final int freeze_dull = 2131165352;

	public static final int freeze_greyout = 2131165353;

	public static final int freeze_normal = 2131165354;

	public static final int frozen_video_bg = 2131165355;

	public static final int full_screen = 2131165356;

	public static final int genoa = 2131165357;

	public static final int good_active              = 2131165358;

	public static final int good_inactive            = 2131165359;

	public static final int googleg_disabled_color_18 = 2131165360;

	public static final int googleg_standard_color_18 = 2131165361;

	/**
	 * Five values, 2131165362 through 2131165366, lie between googleg_standard_color_18 and
	 * ic_close without a name in this class.
	 */
	public static final int ic_close = 2131165367;

	public static final int ic_done                  = 2131165368;

	public static final int ic_draw                  = 2131165369;

	public static final int ic_draw_inactive         = 2131165370;

	public static final int ic_error                 = 2131165371;

	/**
	 * The sequence skips 2131165372 through 2131165374 after ic_error at 2131165371.
	 */
	public static final int ic_loudspeaker           = 2131165375;

	public static final int ic_loudspeaker_disabled  = 2131165376;

	public static final int ic_microphone_mute       = 2131165377;

	public static final int ic_microphone_muted      = 2131165378;

	public static final int ic_minimize_blue_sdp = 2131165379;

	public static final int ic_more                  = 2131165380;

	public static final int ic_more_hidden           = 2131165381;

	public static final int ic_mtrl_chip_checked_black = 2131165382;

	public static final int ic_mtrl_chip_checked_circle = 2131165383;

	public static final int ic_mtrl_chip_close_circle = 2131165384;

	public static final int ic_notification = 2131165385;

	public static final int ic_pause                 = 2131165386;

	public static final int ic_pause_grey            = 2131165387;

	public static final int ic_record = 2131165388;

	public static final int ic_screenshare           = 2131165389;

	public static final int ic_screenshare_inactive  = 2131165390;

	public static final int ic_service = 2131165391;

	public static final int ic_stop = 2131165392;

	public static final int ic_stopdraw = 2131165393;

	public static final int ic_stopshare = 2131165394;

	public static final int ic_switchcamera_sdp = 2131165395;

	public static final int ic_unpause = 2131165396;

	/**
	 * The sequence skips 2131165397 and 2131165398 after ic_unpause at 2131165396.
	 */
	public static final int inline_bottom_bar_bg = 2131165399;

	public static final int inline_local_small_bg    = 2131165400;

	public static final int inline_top_bar_bg = 2131165401;

	/**
	 * The sequence skips 2131165402 before this field and 2131165404 before the next one, so these
	 * three entries sit two apart rather than one.
	 */
	public static final int layered_notification = 2131165403;

	public static final int loading_video = 2131165405;

	public static final int loudspeaker_sdp = 2131165406;

	public static final int lowerspeaker_sdp = 2131165407;

	public static final int mce_audio_sdp            = 2131165408;

	public static final int mce_audio_tiny_sdp       = 2131165409;

	public static final int mce_audio_tiny_stop      = 2131165410;

	public static final int mce_audiogrey_sdp = 2131165411;

	/**
	 * The mce_custom_ fields run without a skip from 2131165412 to 2131165424. Each _disabled
	 * variant sits one above its plain partner, for example mce_custom_audio at 2131165413 and
	 * mce_custom_audio_disabled at 2131165414.
	 */
	public static final int mce_custom_annotate      = 2131165412;

	public static final int mce_custom_audio         = 2131165413;

	public static final int mce_custom_audio_disabled = 2131165414;

	public static final int mce_custom_end           = 2131165415;

	public static final int mce_custom_external_audio = 2131165416;

	public static final int mce_custom_loudspeaker   = 2131165417;

	public static final int mce_custom_loudspeaker_disabled = 2131165418;

	public static final int mce_custom_microphone_mute = 2131165419;

	public static final int mce_custom_more          = 2131165420;

	public static final int mce_custom_pause         = 2131165421;

	public static final int mce_custom_screen_share  = 2131165422;

	public static final int mce_custom_video         = 2131165423;

	public static final int mce_custom_video_disabled = 2131165424;

	public static final int mce_external_audio_sdp   = 2131165425;

	public static final int mce_external_audio_tiny_sdp = 2131165426;

	public static final int mce_screenshare_grey_sdp = 2131165427;

	public static final int mce_screenshare_sdp      = 2131165428;

	public static final int mce_screenshare_tiny_stop_sdp = 2131165429;

	public static final int mce_video_sdp            = 2131165430;

	public static final int mce_video_tiny_sdp       = 2131165431;

	public static final int mce_video_tiny_stop      = 2131165432;

	/**
	 * The sequence skips 2131165433 and 2131165434 after mce_video_tiny_stop at 2131165432.
	 */
	public static final int microphone_icon          = 2131165435;

	public static final int microphone_icon_muted    = 2131165436;

	public static final int minimize                 = 2131165437;

	/**
	 * The sequence skips 2131165438 after minimize at 2131165437.
	 */
	public static final int mtrl_tabs_default_indicator = 2131165439;

	public static final int navigation_empty_icon = 2131165440;

	/**
	 * The sequence skips 2131165441 through 2131165443 after navigation_empty_icon at 2131165440.
	 */
	public static final int notice_bg = 2131165444;

	public static final int notification_action_background = 2131165445;

	public static final int notification_bg = 2131165446;

	public static final int notification_bg_low = 2131165447;

	public static final int notification_bg_low_normal = 2131165448;

	public static final int notification_bg_low_pressed = 2131165449;

	public static final int notification_bg_normal = 2131165450;

	public static final int notification_bg_normal_pressed = 2131165451;

	public static final int notification_icon_background = 2131165452;

	public static final int notification_template_icon_bg = 2131165453;

	public static final int notification_template_icon_low_bg = 2131165454;

	public static final int notification_tile_bg = 2131165455;

	public static final int notify_panel_notification_icon_bg = 2131165456;

	public static final int oracle_standard_dialog = 2131165457;

	public static final int panel_maximize = 2131165458;

	public static final int pause_mobile = 2131165459;

	public static final int paused                   = 2131165460;

	public static final int paused_circles           = 2131165461;

	public static final int pausegrey                = 2131165462;

	public static final int record_sdp = 2131165463;

	public static final int recording = 2131165464;

	public static final int rect_dark = 2131165465;

	public static final int rectangle_round = 2131165466;

	public static final int rectangle_round_button = 2131165467;

	public static final int rectangle_round_button_negtive = 2131165468;

	/**
	 * The sequence skips 2131165469 and 2131165470 after rectangle_round_button_negtive at
	 * 2131165468.
	 */
	public static final int rotate_camera = 2131165471;

	public static final int round = 2131165472;

	public static final int round_blue               = 2131165473;

	public static final int round_blue_dark          = 2131165474;

	public static final int round_blue_inactive      = 2131165475;

	public static final int round_blue_light         = 2131165476;

	public static final int round_dark = 2131165477;

	public static final int round_disabled           = 2131165478;

	public static final int round_grey               = 2131165479;

	public static final int round_pure_red           = 2131165480;

	public static final int round_red = 2131165481;

	public static final int round_white_with_border  = 2131165482;

	public static final int rounded_rectangle        = 2131165483;

	public static final int rounded_rectangle_single = 2131165484;

	public static final int screen_share = 2131165485;

	public static final int screen_share_disabled = 2131165486;

	public static final int share_button_bg = 2131165487;

	/**
	 * This is the largest jump in the class: the value is 836 higher than share_button_bg at
	 * 2131165487, so 2131165488 through 2131166322 have no name here. A test written as a lower
	 * and upper bound over this class's values would also take in those unnamed numbers.
	 */
	public static final int stop_screen_share = 2131166323;

	public static final int stop_video_sdp           = 2131166324;

	public static final int stopdraw = 2131166325;

	public static final int text_error_border = 2131166326;

	/**
	 * The sequence skips 2131166327 after text_error_border at 2131166326.
	 */
	public static final int tooltip_frame_dark = 2131166328;

	public static final int tooltip_frame_light = 2131166329;

	public static final int top_panel_bg = 2131166330;

	public static final int top_panel_more_bottom_bg = 2131166331;

	public static final int top_panel_more_bottom_ptr = 2131166332;

	public static final int top_panel_more_top_bg    = 2131166333;

	public static final int top_panel_more_top_ptr = 2131166334;

	/**
	 * The topbar_ fields run unbroken from 2131166335 to 2131166344, one value per name in
	 * declaration order.
	 */
	public static final int topbar_audio            = 2131166335;

	public static final int topbar_external_audio   = 2131166336;

	public static final int topbar_inline_audio     = 2131166337;

	public static final int topbar_inline_expand = 2131166338;

	public static final int topbar_inline_external_audio = 2131166339;

	public static final int topbar_inline_screen_share = 2131166340;

	public static final int topbar_inline_video     = 2131166341;

	public static final int topbar_normal_screen = 2131166342;

	public static final int topbar_screen_share     = 2131166343;

	public static final int topbar_video            = 2131166344;

	public static final int un_pause = 2131166345;

	/**
	 * Six values, 2131166346 through 2131166351, are skipped after un_pause at 2131166345.
	 */
	public static final int verification_button_bg = 2131166352;

	public static final int verification_result = 2131166353;

	public static final int verification_result_failure = 2131166354;

	public static final int verification_result_success = 2131166355;

	public static final int verifying = 2131166356;

	public static final int verifying_bg = 2131166357;

	public static final int verifying_spinner = 2131166358;

	public static final int video_disabled_sdp       = 2131166359;

	public static final int video_paused = 2131166360;

	public static final int video_sdp                = 2131166361;

	public static final int video_verification = 2131166362;

	/**
	 * This is the highest value in the class. The whole list rises strictly from 2131165190 up to
	 * this 2131166363, and that strict rise is what keeps every value distinct.
	 */
	public static final int widget_audio_badge_cropped = 2131166363;

}
