package com.android.update;

public final class R {

    private R() {}

    public static final class array {
        public static int migration_models = 2130903040;

        private array() {}
    }

    public static final class attr {
        public static int circleColor = 2130968813;
        public static int fontName = 2130969154;
        public static int max = 2130969501;
        public static int progressColor = 2130969694;

        private attr() {}
    }

    public static final class bool {
        public static int auto_start_ota_update_download = 2131034115;
        public static int auto_start_ota_update_flash = 2131034116;
        public static int autostart_app_on_new_ota = 2131034117;
        public static int is_ab = 2131034123;
        public static int is_atv = 2131034124;
        public static int send_ota_status = 2131034126;
        public static int show_local_update = 2131034127;

        private bool() {}
    }

    public static final class color {
        public static int black_b31b1b1b = 2131099681;
        public static int blue_0fa0db = 2131099682;
        public static int colorAccent = 2131099697;
        public static int colorControlHighlight = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int color_accent = 2131099701;
        public static int color_highlight = 2131099702;
        public static int default_background_color = 2131099703;
        public static int grey_2a2b2d = 2131099750;
        public static int grey_343538 = 2131099751;
        public static int grey_494b50 = 2131099752;
        public static int grey_8000 = 2131099753;
        public static int grey_80a3a1a9 = 2131099754;
        public static int grey_a5a5a5 = 2131099755;
        public static int ota_update_circle_color = 2131100475;
        public static int ota_update_progress_color = 2131100476;
        public static int pink_f93751 = 2131100477;
        public static int red_831A04 = 2131100487;
        public static int settings_background = 2131100494;
        public static int white_eeeeee = 2131100503;
        public static int white_fefefe = 2131100504;
        public static int white_fff = 2131100505;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int base_actions_content_scrollbar_padding = 2131165268;
        public static int base_actions_content_text_size = 2131165269;
        public static int base_actions_entries_horizontal_margin = 2131165270;
        public static int base_actions_entry_text_size = 2131165271;
        public static int base_actions_footer_bottom_margin = 2131165272;
        public static int base_actions_horizontal_padding = 2131165273;
        public static int base_actions_icon_size = 2131165274;
        public static int base_actions_vertical_padding = 2131165275;
        public static int bouncing_dots_progressbar_margin = 2131165276;
        public static int button_margin_end_start = 2131165277;
        public static int button_margin_top = 2131165278;
        public static int card_video_title_margin_top = 2131165279;
        public static int custom_pref_height = 2131165291;
        public static int custom_pref_margin_end = 2131165292;
        public static int custom_pref_margin_start = 2131165293;
        public static int default_image_card_height = 2131165295;
        public static int default_image_card_width = 2131165296;
        public static int device_locked_text_size = 2131165345;
        public static int dialog_button_height = 2131165346;
        public static int dialog_button_with = 2131165347;
        public static int dialog_height = 2131165348;
        public static int dialog_padding_bottom = 2131165349;
        public static int dialog_padding_top = 2131165350;
        public static int dialog_with = 2131165351;
        public static int expanded_height = 2131165354;
        public static int frame_margin_bottom = 2131165358;
        public static int frame_margin_top = 2131165359;
        public static int header_hours_margin_top = 2131165360;
        public static int header_subtitle_margin_top = 2131165361;
        public static int help_card_bottom_height = 2131165362;
        public static int help_card_with = 2131165363;
        public static int help_video_thumb_height = 2131165364;
        public static int line_spacing = 2131165635;
        public static int local_update_entry_horizontal_margin = 2131165636;
        public static int local_update_entry_icon_size = 2131165637;
        public static int local_update_entry_label_text_size = 2131165638;
        public static int local_update_entry_label_top_margin = 2131165639;
        public static int local_update_entry_vertical_margin = 2131165640;
        public static int local_update_entry_width = 2131165641;
        public static int local_update_items_padding = 2131165642;
        public static int local_update_text_size = 2131165643;
        public static int lock_button_height = 2131165644;
        public static int lock_button_width = 2131165645;
        public static int lock_margin_top = 2131165646;
        public static int lock_padding_sides = 2131165647;
        public static int lock_subtitle_margin_top = 2131165648;
        public static int lock_subtitle_width = 2131165649;
        public static int lock_title_margin_top = 2131165650;
        public static int main_title_margin_top = 2131166039;
        public static int manage_applications_text_size = 2131166040;
        public static int margin_buttons_top = 2131166041;
        public static int margin_top1 = 2131166042;
        public static int margin_top2 = 2131166043;
        public static int network_status_height = 2131166279;
        public static int network_status_width = 2131166280;
        public static int ota_update_changelog_icon_size = 2131166296;
        public static int ota_update_changelog_inner_drawable_padding_start = 2131166297;
        public static int ota_update_changelog_margin_bottom = 2131166298;
        public static int ota_update_changelog_margin_end = 2131166299;
        public static int ota_update_changelog_text_size = 2131166300;
        public static int ota_update_entry_icon_size = 2131166301;
        public static int ota_update_entry_pb_horizontal_margin = 2131166302;
        public static int ota_update_entry_pb_horizontal_spacing = 2131166303;
        public static int ota_update_entry_pb_radius = 2131166304;
        public static int ota_update_entry_size = 2131166305;
        public static int ota_update_error_text_size = 2131166306;
        public static int ota_update_items_top_padding = 2131166307;
        public static int ota_update_title_bottom_margin = 2131166308;
        public static int ota_update_title_text_size = 2131166309;
        public static int qr_margin_top = 2131166321;
        public static int row_header_min_height = 2131166322;
        public static int row_header_padding_bottom = 2131166323;
        public static int scrollbar_corners_radius = 2131166324;
        public static int scrollbar_width = 2131166325;
        public static int separator_height = 2131166326;
        public static int settings_button_height = 2131166327;
        public static int settings_button_width = 2131166328;
        public static int settings_padding_end = 2131166329;
        public static int settings_padding_start = 2131166330;
        public static int settings_separator_margin_top = 2131166331;
        public static int settings_subtitle_margin_top = 2131166332;
        public static int settings_title_margin_top = 2131166333;
        public static int splash_bottom_margin = 2131166334;
        public static int splash_content_text_size = 2131166335;
        public static int subtitle2_margin_top = 2131166336;
        public static int subtitle2_with = 2131166337;
        public static int subtitle_margin_top = 2131166339;
        public static int subtitle_spacing_extra = 2131166343;
        public static int temperature_margin_end = 2131166344;
        public static int text_dim_11 = 2131166345;
        public static int text_dim_12 = 2131166346;
        public static int text_dim_12_ = 2131166347;
        public static int text_dim_14 = 2131166348;
        public static int text_dim_16 = 2131166349;
        public static int text_dim_6 = 2131166350;
        public static int text_dim_6_ = 2131166351;
        public static int text_dim_7 = 2131166352;
        public static int text_dim_8 = 2131166353;
        public static int text_dim_8_ = 2131166354;
        public static int video_card_height = 2131166363;
        public static int video_card_with = 2131166364;
        public static int weather_margin_end = 2131166365;

