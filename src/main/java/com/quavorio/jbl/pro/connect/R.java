package com.quavorio.jbl.pro.connect;

public final class R {
    private R() {
    }

    public static final class array {
        public static int bundled_libs = 2130903040;
        public static int load_local_libs = 2130903041;
        public static int qt_libs = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static int accentColor = 2131099672;

        public static int backgroundColor = 2131099675;
        public static int primaryColor = 2131099723;
        public static int primaryDark = 2131099724;
        public static int windowBackground = 2131099747;

        private color() {
        }
    }

    public static final class drawable {
        public static int icon = 2131230835;
        public static int logo = 2131230836;
        public static int logo_land = 2131230837;
        public static int logo_port = 2131230838;
        public static int splashscreen = 2131230851;
        public static int splashscreen_land = 2131230852;

        public static int splashscreen_port = 2131230853;

        private drawable() {
        }
    }

    public static final class string {
        public static int bundle_local_qt_libs = 2131558427;
        public static int default_web_client_id = 2131558446;
        public static int fatal_error_msg = 2131558447;
        public static int firebase_database_url = 2131558448;
        public static int gcm_defaultSenderId = 2131558449;
        public static int google_api_key = 2131558450;
        public static int google_app_id = 2131558451;

        public static int google_crash_reporting_api_key = 2131558452;
        public static int google_storage_bucket = 2131558453;
        public static int project_id = 2131558454;
        public static int static_init_classes = 2131558456;
        public static int system_libs_prefix = 2131558458;
        public static int use_local_qt_libs = 2131558459;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int splashScreenTheme = 2131624287;

        private style() {
        }
    }

    public static final class xml {
        public static int qtprovider_paths = 2131755008;

        private xml() {
        }
    }

}
