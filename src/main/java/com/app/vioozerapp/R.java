package com.app.vioozerapp;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ab_bg = 2131230760;

        public static int balcony_splash_logo = 2131230848;

        public static int bg_transparent_clicked2 = 2131230887;

        public static int ic_launcher_background = 2131231058;

        public static int ic_notification = 2131231071;

        public static int icon_arrow_back = 2131231088;

        public static int powered_by_balcony = 2131231210;

        public static int settings_item_bg = 2131231240;

        public static int splash_logo = 2131231242;

        private drawable() {
        }
    }

    public static final class color {

        public static int ic_launcher_background = 2131099806;

        public static int notification_color = 2131100465;

        public static int talvezo_cluttred_blue = 2131100890;

        public static int talvezo_cluttred_white = 2131100891;

        public static int talvezo_gp = 2131100892;

        public static int talvezo_main_app = 2131100894;

        public static int talvezo_plain_blue = 2131100895;

        public static int talvezo_plain_white = 2131100896;

        public static int talvezo_semi_transparent2 = 2131100897;

        public static int talvezo_settings_bg = 2131100898;

        public static int talvezo_settings_divider = 2131100899;

        public static int talvezo_settings_item_bg = 2131100900;

        public static int talvezo_settings_item_bg_pressed = 2131100901;

        public static int talvezo_settings_text_color = 2131100902;

        public static int talvezo_settings_titles = 2131100903;

        public static int talvezo_transparent = 2131100904;

        private color() {
        }
    }

    public static final class dimen {

        public static int action_bar_title = 2131165265;

        public static int default_padding = 2131165290;

        public static int medium_text_size = 2131165836;

        public static int settings_item_height = 2131166106;

        private dimen() {
        }
    }

    public static final class id {

        public static int aboutText = 2131361837;

        public static int activities = 2131361896;

        public static int answer = 2131361917;

        public static int answer_to_question = 2131361919;

        public static int backButton = 2131361936;

        public static int beacons = 2131361941;

        public static int buttons = 2131361968;

        public static int feedbackText = 2131362184;

        public static int languageEnText = 2131362279;

        public static int languageEsText = 2131362280;

        public static int languageFrText = 2131362281;

        public static int languageHeText = 2131362282;

        public static int languageUkText = 2131362283;

        public static int loadingView = 2131362308;

        public static int location = 2131362311;

        public static int privacyShieldText = 2131362554;

        public static int privacyText = 2131362555;

        public static int push = 2131362564;

        public static int question = 2131362569;

        public static int rateText = 2131362574;

        public static int scroll = 2131362614;

        public static int search = 2131362619;

        public static int shareText = 2131362638;

        public static int showTutorialText = 2131362647;

        public static int termsText = 2131362729;

        public static int textView_ver = 2131362739;

        public static int thanks = 2131362750;

        public static int title = 2131362757;

        public static int webView_logo = 2131362830;

        private id() {
        }
    }

    public static final class layout {

        public static int about = 2131558429;

        public static int activity_settings = 2131558442;

        public static int intro_view = 2131558498;

        public static int settings_action_bar = 2131558587;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131755008;

        public static int ic_launcher_foreground = 2131755009;

        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class string {

        public static int about = 2131951665;

        public static int allow_location_1 = 2131951684;

        public static int allow_location_2 = 2131951685;

        public static int allow_location_3 = 2131951686;

        public static int allow_to_use_location = 2131951687;

        public static int app_name = 2131951689;

        public static int app_share_text = 2131951690;

        public static int change_always_allow = 2131951739;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951752;

        public static int connect = 2131951781;

        public static int default_web_client_id = 2131951788;

        public static int feedback = 2131951874;

        public static int feedback_chooser_title = 2131951875;

        public static int g_api_key = 2131951881;

        public static int gcm_defaultSenderId = 2131951882;

        public static int google_api_key = 2131951889;

        public static int google_app_id = 2131951890;

        public static int google_crash_reporting_api_key = 2131951891;

        public static int google_storage_bucket = 2131951892;

        public static int keep_while_using = 2131951918;

        public static int language = 2131951919;

        public static int next = 2131952087;

        public static int optional_permission_denied = 2131952117;

        public static int privacy_policy = 2131952159;

        public static int project_id = 2131952163;

        public static int rate_us = 2131952210;

        public static int replay_tutorial = 2131952212;

        public static int select_language = 2131952232;

        public static int send_feedback = 2131952237;

        public static int settings_title = 2131952240;

        public static int share_via = 2131952245;

        public static int sign_in_terms_1 = 2131952252;

        public static int single_invite_url = 2131952253;

        public static int str_not_now = 2131952275;

        public static int str_share_app = 2131952279;

        public static int terms_and_policies = 2131952302;

        public static int tutorial_description_text = 2131952308;

        public static int tutorial_title_text = 2131952309;

        public static int your_location_is_always_anonymous = 2131952343;

        private string() {
        }
    }

    public static final class style {

        public static int AppThemeNoActionBar = 2132017163;

        public static int MyActionBar = 2132017505;

        public static int SdkTheme = 2132017542;

        public static int SdkTheme_Dark_NoActionBar = 2132017543;

        private style() {
        }
    }
}
