package com.lanvaza.vertice;

/** Resumo estático de recursos do app. Não edite à mão. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorAccent = 2131034163;
        public static int ic_launcher_background = 2131034225;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 2131165440;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427358;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_foreground = 2131558402;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class string {
        private string() {}
        public static int title_activity_main = 2131755213;
        public static int package_name = 2131755199;
        public static int custom_url_scheme = 2131755073;
        public static int gcm_defaultSenderId = 2131755083;
        public static int google_api_key = 2131755084;
        public static int google_app_id = 2131755085;
        public static int google_crash_reporting_api_key = 2131755086;
        public static int project_id = 2131755205;
        public static int google_storage_bucket = 2131755087;
        public static int app_name = 2131755036;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951619;
        public static int config = 2131951617;
    }
}