        private dimen() {}
    }

    public static final class drawable {
        public static int bitmap = 2131230841;
        public static int button_selector = 2131230850;
        public static int circle = 2131230851;
        public static int grey_button = 2131230857;
        public static int grey_button_focused = 2131230858;
        public static int ic_av = 2131230861;
        public static int ic_baseline_update_24 = 2131230862;

        private drawable() {}
    }

    public static final class id {
        public static int bt = 2131361922;
        public static int btCancel = 2131361923;
        public static int btConfirm = 2131361924;
        public static int label_info = 2131362131;
        public static int lv_options = 2131362180;
        public static int progress = 2131362326;
        public static int progress_bar = 2131362327;
        public static int settingsFragment = 2131362376;
        public static int status_title = 2131362414;
        public static int subTitle1 = 2131362417;
        public static int subtitle = 2131362420;
        public static int system_icon = 2131362423;
        public static int title = 2131362456;
        public static int tx_perc = 2131362480;
        public static int tx_pref_info = 2131362481;

        private id() {}
    }

    public static final class integer {
        public static int indeterminate_frame_duration = 2131427338;

        private integer() {}
    }

    public static final class layout {
        public static int activity_dialog = 2131558428;
        public static int activity_test = 2131558429;
        public static int activity_update = 2131558430;
        public static int custom_preference_item_info = 2131558432;
        public static int dialog_reboot_timer = 2131558448;
        public static int dialog_update_info = 2131558449;
        public static int fragment_progress_update = 2131558451;
        public static int fragment_update = 2131558452;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_update = 2131689472;
        public static int ic_update3 = 2131689473;
        public static int ic_update3_foreground = 2131689474;
        public static int update_banner = 2131689475;
        public static int weupdate_banner1 = 2131689476;

        private mipmap() {}
    }

