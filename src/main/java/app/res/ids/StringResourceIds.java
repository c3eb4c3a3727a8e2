/*
 * Maps 421 string resource names to fixed int ids, each held in a public static final field that
 * callers pass wherever a string resource id is expected. Going down the declarations, the values
 * rise by exactly one from name to name, except at a few jumps where no name here claims the
 * numbers in between. 108 fields get their value in the declaration and are compile-time
 * constants. The other 313 are declared blank and get their value in the static block at the end,
 * which runs once when the class is first initialized. Reading one of the 313 from elsewhere
 * triggers that initialization. Reading a constant does not, because Java copies a constant's
 * number into the calling class when that class is compiled.
 */
package app.res.ids;

/**
 * Declared final so no subclass can exist. No constructor is written, so Java supplies a public
 * no-argument one, but an instance carries nothing because every member is static. Once class
 * initialization ends, none of the numbers here can change.
 */
public final class StringResourceIds {
    /**
     * The first 27 names, all beginning abc_, take 2131623938 through 2131623964 with no break,
     * one per name in declaration order. Each is set in its declaration, so it is a constant
     * variable that any class compiled against it embeds directly. A later change to the number
     * here reaches such a class only when that class is recompiled too.
     */
    public static final int abc_action_bar_home_description = 2131623938;
    public static final int abc_action_bar_up_description = 2131623939;
    public static final int abc_action_menu_overflow_description = 2131623940;
    public static final int abc_action_mode_done = 2131623941;
    public static final int abc_activity_chooser_view_see_all = 2131623942;
    public static final int abc_activitychooserview_choose_application = 2131623943;
    public static final int abc_capital_off = 2131623944;
    public static final int abc_capital_on = 2131623945;
    /**
     * The nine abc_menu_..._shortcut_label names run from 2131623946 to 2131623954.
     * abc_prepend_shortcut_label then takes 2131623955, because 'm' sorts before 'p'.
     */
    public static final int abc_menu_alt_shortcut_label = 2131623946;
    public static final int abc_menu_ctrl_shortcut_label = 2131623947;
    public static final int abc_menu_delete_shortcut_label = 2131623948;
    public static final int abc_menu_enter_shortcut_label = 2131623949;
    public static final int abc_menu_function_shortcut_label = 2131623950;
    public static final int abc_menu_meta_shortcut_label = 2131623951;
    public static final int abc_menu_shift_shortcut_label = 2131623952;
    public static final int abc_menu_space_shortcut_label = 2131623953;
    public static final int abc_menu_sym_shortcut_label = 2131623954;
    public static final int abc_prepend_shortcut_label = 2131623955;
    /**
     * abc_search_hint (2131623956) comes before the abc_searchview_ names because the underscore,
     * code 95, sorts below the letter v, code 118.
     */
    public static final int abc_search_hint = 2131623956;
    public static final int abc_searchview_description_clear = 2131623957;
    public static final int abc_searchview_description_query = 2131623958;
    public static final int abc_searchview_description_search = 2131623959;
    public static final int abc_searchview_description_submit = 2131623960;
    public static final int abc_searchview_description_voice = 2131623961;
    public static final int abc_shareactionprovider_share_with = 2131623962;
    public static final int abc_shareactionprovider_share_with_application = 2131623963;
    public static final int abc_toolbar_collapse_description = 2131623964;
    /**
     * After abc_toolbar_collapse_description at 2131623964, the numbering jumps to 2131623991
     * here. None of the 26 values from 2131623965 to 2131623990 belongs to a name in this class,
     * so nothing here resolves to them.
     */
    public static final int appbar_scrolling_view_behavior = 2131623991;
    /**
     * First of the 313 blank finals: it has no initializer here and receives 2131623992 in the
     * static block. Because it is not a constant variable, other code reads it from this class at
     * run time, and the first such read triggers the static block. It also cannot serve as a
     * switch case label or an annotation element value, since both require a constant expression.
     */
    public static final int application_diagnostic_label_video_preview;
    /**
     * The two call_type names sort audio before video and take 2131623993 and 2131623994 in the
     * static block. They sit between the blank video_preview field at 2131623992 and the inline
     * default_app_name at 2131623995.
     */
    public static final int application_in_app_call_call_type_audio;
    public static final int application_in_app_call_call_type_video;
    /**
     * The mix of initialized and blank fields does not change the numbering. The values 2131623992
     * to 2131623994 go to the three blank fields above, and this field continues at 2131623995, so
     * the sequence stays unbroken across both forms.
     */
    public static final int application_in_app_call_default_app_name = 2131623995;
    public static final int application_in_app_call_notification_btn_accept = 2131623996;
    public static final int application_in_app_call_notification_btn_decline = 2131623997;
    public static final int application_in_app_call_user_name = 2131623998;
    public static final int application_in_app_greeting_message = 2131623999;
    /**
     * Blank, and takes 2131624000 in the static block. That value fills the slot between
     * application_in_app_greeting_message at 2131623999 and application_kyc_toolbar_title at
     * 2131624001. A number chosen for a new name has to be checked against the static-block values
     * as well as the declarations.
     */
    public static final int application_in_app_transferring_message;
    /**
     * The six application_kyc_ names are all initialized inline, from 2131624001 through
     * 2131624006, so each can be a case label in a switch over resource ids.
     */
    public static final int application_kyc_toolbar_title = 2131624001;
    public static final int application_kyc_verify_status_almost_done_button_title = 2131624002;
    public static final int application_kyc_verify_status_almost_done_note = 2131624003;
    public static final int application_kyc_verify_status_almost_done_text = 2131624004;
    public static final int application_kyc_verify_status_verifying_identity = 2131624005;
    public static final int application_kyc_verify_status_video_verification = 2131624006;
    /**
     * All seven application_meeting_ names are blank finals. The static block assigns them
     * 2131624007 through 2131624013 in the same order as they are declared here.
     */
    public static final int application_meeting_button_join;
    public static final int application_meeting_label_join;
    public static final int application_meeting_label_wait;
    public static final int application_meeting_message_invalid_url;
    public static final int application_meeting_message_request_to_join;
    public static final int application_meeting_title_invalid_url;
    public static final int application_meeting_title_request_to_join;
    /**
     * Inline constants again: the two application_preview_ labels hold 2131624014 and 2131624015,
     * directly after the meeting names end at 2131624013.
     */
    public static final int application_preview_label_share = 2131624014;
    public static final int application_preview_label_start = 2131624015;
    /**
     * The 27 application_universal_button_ names span 2131624016 to 2131624042. Twelve are blank
     * finals (allow, cancel, close, continue, deny, meeting_close, no, ok, pause, resume, share,
     * yes), and the rest are inline constants. So a switch over ids can name only the inline ones
     * among these buttons.
     */
    public static final int application_universal_button_allow;
    public static final int application_universal_button_annotation = 2131624017;
    public static final int application_universal_button_camera = 2131624018;
    /**
     * cancel, close and continue are blank finals holding 2131624019, 2131624020 and 2131624021.
     * Letter by letter, 'ca' sorts before 'cl' and 'cl' before 'co'.
     */
    public static final int application_universal_button_cancel;
    public static final int application_universal_button_close;
    public static final int application_universal_button_continue;
    /**
     * application_universal_button_continue is a prefix of this name, so it sorts first and takes
     * 2131624021, one below this field's inline 2131624022.
     */
    public static final int application_universal_button_continue_with_audio_only = 2131624022;
    public static final int application_universal_button_deny;
    public static final int application_universal_button_discard = 2131624024;
    public static final int application_universal_button_end = 2131624025;
    public static final int application_universal_button_meeting_close;
    public static final int application_universal_button_microphone_mute = 2131624027;
    public static final int application_universal_button_microphone_unmute = 2131624028;
    public static final int application_universal_button_more = 2131624029;
    public static final int application_universal_button_no;
    public static final int application_universal_button_normal_screen_size = 2131624031;
    public static final int application_universal_button_ok;
    public static final int application_universal_button_pause;
    public static final int application_universal_button_resume;
    public static final int application_universal_button_screenshare = 2131624035;
    public static final int application_universal_button_share;
    public static final int application_universal_button_share_camera = 2131624037;
    public static final int application_universal_button_speaker = 2131624038;
    public static final int application_universal_button_start = 2131624039;
    public static final int application_universal_button_submit = 2131624040;
    public static final int application_universal_button_switch_camera = 2131624041;
    public static final int application_universal_button_yes;
    /**
     * The application_universal_call_message_ names cover 2131624043 to 2131624052. Each name with
     * a _message suffix sorts right after its shorter form. For example, callback_error 2131624044
     * is followed by callback_error_message 2131624045, and offer_callback 2131624049 by
     * offer_callback_message 2131624050.
     */
    public static final int application_universal_call_message_callback_country = 2131624043;
    public static final int application_universal_call_message_callback_error = 2131624044;
    public static final int application_universal_call_message_callback_error_message;
    public static final int application_universal_call_message_callback_phone_number = 2131624046;
    /**
     * These two blank finals take 2131624047 and 2131624048 in the static block. They sit between
     * the inline callback_phone_number (2131624046) and the inline offer_callback (2131624049).
     */
    public static final int application_universal_call_message_confirm_callback_success;
    public static final int application_universal_call_message_incorrect_value;
    public static final int application_universal_call_message_offer_callback = 2131624049;
    public static final int application_universal_call_message_offer_callback_message;
    /**
     * offer_callback_message_no_team (2131624051) comes before offer_callback_no_team (2131624052)
     * because, after the shared offer_callback_ part, 'm' sorts below 'n'.
     */
    public static final int application_universal_call_message_offer_callback_message_no_team;
    public static final int application_universal_call_message_offer_callback_no_team = 2131624052;
    /**
     * 215 country names run from 2131624053 to 2131624267 without a gap. 213 of them are blank
     * finals set in the static block; only International and Nicaragua carry their value in the
     * declaration. Names sort by character code rather than dictionary rules, so NorthYemen
     * (2131624197) precedes NorthernMarianas (2131624198): 'Y' is code 89 and 'e' is 101.
     */
    public static final int application_universal_country_Algeria;
    public static final int application_universal_country_Andorra;
    public static final int application_universal_country_Angola;
    public static final int application_universal_country_Anguilla;
    public static final int application_universal_country_AntiguaBarbuda;
    public static final int application_universal_country_Argentina;
    public static final int application_universal_country_Armenia;
    public static final int application_universal_country_Aruba;
    public static final int application_universal_country_Australia;
    public static final int application_universal_country_Austria;
    public static final int application_universal_country_Azerbaijan;
    public static final int application_universal_country_Bahamas;
    public static final int application_universal_country_Bahrain;
    public static final int application_universal_country_Bangladesh;
    public static final int application_universal_country_Barbados;
    public static final int application_universal_country_Belarus;
    public static final int application_universal_country_Belgium;
    public static final int application_universal_country_Belize;
    public static final int application_universal_country_Benin;
    public static final int application_universal_country_Bermuda;
    public static final int application_universal_country_Bhutan;
    public static final int application_universal_country_Bolivia;
    public static final int application_universal_country_BosniaHerzegovina;
    public static final int application_universal_country_Botswana;
    public static final int application_universal_country_Brazil;
    public static final int application_universal_country_Brunei;
    public static final int application_universal_country_Bulgaria;
    public static final int application_universal_country_BurkinaFaso;
    public static final int application_universal_country_Burundi;
    public static final int application_universal_country_Cambodia;
    public static final int application_universal_country_Cameroon;
    public static final int application_universal_country_Canada;
    public static final int application_universal_country_CapeVerdeIslands;
    public static final int application_universal_country_CaymanIslands;
    public static final int application_universal_country_CentralAfricanRepublic;
    public static final int application_universal_country_Chile;
    public static final int application_universal_country_China;
    public static final int application_universal_country_Colombia;
    public static final int application_universal_country_Comoros;
    public static final int application_universal_country_Congo;
    public static final int application_universal_country_CookIslands;
    public static final int application_universal_country_CostaRica;
    public static final int application_universal_country_Croatia;
    public static final int application_universal_country_Cuba;
    public static final int application_universal_country_CyprusNorth;
    public static final int application_universal_country_CyprusSouth;
    public static final int application_universal_country_CzechRepublic;
    public static final int application_universal_country_Denmark;
    public static final int application_universal_country_Djibouti;
    public static final int application_universal_country_Dominica;
    public static final int application_universal_country_DominicanRepublic;
    public static final int application_universal_country_Ecuador;
    public static final int application_universal_country_Egypt;
    public static final int application_universal_country_ElSalvador;
    public static final int application_universal_country_EquatorialGuinea;
    public static final int application_universal_country_Eritrea;
    public static final int application_universal_country_Estonia;
    public static final int application_universal_country_Ethiopia;
    public static final int application_universal_country_FalklandIslands;
    public static final int application_universal_country_FaroeIslands;
    public static final int application_universal_country_Fiji;
    public static final int application_universal_country_Finland;
    public static final int application_universal_country_France;
    public static final int application_universal_country_FrenchGuiana;
    public static final int application_universal_country_FrenchPolynesia;
    public static final int application_universal_country_Gabon;
    public static final int application_universal_country_Gambia;
    public static final int application_universal_country_Georgia;
    public static final int application_universal_country_Germany;
    public static final int application_universal_country_Ghana;
    public static final int application_universal_country_Gibraltar;
    public static final int application_universal_country_Greece;
    public static final int application_universal_country_Greenland;
    public static final int application_universal_country_Grenada;
    public static final int application_universal_country_Guadeloupe;
    public static final int application_universal_country_Guam;
    public static final int application_universal_country_Guatemala;
    public static final int application_universal_country_Guinea;
    public static final int application_universal_country_GuineaBissau;
    public static final int application_universal_country_Guyana;
    public static final int application_universal_country_Haiti;
    public static final int application_universal_country_Honduras;
    public static final int application_universal_country_HongKong;
    public static final int application_universal_country_Hungary;
    public static final int application_universal_country_Iceland;
    public static final int application_universal_country_India;
    public static final int application_universal_country_Indonesia;
    /**
     * One of only two country names initialized inline. Its 2131624140 sits between Indonesia at
     * 2131624139 and Iran at 2131624141, both assigned in the static block, so of these three only
     * this one may appear as a switch case label.
     */
    public static final int application_universal_country_International = 2131624140;
    public static final int application_universal_country_Iran;
    public static final int application_universal_country_Iraq;
    public static final int application_universal_country_Ireland;
    public static final int application_universal_country_Israel;
    public static final int application_universal_country_Italy;
    public static final int application_universal_country_Jamaica;
    public static final int application_universal_country_Japan;
    public static final int application_universal_country_Jordan;
    public static final int application_universal_country_Kazakhstan;
    public static final int application_universal_country_Kenya;
    public static final int application_universal_country_Kiribati;
    public static final int application_universal_country_KoreaNorth;
    public static final int application_universal_country_KoreaSouth;
    public static final int application_universal_country_Kuwait;
    public static final int application_universal_country_Kyrgyzstan;
    public static final int application_universal_country_Laos;
    public static final int application_universal_country_Latvia;
    public static final int application_universal_country_Lebanon;
    public static final int application_universal_country_Lesotho;
    public static final int application_universal_country_Liberia;
    public static final int application_universal_country_Libya;
    public static final int application_universal_country_Liechtenstein;
    public static final int application_universal_country_Lithuania;
    public static final int application_universal_country_Luxembourg;
    public static final int application_universal_country_Macao;
    public static final int application_universal_country_Macedonia;
    public static final int application_universal_country_Madagascar;
    public static final int application_universal_country_Malawi;
    public static final int application_universal_country_Malaysia;
    public static final int application_universal_country_Maldives;
    public static final int application_universal_country_Mali;
    public static final int application_universal_country_Malta;
    public static final int application_universal_country_MarshallIslands;
    public static final int application_universal_country_Martinique;
    public static final int application_universal_country_Mauritania;
    public static final int application_universal_country_Mayotte;
    public static final int application_universal_country_Mexico;
    public static final int application_universal_country_Micronesia;
    public static final int application_universal_country_Moldova;
    public static final int application_universal_country_Monaco;
    public static final int application_universal_country_Mongolia;
    public static final int application_universal_country_Montserrat;
    public static final int application_universal_country_Morocco;
    public static final int application_universal_country_Mozambique;
    public static final int application_universal_country_Myanmar;
    public static final int application_universal_country_Namibia;
    public static final int application_universal_country_Nauru;
    public static final int application_universal_country_Nepal;
    public static final int application_universal_country_Netherlands;
    public static final int application_universal_country_NewCaledonia;
    public static final int application_universal_country_NewZealand;
    /**
     * Inline 2131624192: one above NewZealand (2131624191) and one below Niger (2131624193). Those
     * two neighbours get their numbers only when the static block runs.
     */
    public static final int application_universal_country_Nicaragua = 2131624192;
    public static final int application_universal_country_Niger;
    public static final int application_universal_country_Nigeria;
    public static final int application_universal_country_Niue;
    public static final int application_universal_country_NorfolkIslands;
    public static final int application_universal_country_NorthYemen;
    public static final int application_universal_country_NorthernMarianas;
    public static final int application_universal_country_Norway;
    public static final int application_universal_country_Oman;
    public static final int application_universal_country_Pakistan;
    public static final int application_universal_country_Palau;
    public static final int application_universal_country_Panama;
    public static final int application_universal_country_PapuaNewGuinea;
    public static final int application_universal_country_Paraguay;
    public static final int application_universal_country_Peru;
    public static final int application_universal_country_Philippines;
    public static final int application_universal_country_Poland;
    public static final int application_universal_country_Portugal;
    public static final int application_universal_country_PuertoRico;
    public static final int application_universal_country_Qatar;
    public static final int application_universal_country_Reunion;
    public static final int application_universal_country_Romania;
    public static final int application_universal_country_Russia;
    public static final int application_universal_country_Rwanda;
    public static final int application_universal_country_SanMarino;
    public static final int application_universal_country_SaoTomePrincipe;
    public static final int application_universal_country_SaudiArabia;
    public static final int application_universal_country_Senegal;
    public static final int application_universal_country_Serbia;
    public static final int application_universal_country_Seychelles;
    public static final int application_universal_country_SierraLeone;
    public static final int application_universal_country_Singapore;
    public static final int application_universal_country_SlovakRepublic;
    public static final int application_universal_country_Slovenia;
    public static final int application_universal_country_SolomonIslands;
    public static final int application_universal_country_Somalia;
    public static final int application_universal_country_SouthAfrica;
    public static final int application_universal_country_Spain;
    public static final int application_universal_country_SriLanka;
    public static final int application_universal_country_StHelena;
    public static final int application_universal_country_StKitts;
    public static final int application_universal_country_StLucia;
    public static final int application_universal_country_Sudan;
    public static final int application_universal_country_Suriname;
    public static final int application_universal_country_Swaziland;
    public static final int application_universal_country_Sweden;
    public static final int application_universal_country_Switzerland;
    public static final int application_universal_country_Syria;
    public static final int application_universal_country_Taiwan;
    public static final int application_universal_country_Tajikistan;
    public static final int application_universal_country_Thailand;
    public static final int application_universal_country_Togo;
    public static final int application_universal_country_Tonga;
    public static final int application_universal_country_TrinidadTobago;
    public static final int application_universal_country_Tunisia;
    public static final int application_universal_country_Turkey;
    public static final int application_universal_country_Turkmenistan;
    public static final int application_universal_country_TurksCaicosIslands;
    public static final int application_universal_country_Tuvalu;
    /**
     * UK (2131624251) and USA (2131624252) precede Uganda (2131624253). Capital K and S, codes 75
     * and 83, sort below lowercase g, code 103.
     */
    public static final int application_universal_country_UK;
    public static final int application_universal_country_USA;
    public static final int application_universal_country_Uganda;
    public static final int application_universal_country_Ukraine;
    public static final int application_universal_country_UnitedArabEmirates;
    public static final int application_universal_country_Uruguay;
    public static final int application_universal_country_Uzbekistan;
    public static final int application_universal_country_Vanuatu;
    public static final int application_universal_country_VaticanCity;
    public static final int application_universal_country_Venezuela;
    public static final int application_universal_country_Vietnam;
    public static final int application_universal_country_VirginIslandsBritish;
    public static final int application_universal_country_VirginIslandsUS;
    public static final int application_universal_country_WallisFutuna;
    public static final int application_universal_country_Yemen;
    public static final int application_universal_country_Zambia;
    public static final int application_universal_country_Zimbabwe;
    /**
     * The application_universal_label_ names span 2131624268 to 2131624285. Singular and plural
     * forms sit next to each other, so each pair differs by one: hour 2131624270 and hours
     * 2131624271, minute and minutes, second and seconds.
     */
    public static final int application_universal_label_connecting;
    public static final int application_universal_label_duration;
    public static final int application_universal_label_hour;
    public static final int application_universal_label_hours;
    public static final int application_universal_label_minute;
    public static final int application_universal_label_minutes;
    public static final int application_universal_label_paused;
    public static final int application_universal_label_position_in_queue;
    public static final int application_universal_label_reconnecting;
    public static final int application_universal_label_record;
    /**
     * record (2131624277) sorts before recording (this field, 2131624278) because it is a prefix
     * of it. Only recording is set inline, so of the two only it can be used as a switch case
     * label.
     */
    public static final int application_universal_label_recording = 2131624278;
    public static final int application_universal_label_second;
    public static final int application_universal_label_seconds;
    /**
     * The three service_quality_ labels follow spelling alone: bad 2131624281, excellent
     * 2131624282, good 2131624283. Their relative numeric order is alphabetical and nothing more.
     */
    public static final int application_universal_label_service_quality_bad;
    public static final int application_universal_label_service_quality_excellent;
    public static final int application_universal_label_service_quality_good;
    public static final int application_universal_label_support_unavailable;
    public static final int application_universal_label_waiting_for_associate;
    /**
     * The 38 application_universal_message_ names fill 2131624286 to 2131624323. Four inside that
     * range are inline constants (network_connectivity_issue, network_connectivity_restored,
     * no_answer and service_quality_rating); the rest get their value in the static block.
     */
    public static final int application_universal_message_associate_disconnected;
    public static final int application_universal_message_associate_reconnected;
    public static final int application_universal_message_camera_error;
    public static final int application_universal_message_connecting;
    public static final int application_universal_message_earpiece_enable;
    public static final int application_universal_message_enable_loudspeaker;
    public static final int application_universal_message_exit_session;
    public static final int application_universal_message_failed_to_connect;
    public static final int application_universal_message_greeting;
    public static final int application_universal_message_headset_unplugged;
    public static final int application_universal_message_hold;
    public static final int application_universal_message_hold_hidden;
    public static final int application_universal_message_insufficient_permissions;
    public static final int application_universal_message_limited_connectivity;
    public static final int application_universal_message_local_attempting_to_reconnect;
    public static final int application_universal_message_local_hold;
    public static final int application_universal_message_local_reconnected;
    /**
     * network_connectivity_issue and network_connectivity_restored hold 2131624303 and 2131624304
     * inline. They come directly after local_reconnected at 2131624302 and before
     * no_agent_available at 2131624305, both of which are set in the static block.
     */
    public static final int application_universal_message_network_connectivity_issue = 2131624303;
    public static final int application_universal_message_network_connectivity_restored = 2131624304;
    public static final int application_universal_message_no_agent_available;
    /**
     * no_answer (2131624306) follows no_agent_available (2131624305). After the shared no_a, 'g'
     * at code 103 sorts before 'n' at code 110.
     */
    public static final int application_universal_message_no_answer = 2131624306;
    public static final int application_universal_message_remote_add_screen_share;
    public static final int application_universal_message_remote_hold;
    public static final int application_universal_message_remote_screen_share_stopped;
    /**
     * request_for_camera (2131624310) is a prefix of request_for_camera_and_microphone
     * (2131624311), so it comes first. Both precede request_for_microphone (2131624312) and
     * request_for_recording (2131624313).
     */
    public static final int application_universal_message_request_for_camera;
    public static final int application_universal_message_request_for_camera_and_microphone;
    public static final int application_universal_message_request_for_microphone;
    public static final int application_universal_message_request_for_recording;
    public static final int application_universal_message_resource_limit_reached;
    public static final int application_universal_message_screen_share_tap_to_stop;
    public static final int application_universal_message_screenshare_stopped;
    public static final int application_universal_message_service_ended;
    /**
     * service_quality_rating holds 2131624318 inline, between service_ended (2131624317) and
     * start_screen_share (2131624319), which are both blank.
     */
    public static final int application_universal_message_service_quality_rating = 2131624318;
    public static final int application_universal_message_start_screen_share;
    public static final int application_universal_message_stop_screen_share;
    public static final int application_universal_message_system_busy;
    public static final int application_universal_message_team_busy;
    public static final int application_universal_message_try_later;
    /**
     * The application_universal_title_ names span 2131624324 to 2131624330. The first and last,
     * exit_session and stop_screen_share, are inline; the five between them are blank finals.
     */
    public static final int application_universal_title_exit_session = 2131624324;
    public static final int application_universal_title_foreground_service;
    public static final int application_universal_title_limited_connectivity;
    public static final int application_universal_title_remote_add_screen_share;
    public static final int application_universal_title_service_ended;
    public static final int application_universal_title_share_screen;
    public static final int application_universal_title_stop_screen_share = 2131624330;
    /**
     * The seven tooltip names take 2131624331 to 2131624337. audio_call, audio_external,
     * screenshare_call and video_call are blank. The three panel tooltips in between (close,
     * maximize, minimize) hold 2131624333 to 2131624335 inline.
     */
    public static final int application_universal_tooltip_audio_call;
    public static final int application_universal_tooltip_audio_external;
    public static final int application_universal_tooltip_close_panel = 2131624333;
    public static final int application_universal_tooltip_maximize_panel = 2131624334;
    public static final int application_universal_tooltip_minimize_panel = 2131624335;
    public static final int application_universal_tooltip_screenshare_call;
    public static final int application_universal_tooltip_video_call;
    /**
     * The 15 application_video_call_ names take 2131624338 to 2131624352, the last of the
     * application_ names. Three are inline (incoming_video, title_discard_frozen,
     * tooltip_frozen_video), and the other twelve are assigned in the static block.
     */
    public static final int application_video_call_message_discard_frozen;
    public static final int application_video_call_message_discard_frozen_annotation;
    public static final int application_video_call_message_finished_using_camera;
    /**
     * incoming_video is the only application_video_call_message_ name set inline. Its 2131624341
     * splits finished_using_camera (2131624340) from remote_annotation_started (2131624342).
     */
    public static final int application_video_call_message_incoming_video = 2131624341;
    public static final int application_video_call_message_remote_annotation_started;
    public static final int application_video_call_message_remote_annotation_stopped;
    public static final int application_video_call_message_remote_annotation_video_started;
    public static final int application_video_call_message_remote_annotation_video_stopped;
    public static final int application_video_call_message_remote_frozen_annotation_started;
    public static final int application_video_call_message_remote_frozen_annotation_stopped;
    public static final int application_video_call_message_see_surroundings;
    /**
     * title_discard_frozen and tooltip_frozen_video, at 2131624349 and 2131624350, are inline. The
     * two tooltips after them, unannotate and unfreeze, are blank.
     */
    public static final int application_video_call_title_discard_frozen = 2131624349;
    public static final int application_video_call_tooltip_frozen_video = 2131624350;
    public static final int application_video_call_tooltip_unannotate_video;
    public static final int application_video_call_tooltip_unfreeze_video;
    /**
     * Ends the unbroken run that began at appbar_scrolling_view_behavior (2131623991). That run
     * covers 363 values, and every one of them is held by a name in this class.
     */
    public static final int bottom_sheet_behavior = 2131624353;
    /**
     * Another jump: after 2131624353, the next value used here is 2131624384. That leaves the 30
     * values from 2131624354 to 2131624383 without a name in this class.
     */
    public static final int character_counter_content_description = 2131624384;
    public static final int character_counter_pattern = 2131624385;
    /**
     * 2131624386 is passed over between character_counter_pattern (2131624385) and this name. From
     * here, the 18 common_ names run from 2131624387 to 2131624404 without a break.
     */
    public static final int common_google_play_services_enable_button = 2131624387;
    public static final int common_google_play_services_enable_text = 2131624388;
    public static final int common_google_play_services_enable_title = 2131624389;
    public static final int common_google_play_services_install_button = 2131624390;
    public static final int common_google_play_services_install_text = 2131624391;
    public static final int common_google_play_services_install_title = 2131624392;
    public static final int common_google_play_services_notification_channel_name = 2131624393;
    public static final int common_google_play_services_notification_ticker = 2131624394;
    public static final int common_google_play_services_unknown_issue = 2131624395;
    public static final int common_google_play_services_unsupported_text = 2131624396;
    public static final int common_google_play_services_update_button = 2131624397;
    public static final int common_google_play_services_update_text = 2131624398;
    public static final int common_google_play_services_update_title = 2131624399;
    public static final int common_google_play_services_updating_text = 2131624400;
    public static final int common_google_play_services_wear_update_text = 2131624401;
    /**
     * common_open_on_phone and the two common_signin_ names continue at 2131624402 to 2131624404.
     * 'o' and 's' both sort after 'g', so these follow every common_google_ name.
     */
    public static final int common_open_on_phone = 2131624402;
    public static final int common_signin_button_text = 2131624403;
    public static final int common_signin_button_text_long = 2131624404;
    /**
     * Numbering resumes at 2131624408 after common_signin_button_text_long at 2131624404, so
     * 2131624405 to 2131624407 have no name here.
     */
    public static final int fab_transformation_scrim_behavior = 2131624408;
    public static final int fab_transformation_sheet_behavior = 2131624409;
    /**
     * The 17 values from 2131624410 to 2131624426 lie unused here, between
     * fab_transformation_sheet_behavior and this name.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131624427;
    /**
     * The widest jump in the class: 75 values, 2131624428 to 2131624502, separate this field from
     * hide_bottom_view_on_scroll_behavior.
     */
    public static final int mtrl_chip_close_icon_content_description = 2131624503;
    /**
     * One above mtrl_chip_close_icon_content_description. The path_ names follow it because, after
     * the shared pa, 's' (115) sorts below 't' (116).
     */
    public static final int password_toggle_content_description = 2131624504;
    /**
     * path_password_eye is a prefix of the two mask names, so it takes 2131624505 ahead of them.
     * path_password_strike_through follows at 2131624508 because 'e' sorts before 's'.
     */
    public static final int path_password_eye = 2131624505;
    public static final int path_password_eye_mask_strike_through = 2131624506;
    public static final int path_password_eye_mask_visible = 2131624507;
    public static final int path_password_strike_through = 2131624508;
    /**
     * The 15 values from 2131624509 to 2131624523 have no name here, between
     * path_password_strike_through and this field.
     */
    public static final int search_menu_title = 2131624524;
    /**
     * Highest value in the class, 2131624532; the values 2131624525 to 2131624531 fall between it
     * and search_menu_title. All 421 values stay below Integer.MAX_VALUE, 2147483647, so each fits
     * a positive int with room to spare.
     */
    public static final int status_bar_notification_info_overflow = 2131624532;

