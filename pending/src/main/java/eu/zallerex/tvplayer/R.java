package eu.zallerex.tvplayer;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2130903042;
        public static int ic_launcher_background = 2130903052;
        public static int purple_200 = 2130903055;
        public static int purple_500 = 2130903056;
        public static int purple_700 = 2130903057;
        public static int teal_200 = 2130903058;
        public static int teal_700 = 2130903059;
        public static int white = 2130903062;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131034201;
        public static int ic_launcher_foreground = 2131034202;
        public static int ic_settings = 2131034203;
        public static int ic_youtube = 2131034204;
        public static int logo_zallerex = 2131034205;
        public static int splash_bg = 2131034219;
        public static int tv_banner = 2131034220;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {
        }

        public static int activate_dark_theme = 2131492864;
        public static int activate_light_theme = 2131492865;
        public static int app_name = 2131492867;
        public static int app_update_available_message = 2131492868;
        public static int app_update_available_title = 2131492869;
        public static int app_update_confirm = 2131492870;
        public static int app_update_debug_blocked_message = 2131492871;
        public static int app_update_debug_blocked_title = 2131492872;
        public static int app_update_debug_skip = 2131492873;
        public static int app_update_error_default = 2131492874;
        public static int app_update_error_directory = 2131492875;
        public static int app_update_error_empty_file = 2131492876;
        public static int app_update_error_http = 2131492877;
        public static int app_update_error_invalid_apk = 2131492878;
        public static int app_update_error_no_file = 2131492879;
        public static int app_update_error_old_file = 2131492880;
        public static int app_update_error_release_over_debug_signature = 2131492881;
        public static int app_update_error_signature = 2131492882;
        public static int app_update_error_storage = 2131492883;
        public static int app_update_error_wrong_package = 2131492884;
        public static int app_update_error_wrong_version = 2131492885;
        public static int app_update_progress_title = 2131492886;
        public static int app_update_retry = 2131492887;
        public static int app_update_step_checking = 2131492888;
        public static int app_update_step_downloading = 2131492889;
        public static int app_update_step_failed = 2131492890;
        public static int app_update_step_installer_opened = 2131492891;
        public static int app_update_step_preparing_download = 2131492892;
        public static int app_update_step_preparing_installation = 2131492893;
        public static int app_update_step_verifying = 2131492894;
        public static int app_update_up_to_date_confirm = 2131492895;
        public static int app_update_up_to_date_message = 2131492896;
        public static int app_update_up_to_date_title = 2131492897;
        public static int apps_empty = 2131492898;
        public static int apps_icon_description = 2131492899;
        public static int apps_launch_failed = 2131492900;
        public static int apps_title = 2131492901;
        public static int cancel = 2131492909;
        public static int checking_launcher = 2131492910;
        public static int checking_permissions = 2131492911;
        public static int confirm = 2131492914;
        public static int connect = 2131492915;
        public static int connect_account = 2131492916;
        public static int connecting = 2131492917;
        public static int dialog_ok = 2131492920;
        public static int disconnect_account = 2131492921;
        public static int disconnect_warning = 2131492922;
        public static int email = 2131492924;
        public static int email_address = 2131492925;
        public static int epg_channel_load_failed = 2131492926;
        public static int epg_drawer_updating = 2131492927;
        public static int epg_initial_update_in_progress = 2131492928;
        public static int epg_loading_channel_programmes = 2131492929;
        public static int epg_next = 2131492930;
        public static int epg_no_current_programme = 2131492931;
        public static int epg_no_current_programmes_for_channel = 2131492932;
        public static int epg_not_available_yet = 2131492933;
        public static int epg_now = 2131492934;
        public static int epg_programme_without_title = 2131492935;
        public static int epg_progress_source = 2131492936;
        public static int epg_progress_text = 2131492937;
        public static int epg_stage_assign_programmes = 2131492938;
        public static int epg_stage_download = 2131492939;
        public static int epg_stage_extract = 2131492940;
        public static int epg_stage_parse_channels = 2131492941;
        public static int epg_stage_preparing = 2131492942;
        public static int epg_stage_save = 2131492943;
        public static int epg_stage_scan = 2131492944;
        public static int epg_unavailable = 2131492945;
        public static int error_database = 2131492946;
        public static int error_dialog_title = 2131492947;
        public static int error_email_required = 2131492948;
        public static int error_file_not_found = 2131492949;
        public static int error_install = 2131492950;
        public static int error_invalid_email = 2131492951;
        public static int error_invalid_response = 2131492952;
        public static int error_json = 2131492953;
        public static int error_network = 2131492954;
        public static int error_no_permission = 2131492955;
        public static int error_otp_expired = 2131492956;
        public static int error_otp_required = 2131492957;
        public static int error_player = 2131492958;
        public static int error_server_unavailable = 2131492959;
        public static int error_test = 2131492960;
        public static int error_unknown = 2131492961;
        public static int error_update = 2131492962;
        public static int error_user_not_found = 2131492963;
        public static int error_wrong_otp = 2131492964;
        public static int error_xml = 2131492965;
        public static int file_manager_back = 2131493018;
        public static int file_manager_empty_folder = 2131493019;
        public static int file_manager_grant_access = 2131493020;
        public static int file_manager_internal_storage = 2131493021;
        public static int file_manager_no_image_viewer = 2131493022;
        public static int file_manager_no_installer = 2131493023;
        public static int file_manager_no_matching_app = 2131493024;
        public static int file_manager_no_storage = 2131493025;
        public static int file_manager_permission_explanation = 2131493026;
        public static int file_manager_read_error = 2131493027;
        public static int file_manager_sd_card = 2131493028;
        public static int file_manager_selected_folder = 2131493029;
        public static int file_manager_storage_free = 2131493030;
        public static int file_manager_storage_permission_unavailable = 2131493031;
        public static int file_manager_storage_selection_path = 2131493032;
        public static int file_manager_usb_storage = 2131493033;
        public static int global_error_recovery_details = 2131493034;
        public static int home_iptv_no_recent_channels = 2131493035;
        public static int home_iptv_recently_watched = 2131493036;
        public static int home_mediathek_no_items = 2131493037;
        public static int home_mediathek_preview_title = 2131493038;
        public static int home_mediathek_section_film = 2131493039;
        public static int home_mediathek_section_unknown = 2131493040;
        public static int home_recent_programme_current = 2131493041;
        public static int home_recent_programme_next = 2131493042;
        public static int home_setup_message = 2131493043;
        public static int home_subscription_check = 2131493044;
        public static int home_subscription_check_failed = 2131493045;
        public static int home_subscription_expired_message = 2131493046;
        public static int home_subscription_expired_title = 2131493047;
        public static int home_subscription_still_expired = 2131493048;
        public static int home_title = 2131493049;
        public static int iptv_add_playlist_title = 2131493052;
        public static int iptv_all_countries = 2131493053;
        public static int iptv_archive_days_available = 2131493054;
        public static int iptv_archive_not_found_message = 2131493055;
        public static int iptv_archive_not_found_retry = 2131493056;
        public static int iptv_archive_not_found_title = 2131493057;
        public static int iptv_connected_server_badge = 2131493058;
        public static int iptv_connecting_to_server = 2131493059;
        public static int iptv_country_channel_count = 2131493060;
        public static int iptv_favorites = 2131493061;
        public static int iptv_list_settings_add = 2131493062;
        public static int iptv_list_settings_add_failed = 2131493063;
        public static int iptv_list_settings_back = 2131493064;
        public static int iptv_list_settings_channel_count = 2131493065;
        public static int iptv_list_settings_checking = 2131493066;
        public static int iptv_list_settings_delete = 2131493067;
        public static int iptv_list_settings_delete_confirm = 2131493068;
        public static int iptv_list_settings_delete_failed = 2131493069;
        public static int iptv_list_settings_delete_title = 2131493070;
        public static int iptv_list_settings_delete_warning = 2131493071;
        public static int iptv_list_settings_empty = 2131493072;
        public static int iptv_list_settings_url_hint = 2131493073;
        public static int iptv_local_data_load_failed = 2131493074;
        public static int iptv_no_channel_list_saved = 2131493075;
        public static int iptv_no_channel_selected = 2131493076;
        public static int iptv_no_channels_for_country = 2131493077;
        public static int iptv_no_favorites_saved = 2131493078;
        public static int iptv_player_add_favorite = 2131493079;
        public static int iptv_player_fullscreen = 2131493080;
        public static int iptv_player_no_time_data = 2131493081;
        public static int iptv_player_pause = 2131493082;
        public static int iptv_player_play = 2131493083;
        public static int iptv_player_preview_placeholder = 2131493084;
        public static int iptv_player_remove_favorite = 2131493085;
        public static int iptv_player_return_to_live = 2131493086;
        public static int iptv_player_timeline_live = 2131493087;
        public static int iptv_programme_archive_empty = 2131493088;
        public static int iptv_programme_data_added_later = 2131493089;
        public static int iptv_programme_live_empty = 2131493090;
        public static int iptv_programme_tab_archive = 2131493091;
        public static int iptv_programme_tab_live = 2131493092;
        public static int iptv_recently_watched = 2131493093;
        public static int iptv_select_country = 2131493094;
        public static int launcher_prompt_confirm = 2131493095;
        public static int launcher_prompt_decline = 2131493096;
        public static int launcher_prompt_message = 2131493097;
        public static int launcher_prompt_title = 2131493098;
        public static int loading_percent_only = 2131493099;
        public static int loading_with_percent = 2131493100;
        public static int mediathek_add_playlist_title = 2131493157;
        public static int mediathek_article_actors = 2131493158;
        public static int mediathek_article_back = 2131493159;
        public static int mediathek_article_close = 2131493160;
        public static int mediathek_article_countries = 2131493161;
        public static int mediathek_article_directors = 2131493162;
        public static int mediathek_article_duration = 2131493163;
        public static int mediathek_article_episode_format = 2131493164;
        public static int mediathek_article_favorite_add = 2131493165;
        public static int mediathek_article_favorite_remove = 2131493166;
        public static int mediathek_article_genres = 2131493167;
        public static int mediathek_article_last_update = 2131493168;
        public static int mediathek_article_next = 2131493169;
        public static int mediathek_article_no_description = 2131493170;
        public static int mediathek_article_no_links = 2131493171;
        public static int mediathek_article_no_related = 2131493172;
        public static int mediathek_article_playlist = 2131493173;
        public static int mediathek_article_previous = 2131493174;
        public static int mediathek_article_quality = 2131493175;
        public static int mediathek_article_rating_imdb = 2131493176;
        public static int mediathek_article_rating_kp = 2131493177;
        public static int mediathek_article_related = 2131493178;
        public static int mediathek_article_screenshots = 2131493179;
        public static int mediathek_article_season_format = 2131493180;
        public static int mediathek_article_select_episode = 2131493181;
        public static int mediathek_article_select_quality = 2131493182;
        public static int mediathek_article_select_season = 2131493183;
        public static int mediathek_article_status = 2131493184;
        public static int mediathek_article_trailer = 2131493185;
        public static int mediathek_article_trailer_no_results = 2131493186;
        public static int mediathek_article_trailer_results_title = 2131493187;
        public static int mediathek_article_trailer_searching = 2131493188;
        public static int mediathek_article_translations = 2131493189;
        public static int mediathek_article_year = 2131493190;
        public static int mediathek_back = 2131493191;
        public static int mediathek_categories = 2131493192;
        public static int mediathek_content_added_later = 2131493193;
        public static int mediathek_empty_state_message = 2131493194;
        public static int mediathek_favorites = 2131493195;
        public static int mediathek_filter_apply = 2131493196;
        public static int mediathek_filter_categories = 2131493197;
        public static int mediathek_filter_close = 2131493198;
        public static int mediathek_filter_countries = 2131493199;
        public static int mediathek_filter_reset = 2131493200;
        public static int mediathek_filter_sections = 2131493201;
        public static int mediathek_local_data_load_failed = 2131493202;
        public static int mediathek_no_favorites_saved = 2131493203;
        public static int mediathek_no_playlist_saved = 2131493204;
        public static int mediathek_no_recent_items = 2131493205;
        public static int mediathek_player_close_dialog_message = 2131493206;
        public static int mediathek_player_close_dialog_message_video = 2131493207;
        public static int mediathek_player_close_dialog_title = 2131493208;
        public static int mediathek_player_seek_backward = 2131493209;
        public static int mediathek_player_seek_forward = 2131493210;
        public static int mediathek_recently_watched = 2131493211;
        public static int mediathek_search = 2131493212;
        public static int mediathek_search_active_placeholder = 2131493213;
        public static int mediathek_search_clear = 2131493214;
        public static int mediathek_search_no_results = 2131493215;
        public static int mediathek_sort_art_ascending = 2131493216;
        public static int mediathek_sort_art_descending = 2131493217;
        public static int mediathek_sort_art_title = 2131493218;
        public static int mediathek_sort_by_added_at = 2131493219;
        public static int mediathek_sort_by_imdb_rating = 2131493220;
        public static int mediathek_sort_by_kinopoisk_rating = 2131493221;
        public static int mediathek_sort_by_name = 2131493222;
        public static int mediathek_sort_by_popularity = 2131493223;
        public static int mediathek_sort_by_release_date = 2131493224;
        public static int mediathek_sort_by_title = 2131493225;
        public static int mediathek_start = 2131493226;
        public static int mediathek_title = 2131493227;
        public static int mediathek_top_views = 2131493228;
        public static int mediathek_top_views_empty = 2131493229;
        public static int mediathek_youtube_player_pause = 2131493230;
        public static int mediathek_youtube_player_play = 2131493231;
        public static int menu_apps = 2131493232;
        public static int menu_file_manager = 2131493233;
        public static int menu_iptv = 2131493234;
        public static int menu_mediathek = 2131493235;
        public static int menu_settings = 2131493236;
        public static int no_network_icon_description = 2131493238;
        public static int no_network_message = 2131493239;
        public static int no_network_network_settings = 2131493240;
        public static int no_network_retry = 2131493241;
        public static int no_network_title = 2131493242;
        public static int one_time_password = 2131493244;
        public static int open_settings = 2131493245;
        public static int settings_app_settings = 2131493249;
        public static int settings_check_update = 2131493250;
        public static int settings_connect_title = 2131493251;
        public static int settings_device_default_name = 2131493252;
        public static int settings_device_settings = 2131493253;
        public static int settings_epg_last_successful_update = 2131493254;
        public static int settings_epg_last_successful_update_never = 2131493255;
        public static int settings_epg_next_update = 2131493256;
        public static int settings_epg_next_update_after_first_success = 2131493257;
        public static int settings_epg_status_available = 2131493258;
        public static int settings_epg_status_failed = 2131493259;
        public static int settings_epg_status_ready = 2131493260;
        public static int settings_epg_status_updating = 2131493261;
        public static int settings_epg_update_interval_days = 2131493262;
        public static int settings_epg_update_now = 2131493263;
        public static int settings_epg_update_title = 2131493264;
        public static int settings_network_settings = 2131493265;
        public static int settings_pay_until_message = 2131493266;
        public static int settings_reset_app = 2131493267;
        public static int settings_reset_app_failed = 2131493268;
        public static int settings_reset_app_title = 2131493269;
        public static int settings_reset_app_warning = 2131493270;
        public static int settings_set_default_launcher = 2131493271;
        public static int settings_theme_dark = 2131493272;
        public static int settings_theme_light = 2131493273;
        public static int settings_theme_style = 2131493274;
        public static int settings_title = 2131493275;
        public static int startup_step_check_iptv_playlist = 2131493276;
        public static int startup_step_check_mediathek = 2131493277;
        public static int startup_step_check_network_and_server = 2131493278;
        public static int startup_step_check_user_device = 2131493279;
        public static int startup_step_clear_invalid_user_data = 2131493280;
        public static int startup_step_finalizing = 2131493281;
        public static int startup_step_finished = 2131493282;
        public static int startup_step_preparing = 2131493283;
        public static int startup_step_read_local_data = 2131493284;
        public static int startup_step_read_updated_data = 2131493285;
        public static int storage_permission_title = 2131493290;
        public static int update_permission_explanation = 2131493296;
        public static int update_permission_open_settings = 2131493297;
        public static int update_permission_title = 2131493298;
        public static int upload_iptv_playlist = 2131493299;
        public static int upload_mediathek_playlist = 2131493300;
        public static int user_not_connected = 2131493301;
        public static int user_settings = 2131493302;
        public static int verifying_otp = 2131493303;
        public static int youtube_data_api_key = 2131493304;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ZalleRex = 2131558440;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
        public static int network_security_config = 2131689474;
        public static int update_file_paths = 2131689475;
    }
}
