package com.quarivik.app;

public final class R {
    private R() {}

    public static final class raw {
        public static final int launch_sound = 2131558401;
        public static final int lucide_license = 2131558402;
        public static final int quarivik_notice = 2131558403;
        public static final int quarivik_tone = 2131558404;
        public static final int terms_and_privacy = 2131558405;
        private raw() {}
    }

    public static final class string {
        public static final int gcm_defaultSenderId = 2131624001;
        public static final int google_api_key = 2131624005;
        public static final int google_app_id = 2131624006;
        public static final int project_id = 2131624007;
        private string() {}
    }

    public static final class style {
        public static final int QuarivikDarkControls = 2131689633;
        public static final int QuarivikTheme = 2131689634;
        private style() {}
    }

    public static final class drawable {
        public static final int brand_crown = 2131230806;
        public static final int brand_left = 2131230807;
        public static final int brand_right = 2131230808;
        public static final int google_sign_in = 2131230838;
        public static final int ic_notification = 2131230847;
        public static final int launcher_large = 2131230851;
        public static final int quarivik = 2131230852;
        public static final int product_placeholder = 2131230866;
        public static final int web_arrow = 2131230869;
        public static final int web_arrowdown = 2131230870;
        public static final int web_back = 2131230871;
        public static final int web_bag = 2131230872;
        public static final int web_bell = 2131230873;
        public static final int web_bookmark = 2131230874;
        public static final int web_check = 2131230875;
        public static final int web_chevron = 2131230876;
        public static final int web_clock = 2131230877;
        public static final int web_close = 2131230878;
        public static final int web_external = 2131230879;
        public static final int web_gavel = 2131230880;
        public static final int web_grid = 2131230881;
        public static final int web_heart = 2131230882;
        public static final int web_home = 2131230883;
        public static final int web_image = 2131230884;
        public static final int web_leaf = 2131230885;
        public static final int web_message = 2131230886;
        public static final int web_monitor = 2131230887;
        public static final int web_moon = 2131230888;
        public static final int web_more = 2131230889;
        public static final int web_package = 2131230890;
        public static final int web_pin = 2131230891;
        public static final int web_plus = 2131230892;
        public static final int web_search = 2131230893;
        public static final int web_send = 2131230894;
        public static final int web_shield = 2131230895;
        public static final int web_sort = 2131230896;
        public static final int web_sun = 2131230897;
        public static final int web_user = 2131230898;
        public static final int web_wallet = 2131230899;
        public static final int web_wrench = 2131230900;
        private drawable() {}
    }
}