    static {
        // Runs once, during class initialization, before any blank final above can be read from
        // another class. Java requires each of the 313 blank finals to be assigned exactly once
        // here, so dropping or repeating an assignment fails to compile. The assignments follow
        // declaration order.
        application_diagnostic_label_video_preview = 2131623992;
        application_in_app_call_call_type_audio = 2131623993;
        application_in_app_call_call_type_video = 2131623994;
        // Jumps from 2131623994 to 2131624000 because the five values between belong to inline
        // fields declared above, default_app_name through greeting_message.
        application_in_app_transferring_message = 2131624000;
        // Contiguous 2131624007 to 2131624013, because every application_meeting_ name is blank.
        // The six kyc values just before, 2131624001 to 2131624006, are set inline.
        application_meeting_button_join = 2131624007;
        application_meeting_label_join = 2131624008;
        application_meeting_label_wait = 2131624009;
        application_meeting_message_invalid_url = 2131624010;
        application_meeting_message_request_to_join = 2131624011;
        application_meeting_title_invalid_url = 2131624012;
        application_meeting_title_request_to_join = 2131624013;
        // The button assignments pass over every value an inline button constant holds. After
        // allow at 2131624016 comes cancel at 2131624019, because annotation and camera hold
        // 2131624017 and 2131624018 in their declarations.
        application_universal_button_allow = 2131624016;
        application_universal_button_cancel = 2131624019;
        application_universal_button_close = 2131624020;
        application_universal_button_continue = 2131624021;
        application_universal_button_deny = 2131624023;
        application_universal_button_meeting_close = 2131624026;
        application_universal_button_no = 2131624030;
        application_universal_button_ok = 2131624032;
        application_universal_button_pause = 2131624033;
        application_universal_button_resume = 2131624034;
        application_universal_button_share = 2131624036;
        application_universal_button_yes = 2131624042;
        // callback_error_message takes 2131624045 here, while its neighbours callback_error
        // (2131624044) and callback_phone_number (2131624046) are inline. So of these three, only
        // a read of this one runs the static block first.
        application_universal_call_message_callback_error_message = 2131624045;
        application_universal_call_message_confirm_callback_success = 2131624047;
        application_universal_call_message_incorrect_value = 2131624048;
        application_universal_call_message_offer_callback_message = 2131624050;
        application_universal_call_message_offer_callback_message_no_team = 2131624051;
        // The 213 blank country names are assigned in one run starting at 2131624053. The run is
        // interrupted only at 2131624140 and 2131624192, which belong to International and
        // Nicaragua.
        application_universal_country_Algeria = 2131624053;
        application_universal_country_Andorra = 2131624054;
        application_universal_country_Angola = 2131624055;
        application_universal_country_Anguilla = 2131624056;
        application_universal_country_AntiguaBarbuda = 2131624057;
        application_universal_country_Argentina = 2131624058;
        application_universal_country_Armenia = 2131624059;
        application_universal_country_Aruba = 2131624060;
        application_universal_country_Australia = 2131624061;
        application_universal_country_Austria = 2131624062;
        application_universal_country_Azerbaijan = 2131624063;
        application_universal_country_Bahamas = 2131624064;
        application_universal_country_Bahrain = 2131624065;
        application_universal_country_Bangladesh = 2131624066;
        application_universal_country_Barbados = 2131624067;
        application_universal_country_Belarus = 2131624068;
        application_universal_country_Belgium = 2131624069;
        application_universal_country_Belize = 2131624070;
        application_universal_country_Benin = 2131624071;
        application_universal_country_Bermuda = 2131624072;
        application_universal_country_Bhutan = 2131624073;
        application_universal_country_Bolivia = 2131624074;
        application_universal_country_BosniaHerzegovina = 2131624075;
        application_universal_country_Botswana = 2131624076;
        application_universal_country_Brazil = 2131624077;
        application_universal_country_Brunei = 2131624078;
        application_universal_country_Bulgaria = 2131624079;
        application_universal_country_BurkinaFaso = 2131624080;
        application_universal_country_Burundi = 2131624081;
        application_universal_country_Cambodia = 2131624082;
        application_universal_country_Cameroon = 2131624083;
        application_universal_country_Canada = 2131624084;
        application_universal_country_CapeVerdeIslands = 2131624085;
        application_universal_country_CaymanIslands = 2131624086;
        application_universal_country_CentralAfricanRepublic = 2131624087;
        application_universal_country_Chile = 2131624088;
        application_universal_country_China = 2131624089;
        application_universal_country_Colombia = 2131624090;
        application_universal_country_Comoros = 2131624091;
        application_universal_country_Congo = 2131624092;
        application_universal_country_CookIslands = 2131624093;
        application_universal_country_CostaRica = 2131624094;
        application_universal_country_Croatia = 2131624095;
        application_universal_country_Cuba = 2131624096;
        application_universal_country_CyprusNorth = 2131624097;
        application_universal_country_CyprusSouth = 2131624098;
        application_universal_country_CzechRepublic = 2131624099;
        application_universal_country_Denmark = 2131624100;
        application_universal_country_Djibouti = 2131624101;
        application_universal_country_Dominica = 2131624102;
        application_universal_country_DominicanRepublic = 2131624103;
        application_universal_country_Ecuador = 2131624104;
        application_universal_country_Egypt = 2131624105;
        application_universal_country_ElSalvador = 2131624106;
        application_universal_country_EquatorialGuinea = 2131624107;
        application_universal_country_Eritrea = 2131624108;
        application_universal_country_Estonia = 2131624109;
        application_universal_country_Ethiopia = 2131624110;
        application_universal_country_FalklandIslands = 2131624111;
        application_universal_country_FaroeIslands = 2131624112;
        application_universal_country_Fiji = 2131624113;
        application_universal_country_Finland = 2131624114;
        application_universal_country_France = 2131624115;
        application_universal_country_FrenchGuiana = 2131624116;
        application_universal_country_FrenchPolynesia = 2131624117;
        application_universal_country_Gabon = 2131624118;
        application_universal_country_Gambia = 2131624119;
        application_universal_country_Georgia = 2131624120;
        application_universal_country_Germany = 2131624121;
        application_universal_country_Ghana = 2131624122;
        application_universal_country_Gibraltar = 2131624123;
        application_universal_country_Greece = 2131624124;
        application_universal_country_Greenland = 2131624125;
        application_universal_country_Grenada = 2131624126;
        application_universal_country_Guadeloupe = 2131624127;
        application_universal_country_Guam = 2131624128;
        application_universal_country_Guatemala = 2131624129;
        application_universal_country_Guinea = 2131624130;
        application_universal_country_GuineaBissau = 2131624131;
        application_universal_country_Guyana = 2131624132;
        application_universal_country_Haiti = 2131624133;
        application_universal_country_Honduras = 2131624134;
        application_universal_country_HongKong = 2131624135;
        application_universal_country_Hungary = 2131624136;
        application_universal_country_Iceland = 2131624137;
        application_universal_country_India = 2131624138;
        application_universal_country_Indonesia = 2131624139;
        // Iran resumes at 2131624141 after Indonesia at 2131624139. The passed-over 2131624140 is
        // held inline by application_universal_country_International.
        application_universal_country_Iran = 2131624141;
        application_universal_country_Iraq = 2131624142;
        application_universal_country_Ireland = 2131624143;
        application_universal_country_Israel = 2131624144;
        application_universal_country_Italy = 2131624145;
        application_universal_country_Jamaica = 2131624146;
        application_universal_country_Japan = 2131624147;
        application_universal_country_Jordan = 2131624148;
        application_universal_country_Kazakhstan = 2131624149;
        application_universal_country_Kenya = 2131624150;
        application_universal_country_Kiribati = 2131624151;
        application_universal_country_KoreaNorth = 2131624152;
        application_universal_country_KoreaSouth = 2131624153;
        application_universal_country_Kuwait = 2131624154;
        application_universal_country_Kyrgyzstan = 2131624155;
        application_universal_country_Laos = 2131624156;
        application_universal_country_Latvia = 2131624157;
        application_universal_country_Lebanon = 2131624158;
        application_universal_country_Lesotho = 2131624159;
        application_universal_country_Liberia = 2131624160;
        application_universal_country_Libya = 2131624161;
        application_universal_country_Liechtenstein = 2131624162;
        application_universal_country_Lithuania = 2131624163;
        application_universal_country_Luxembourg = 2131624164;
        application_universal_country_Macao = 2131624165;
        application_universal_country_Macedonia = 2131624166;
        application_universal_country_Madagascar = 2131624167;
        application_universal_country_Malawi = 2131624168;
        application_universal_country_Malaysia = 2131624169;
        application_universal_country_Maldives = 2131624170;
        application_universal_country_Mali = 2131624171;
        application_universal_country_Malta = 2131624172;
        application_universal_country_MarshallIslands = 2131624173;
        application_universal_country_Martinique = 2131624174;
        application_universal_country_Mauritania = 2131624175;
        application_universal_country_Mayotte = 2131624176;
        application_universal_country_Mexico = 2131624177;
        application_universal_country_Micronesia = 2131624178;
        application_universal_country_Moldova = 2131624179;
        application_universal_country_Monaco = 2131624180;
        application_universal_country_Mongolia = 2131624181;
        application_universal_country_Montserrat = 2131624182;
        application_universal_country_Morocco = 2131624183;
        application_universal_country_Mozambique = 2131624184;
        application_universal_country_Myanmar = 2131624185;
        application_universal_country_Namibia = 2131624186;
        application_universal_country_Nauru = 2131624187;
        application_universal_country_Nepal = 2131624188;
        application_universal_country_Netherlands = 2131624189;
        application_universal_country_NewCaledonia = 2131624190;
        application_universal_country_NewZealand = 2131624191;
        // Niger at 2131624193 follows NewZealand at 2131624191. The value between them belongs to
        // the inline Nicaragua.
        application_universal_country_Niger = 2131624193;
        application_universal_country_Nigeria = 2131624194;
        application_universal_country_Niue = 2131624195;
        application_universal_country_NorfolkIslands = 2131624196;
        application_universal_country_NorthYemen = 2131624197;
        application_universal_country_NorthernMarianas = 2131624198;
        application_universal_country_Norway = 2131624199;
        application_universal_country_Oman = 2131624200;
        application_universal_country_Pakistan = 2131624201;
        application_universal_country_Palau = 2131624202;
        application_universal_country_Panama = 2131624203;
        application_universal_country_PapuaNewGuinea = 2131624204;
        application_universal_country_Paraguay = 2131624205;
        application_universal_country_Peru = 2131624206;
        application_universal_country_Philippines = 2131624207;
        application_universal_country_Poland = 2131624208;
        application_universal_country_Portugal = 2131624209;
        application_universal_country_PuertoRico = 2131624210;
        application_universal_country_Qatar = 2131624211;
        application_universal_country_Reunion = 2131624212;
        application_universal_country_Romania = 2131624213;
        application_universal_country_Russia = 2131624214;
        application_universal_country_Rwanda = 2131624215;
        application_universal_country_SanMarino = 2131624216;
        application_universal_country_SaoTomePrincipe = 2131624217;
        application_universal_country_SaudiArabia = 2131624218;
        application_universal_country_Senegal = 2131624219;
        application_universal_country_Serbia = 2131624220;
        application_universal_country_Seychelles = 2131624221;
        application_universal_country_SierraLeone = 2131624222;
        application_universal_country_Singapore = 2131624223;
        application_universal_country_SlovakRepublic = 2131624224;
        application_universal_country_Slovenia = 2131624225;
        application_universal_country_SolomonIslands = 2131624226;
        application_universal_country_Somalia = 2131624227;
        application_universal_country_SouthAfrica = 2131624228;
        application_universal_country_Spain = 2131624229;
        application_universal_country_SriLanka = 2131624230;
        application_universal_country_StHelena = 2131624231;
        application_universal_country_StKitts = 2131624232;
        application_universal_country_StLucia = 2131624233;
        application_universal_country_Sudan = 2131624234;
        application_universal_country_Suriname = 2131624235;
        application_universal_country_Swaziland = 2131624236;
        application_universal_country_Sweden = 2131624237;
        application_universal_country_Switzerland = 2131624238;
        application_universal_country_Syria = 2131624239;
        application_universal_country_Taiwan = 2131624240;
        application_universal_country_Tajikistan = 2131624241;
        application_universal_country_Thailand = 2131624242;
        application_universal_country_Togo = 2131624243;
        application_universal_country_Tonga = 2131624244;
        application_universal_country_TrinidadTobago = 2131624245;
        application_universal_country_Tunisia = 2131624246;
        application_universal_country_Turkey = 2131624247;
        application_universal_country_Turkmenistan = 2131624248;
        application_universal_country_TurksCaicosIslands = 2131624249;
        application_universal_country_Tuvalu = 2131624250;
        application_universal_country_UK = 2131624251;
        application_universal_country_USA = 2131624252;
        application_universal_country_Uganda = 2131624253;
        application_universal_country_Ukraine = 2131624254;
        application_universal_country_UnitedArabEmirates = 2131624255;
        application_universal_country_Uruguay = 2131624256;
        application_universal_country_Uzbekistan = 2131624257;
        application_universal_country_Vanuatu = 2131624258;
        application_universal_country_VaticanCity = 2131624259;
        application_universal_country_Venezuela = 2131624260;
        application_universal_country_Vietnam = 2131624261;
        application_universal_country_VirginIslandsBritish = 2131624262;
        application_universal_country_VirginIslandsUS = 2131624263;
        application_universal_country_WallisFutuna = 2131624264;
        application_universal_country_Yemen = 2131624265;
        application_universal_country_Zambia = 2131624266;
        application_universal_country_Zimbabwe = 2131624267;
        // The label assignments continue straight from the last country value, 2131624267 for
        // Zimbabwe, to 2131624268 here.
        application_universal_label_connecting = 2131624268;
        application_universal_label_duration = 2131624269;
        application_universal_label_hour = 2131624270;
        application_universal_label_hours = 2131624271;
        application_universal_label_minute = 2131624272;
        application_universal_label_minutes = 2131624273;
        application_universal_label_paused = 2131624274;
        application_universal_label_position_in_queue = 2131624275;
        application_universal_label_reconnecting = 2131624276;
        application_universal_label_record = 2131624277;
        // 2131624278 is passed over between record and second because
        // application_universal_label_recording holds it inline.
        application_universal_label_second = 2131624279;
        application_universal_label_seconds = 2131624280;
        application_universal_label_service_quality_bad = 2131624281;
        application_universal_label_service_quality_excellent = 2131624282;
        application_universal_label_service_quality_good = 2131624283;
        application_universal_label_support_unavailable = 2131624284;
        application_universal_label_waiting_for_associate = 2131624285;
        application_universal_message_associate_disconnected = 2131624286;
        application_universal_message_associate_reconnected = 2131624287;
        application_universal_message_camera_error = 2131624288;
        application_universal_message_connecting = 2131624289;
        application_universal_message_earpiece_enable = 2131624290;
        application_universal_message_enable_loudspeaker = 2131624291;
        application_universal_message_exit_session = 2131624292;
        application_universal_message_failed_to_connect = 2131624293;
        application_universal_message_greeting = 2131624294;
        application_universal_message_headset_unplugged = 2131624295;
        application_universal_message_hold = 2131624296;
        application_universal_message_hold_hidden = 2131624297;
        application_universal_message_insufficient_permissions = 2131624298;
        application_universal_message_limited_connectivity = 2131624299;
        application_universal_message_local_attempting_to_reconnect = 2131624300;
        application_universal_message_local_hold = 2131624301;
        application_universal_message_local_reconnected = 2131624302;
        // no_agent_available takes 2131624305. 2131624303 and 2131624304 before it, and 2131624306
        // after it, belong to inline message constants, so remote_add_screen_share resumes at
        // 2131624307.
        application_universal_message_no_agent_available = 2131624305;
        application_universal_message_remote_add_screen_share = 2131624307;
        application_universal_message_remote_hold = 2131624308;
        application_universal_message_remote_screen_share_stopped = 2131624309;
        application_universal_message_request_for_camera = 2131624310;
        application_universal_message_request_for_camera_and_microphone = 2131624311;
        application_universal_message_request_for_microphone = 2131624312;
        application_universal_message_request_for_recording = 2131624313;
        application_universal_message_resource_limit_reached = 2131624314;
        application_universal_message_screen_share_tap_to_stop = 2131624315;
        application_universal_message_screenshare_stopped = 2131624316;
        application_universal_message_service_ended = 2131624317;
        // service_quality_rating's inline 2131624318 is the gap between service_ended (2131624317)
        // and start_screen_share (2131624319).
        application_universal_message_start_screen_share = 2131624319;
        application_universal_message_stop_screen_share = 2131624320;
        application_universal_message_system_busy = 2131624321;
        application_universal_message_team_busy = 2131624322;
        application_universal_message_try_later = 2131624323;
        // foreground_service starts at 2131624325 because exit_session holds 2131624324 inline.
        application_universal_title_foreground_service = 2131624325;
        application_universal_title_limited_connectivity = 2131624326;
        application_universal_title_remote_add_screen_share = 2131624327;
        application_universal_title_service_ended = 2131624328;
        application_universal_title_share_screen = 2131624329;
        // audio_call and audio_external take 2131624331 and 2131624332. The three panel tooltips
        // hold 2131624333 to 2131624335 inline, so screenshare_call resumes at 2131624336.
        application_universal_tooltip_audio_call = 2131624331;
        application_universal_tooltip_audio_external = 2131624332;
        application_universal_tooltip_screenshare_call = 2131624336;
        application_universal_tooltip_video_call = 2131624337;
        // The video call assignments pass over 2131624341 for the inline incoming_video. They
        // pause after see_surroundings (2131624348) because 2131624349 and 2131624350 are inline.
        application_video_call_message_discard_frozen = 2131624338;
        application_video_call_message_discard_frozen_annotation = 2131624339;
        application_video_call_message_finished_using_camera = 2131624340;
        application_video_call_message_remote_annotation_started = 2131624342;
        application_video_call_message_remote_annotation_stopped = 2131624343;
        application_video_call_message_remote_annotation_video_started = 2131624344;
        application_video_call_message_remote_annotation_video_stopped = 2131624345;
        application_video_call_message_remote_frozen_annotation_started = 2131624346;
        application_video_call_message_remote_frozen_annotation_stopped = 2131624347;
        application_video_call_message_see_surroundings = 2131624348;
        // The last assignments, 2131624351 and 2131624352. Once they run, class initialization is
        // complete and all 421 fields hold their values for as long as the class stays loaded.
        application_video_call_tooltip_unannotate_video = 2131624351;
        application_video_call_tooltip_unfreeze_video = 2131624352;
    }
}
