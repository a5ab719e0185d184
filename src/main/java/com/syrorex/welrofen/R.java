package com.syrorex.welrofen;

public final class R {
    private R() {}

    public static final class array {
        public static int placeholder_fonts = 2130903041;
        public static int preloaded_fonts = 2130903042;
        private array() {}
    }

    public static final class color {
        public static int md_seed_color = 2131100418;
        public static int md_theme_background = 2131100419;
        public static int md_theme_error = 2131100420;
        public static int md_theme_errorContainer = 2131100421;
        public static int md_theme_inverseOnSurface = 2131100422;
        public static int md_theme_inversePrimary = 2131100423;
        public static int md_theme_inverseSurface = 2131100424;
        public static int md_theme_onBackground = 2131100425;
        public static int md_theme_onError = 2131100426;
        public static int md_theme_onErrorContainer = 2131100427;
        public static int md_theme_onPrimary = 2131100428;
        public static int md_theme_onPrimaryContainer = 2131100429;
        public static int md_theme_onSecondary = 2131100430;
        public static int md_theme_onSecondaryContainer = 2131100431;
        public static int md_theme_onSurface = 2131100432;
        public static int md_theme_onSurfaceVariant = 2131100433;
        public static int md_theme_onTertiary = 2131100434;
        public static int md_theme_onTertiaryContainer = 2131100435;
        public static int md_theme_outline = 2131100436;
        public static int md_theme_outlineVariant = 2131100437;
        public static int md_theme_primary = 2131100438;
        public static int md_theme_primaryContainer = 2131100439;
        public static int md_theme_scrim = 2131100440;
        public static int md_theme_secondary = 2131100441;
        public static int md_theme_secondaryContainer = 2131100442;
        public static int md_theme_surface = 2131100443;
        public static int md_theme_surfaceTint = 2131100444;
        public static int md_theme_surfaceVariant = 2131100445;
        public static int md_theme_tertiary = 2131100446;
        public static int md_theme_tertiaryContainer = 2131100447;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230968;
        public static int ic_launcher_foreground = 2131230969;
        public static int ic_link_placeholder = 2131230970;
        public static int icon_bg_rounded = 2131230979;
        public static int map_world = 2131231042;
        public static int map_world_placeholder = 2131231043;
        private drawable() {}
    }

    public static final class id {
        public static int action_assistant = 2131427386;
        public static int action_settings = 2131427406;
        public static int adView = 2131427411;
        public static int ad_headline = 2131427412;
        public static int ad_media = 2131427413;
        public static int btn0 = 2131427467;
        public static int btn1 = 2131427468;
        public static int btn2 = 2131427469;
        public static int btn3 = 2131427470;
        public static int btn4 = 2131427471;
        public static int btn5 = 2131427472;
        public static int btn6 = 2131427473;
        public static int btn7 = 2131427474;
        public static int btn8 = 2131427475;
        public static int btn9 = 2131427476;
        public static int btnAnnual = 2131427477;
        public static int btnCall = 2131427478;
        public static int btnCast = 2131427479;
        public static int btnCinema = 2131427480;
        public static int btnContacts = 2131427481;
        public static int btnDel = 2131427482;
        public static int btnDialer = 2131427483;
        public static int btnEsim = 2131427484;
        public static int btnGlobeSearch = 2131427485;
        public static int btnHash = 2131427486;
        public static int btnHealth = 2131427487;
        public static int btnHologram = 2131427488;
        public static int btnMonthly = 2131427489;
        public static int btnMute = 2131427490;
        public static int btnNotify = 2131427491;
        public static int btnOff = 2131427492;
        public static int btnOn = 2131427493;
        public static int btnOpenMaps = 2131427494;
        public static int btnPowerOff = 2131427495;
        public static int btnPowerOn = 2131427496;
        public static int btnProject = 2131427497;
        public static int btnRetry = 2131427498;
        public static int btnSms = 2131427499;
        public static int btnStar = 2131427500;
        public static int btnStartPlaylist = 2131427501;
        public static int btnStopPlaylist = 2131427502;
        public static int btnVideoChat = 2131427503;
        public static int btnVoice = 2131427504;
        public static int btnWired = 2131427505;
        public static int btn_settings = 2131427506;
        public static int btn_voice = 2131427507;
        public static int cameraHint = 2131427513;
        public static int cameraStrip = 2131427514;
        public static int cameraStripContainer = 2131427515;
        public static int centerProgress = 2131427522;
        public static int chat_input = 2131427528;
        public static int chat_list = 2131427529;
        public static int chat_send = 2131427530;
        public static int edHoloIp = 2131427617;
        public static int edHost = 2131427618;
        public static int edPass = 2131427619;
        public static int edPort = 2131427620;
        public static int errorContainer = 2131427631;
        public static int etNumber = 2131427634;
        public static int etSearch = 2131427635;
        public static int fullscreen_video_container = 2131427712;
        public static int grid = 2131427718;
        public static int header = 2131427748;
        public static int icon = 2131427758;
        public static int info = 2131427769;
        public static int list = 2131427824;
        public static int native_ad_view = 2131427907;
        public static int playerView = 2131427972;
        public static int query = 2131427983;
        public static int sbBrightness = 2131428004;
        public static int search = 2131428013;
        public static int spCategory = 2131428048;
        public static int spCountry = 2131428049;
        public static int spLanguage = 2131428050;
        public static int text = 2131428094;
        public static int title = 2131428113;
        public static int tvBullets = 2131428137;
        public static int tvStatus = 2131428138;
        public static int tvTitle = 2131428139;
        public static int webview = 2131428157;
        public static int worldMap = 2131428164;
        private id() {}
    }