    public static final class string {
        public static int action_apply_local_update = 2131886107;
        public static int action_exit = 2131886108;
        public static int action_go_back = 2131886109;
        public static int action_no = 2131886110;
        public static int action_quit_and_cancel_download = 2131886111;
        public static int action_reboot_later = 2131886112;
        public static int action_reboot_now = 2131886113;
        public static int action_start_online_update = 2131886114;
        public static int action_yes = 2131886115;
        public static int allow = 2131886117;
        public static int api_version = 2131886119;
        public static int app_name = 2131886120;
        public static int box_services_url = 2131886128;
        public static int bt_cancel1 = 2131886130;
        public static int bt_confirm = 2131886131;
        public static int bt_reboot = 2131886132;
        public static int changelog_hint = 2131886140;
        public static int changelog_not_available = 2131886141;
        public static int check_updates = 2131886145;
        public static int checking_for_updates = 2131886146;
        public static int contacting_server = 2131886148;
        public static int device_control_package = 2131886150;
        public static int downloading = 2131886155;
        public static int downloading_sub = 2131886156;
        public static int downloading_with_percentage = 2131886157;
        public static int error_ab = 2131886159;
        public static int error_api_generic = 2131886160;
        public static int error_available_space = 2131886161;
        public static int error_build = 2131886162;
        public static int error_checksum = 2131886163;
        public static int error_device_already_updated = 2131886164;
        public static int error_download = 2131886165;
        public static int error_force_update_not_allowed = 2131886166;
        public static int error_invalid_package = 2131886168;
        public static int error_local_update = 2131886169;
        public static int error_no_connectivity = 2131886170;
        public static int error_no_free_space = 2131886171;
        public static int error_no_new_rom = 2131886172;
        public static int error_preparing_ab = 2131886173;
        public static int error_recovery_command = 2131886174;
        public static int error_recovery_command2 = 2131886175;
        public static int exit_no_download_in_progress = 2131886176;
        public static int exit_with_download_in_progress = 2131886177;
        public static int finalizing = 2131886182;
        public static int font_name = 2131886183;
        public static int loading_info = 2131886225;
        public static int local_update = 2131886226;
        public static int local_update_confirm = 2131886227;
        public static int local_update_in_progress = 2131886228;
        public static int local_update_primary_storage = 2131886229;
        public static int local_update_ready = 2131886230;
        public static int mac_network_interface = 2131886247;
        public static int new_relic_token = 2131886332;
        public static int no_local_update = 2131886333;
        public static int no_release_notes = 2131886334;
        public static int not_title = 2131886336;
        public static int notification_ota = 2131886337;
        public static int notification_ota_available = 2131886338;
        public static int notification_ota_in_progress = 2131886339;
        public static int notification_ota_info = 2131886340;
        public static int notification_ota_info_device = 2131886341;
        public static int notification_ota_ready = 2131886342;
        public static int ota_download_failed = 2131886344;
        public static int ota_err1 = 2131886345;
        public static int ota_err2 = 2131886346;
        public static int ota_err3 = 2131886347;
        public static int ota_err4 = 2131886348;
        public static int ota_package_path_ab = 2131886349;
        public static int ota_update_ready = 2131886350;
        public static int preparing_update = 2131886357;
        public static int reboot = 2131886358;
        public static int recovery_path = 2131886359;
        public static int refreshed_at = 2131886360;
        public static int reset = 2131886361;
        public static int running_update_ab = 2131886362;
        public static int services_url = 2131886367;
        public static int shared_user_id = 2131886368;
        public static int status_system_available = 2131886375;
        public static int status_system_downloading = 2131886376;
        public static int status_system_info_available = 2131886377;
        public static int status_system_update_info = 2131886378;
        public static int status_system_updated = 2131886379;
        public static int subtitle_info = 2131886382;
        public static int subtitle_local_info = 2131886383;
        public static int subtitle_wrong = 2131886384;
        public static int title_local_update = 2131886387;
        public static int title_system_update = 2131886388;
        public static int title_wrong = 2131886389;
        public static int try_again_label = 2131886390;
        public static int update_done = 2131886391;
        public static int update_done_info = 2131886392;
        public static int update_done_message = 2131886393;
        public static int update_now = 2131886394;
        public static int update_ready = 2131886395;
        public static int update_reset_2 = 2131886396;
        public static int update_undone = 2131886397;
        public static int zip_install_path = 2131886400;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_NoActionBar = 2131951628;
        public static int Theme_AppCompat_Translucent = 2131952238;
        public static int Theme_Example_LeanbackPreferences = 2131952245;
        public static int button_style = 2131952908;
        public static int card_line = 2131952909;
        public static int customDialog = 2131952910;
        public static int header = 2131952911;
        public static int line1 = 2131952912;
        public static int line2 = 2131952913;

        private style() {}
    }

    public static final class styleable {
        public static int CustomFontView_android_colorAccent = 0;
        public static int CustomFontView_fontName = 1;
        public static int[] CustomFontView = {16843829, 2130969154};
        public static int SlicedCircleProgressBar_circleColor = 0;
        public static int SlicedCircleProgressBar_max = 1;
        public static int SlicedCircleProgressBar_progressColor = 2;
        public static int[] SlicedCircleProgressBar = {2130968813, 2130969501, 2130969694};

        private styleable() {}
    }
}