    public static final class layout {
        public static int act_media_player = 2131623964;
        public static int activity_agent = 2131623965;
        public static int activity_cinema_link = 2131623966;
        public static int activity_dashboard = 2131623967;
        public static int activity_dialer = 2131623968;
        public static int activity_help = 2131623969;
        public static int activity_hologram_control = 2131623970;
        public static int activity_main = 2131623971;
        public static int activity_map = 2131623972;
        public static int activity_search = 2131623973;
        public static int activity_upgrade = 2131623974;
        public static int activity_webview = 2131623975;
        public static int dialog_project = 2131623995;
        public static int item_link_row = 2131624011;
        public static int item_widget = 2131624012;
        public static int presentation_projector = 2131624155;
        public static int view_native_ad = 2131624161;
        private layout() {}
    }

    public static final class menu {
        public static int search_menu = 2131755008;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131820544;
        public static int ic_launcher_foreground = 2131820545;
        public static int ic_launcher_round = 2131820546;
        private mipmap() {}
    }

    public static final class string {
        public static int ad_unit_app_open                         = 2132017179;
        public static int ad_unit_banner_primary                   = 2132017180;
        public static int ad_unit_banner_secondary                 = 2132017181;
        public static int ad_unit_interstitial_primary             = 2132017182;
        public static int ad_unit_interstitial_secondary           = 2132017183;
        public static int ad_unit_rewarded                         = 2132017184;
        public static int admob_app_id                             = 2132017185;
        public static int admob_appopen_unit                       = 2132017186;
        public static int admob_banner_unit                        = 2132017187;
        public static int admob_interstitial_unit                  = 2132017188;
        public static int admob_native_unit                        = 2132017189;
        public static int admob_publisher_id                       = 2132017190;
        public static int admob_rewarded_interstitial_unit         = 2132017191;
        public static int admob_rewarded_unit                      = 2132017192;
        public static int ai_analyze                               = 2132017193;
        public static int ai_ask                                   = 2132017194;
        public static int ai_dictate                               = 2132017195;
        public static int ai_doc_any                               = 2132017196;
        public static int ai_doc_invoice                           = 2132017197;
        public static int ai_doc_receipt                           = 2132017198;
        public static int ai_doc_type                              = 2132017199;
        public static int ai_document                              = 2132017200;
        public static int ai_entities                              = 2132017201;
        public static int ai_explain                               = 2132017202;
        public static int ai_fields                                = 2132017203;
        public static int ai_file_too_big                          = 2132017204;
        public static int ai_file_unreadable                       = 2132017205;
        public static int ai_key_phrases                           = 2132017206;
        public static int ai_labels                                = 2132017207;
        public static int ai_language                              = 2132017208;
        public static int ai_masked                                = 2132017209;
        public static int ai_notice                                = 2132017210;
        public static int ai_objects                               = 2132017211;
        public static int ai_personal_data                         = 2132017212;
        public static int ai_photo                                 = 2132017213;
        public static int ai_read_aloud                            = 2132017214;
        public static int ai_sentiment                             = 2132017215;
        public static int ai_smart_results                         = 2132017216;
        public static int ai_studio                                = 2132017217;
        public static int ai_studio_checking                       = 2132017218;
        public static int ai_studio_hint                           = 2132017219;
        public static int ai_studio_oci_off                        = 2132017220;
        public static int ai_studio_oci_on                         = 2132017221;
        public static int ai_studio_privacy                        = 2132017222;
        public static int ai_studio_type_first                     = 2132017223;
        public static int ai_summarize                             = 2132017224;
        public static int ai_table                                 = 2132017225;
        public static int ai_text_found                            = 2132017226;
        public static int ai_translate                             = 2132017227;
        public static int ai_translate_to                          = 2132017228;
        public static int app_name                                 = 2132017230;
        public static int assistant_fab                            = 2132017232;
        public static int assistant_hello                          = 2132017233;
        public static int assistant_hint                           = 2132017234;
        public static int assistant_offline                        = 2132017235;
        public static int assistant_title                          = 2132017236;
        public static int billing_unavailable                      = 2132017237;
        public static int blackout                                 = 2132017238;
        public static int brightness                               = 2132017245;
        public static int brightness_percent_format                = 2132017246;
        public static int btn_world_map                            = 2132017247;
        public static int call                                     = 2132017248;
        public static int camera_permission_denied                 = 2132017256;
        public static int cannot_place_call                        = 2132017257;
        public static int cast_chromecast                          = 2132017258;
        public static int channel_subscription                     = 2132017259;
        public static int channel_subscription_desc                = 2132017260;
        public static int cinema_link                              = 2132017264;
        public static int close                                    = 2132017266;
        public static int connecting_ellipsis                      = 2132017285;
        public static int contacts                                 = 2132017286;
        public static int contacts_unavailable                     = 2132017287;
        public static int copied                                   = 2132017288;
        public static int copy                                     = 2132017289;
        public static int delete                                   = 2132017291;
        public static int device_commands                          = 2132017292;
        public static int dialer_button_desc                       = 2132017293;
        public static int enter_number                             = 2132017294;
        public static int enter_projector_ip                       = 2132017295;
        public static int error_format                             = 2132017297;
        public static int esim_manager_unavailable                 = 2132017299;
        public static int globe_search                             = 2132017360;
        public static int health_monitor                           = 2132017361;
        public static int health_monitor_desc                      = 2132017362;
        public static int hint_search                              = 2132017364;
        public static int hologram                                 = 2132017365;
        public static int hologram_control                         = 2132017366;
        public static int hologram_ip_optional                     = 2132017367;
        public static int hologram_status                          = 2132017368;
        public static int listening                                = 2132017409;
        public static int manage_esim                              = 2132017426;
        public static int manage_subscription                      = 2132017427;
        public static int maps_open_failed                         = 2132017428;
        public static int mic_permission                           = 2132017451;
        public static int monitor_health                           = 2132017452;
        public static int no_browser                               = 2132017518;
        public static int no_dialer_available                      = 2132017519;
        public static int no_results                               = 2132017520;
        public static int no_sms_app                               = 2132017521;
        public static int not_affiliated                           = 2132017522;
        public static int notify_me                                = 2132017527;
        public static int open_device_commands                     = 2132017536;
        public static int open_in_google_earth                     = 2132017537;
        public static int open_in_maps                             = 2132017538;
        public static int password_if_any_hint                     = 2132017540;
        public static int phone                                    = 2132017546;
        public static int port_4352_hint                           = 2132017547;
        public static int power_off                                = 2132017548;
        public static int power_on                                 = 2132017549;
        public static int premium_active                           = 2132017551;
        public static int premium_active_body                      = 2132017552;
        public static int premium_benefits                         = 2132017553;
        public static int preview_hologram_note                    = 2132017554;
        public static int privacy_choices                          = 2132017555;
        public static int privacy_policy                           = 2132017556;
        public static int project_button_desc                      = 2132017557;
        public static int projector_connect_prompt                 = 2132017558;
        public static int projector_ip_hint                        = 2132017559;
        public static int reminder_cancelled                       = 2132017560;
        public static int reminder_permission_needed               = 2132017561;
        public static int reminder_scheduled                       = 2132017562;
        public static int remote_server_failed                     = 2132017563;
        public static int remote_server_url_format                 = 2132017564;
        public static int report_hint                              = 2132017565;
        public static int report_reply                             = 2132017566;
        public static int report_reply_body                        = 2132017567;
        public static int report_reply_title                       = 2132017568;
        public static int report_sent                              = 2132017569;
        public static int search_service_url                       = 2132017578;
        public static int share                                    = 2132017582;
        public static int sms                                      = 2132017585;
        public static int start_playlist                           = 2132017586;
        public static int status_ellipsis                          = 2132017588;
        public static int stop_playlist                            = 2132017589;
        public static int subscribe_price                          = 2132017590;
        public static int subscribe_terms                          = 2132017591;
        public static int subscribe_terms_full                     = 2132017592;
        public static int thinking                                 = 2132017594;
        public static int trial_days_left_body                     = 2132017595;
        public static int trial_days_left_title                    = 2132017596;
        public static int trial_ended_body                         = 2132017597;
        public static int trial_ended_title                        = 2132017598;
        public static int trial_reminder_half_body                 = 2132017599;
        public static int trial_reminder_half_title                = 2132017600;
        public static int usb_check_failed                         = 2132017601;
        public static int usb_device_format                        = 2132017602;
        public static int usb_no_devices                           = 2132017603;
        public static int usb_not_available                        = 2132017604;
        public static int video_chat                               = 2132017607;
        public static int voice_input                              = 2132017608;
        public static int voice_input_unavailable                  = 2132017609;
        public static int voice_prompt                             = 2132017610;
        public static int voice_search                             = 2132017611;
        public static int voice_try_again                          = 2132017612;
        public static int wired_hdmi                               = 2132017614;
        public static int world_map_languages                      = 2132017615;
        private string() {}
    }

    public static final class style {
        public static int Theme_WelroFen = 2132083344;
        private style() {}
    }

    public static final class xml {
        public static int locale_config = 2132279299;
        public static int network_security_config = 2132279300;
        private xml() {}
    }
}
