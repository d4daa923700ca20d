package com.ixravio.staff.manager;

/**
 * R holds the resource IDs for Android resources in the CareAware Staff Manager project.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f120048;
        public static int button_ok = 0x7f12005d;
        public static int default_web_client_id = 0x7f120089;
        public static int firebase_database_url = 0x7f12009e;
        public static int gcm_defaultSenderId = 0x7f1200a0;
        public static int google_api_key = 0x7f1200a9;
        public static int google_app_id = 0x7f1200aa;
        public static int google_crash_reporting_api_key = 0x7f1200ab;
        public static int google_storage_bucket = 0x7f1200ac;
        public static int new_relic_app_token = 0x7f1200d3;
        public static int notification_error_message = 0x7f1200d5;
        public static int notification_error_title = 0x7f1200d6;
        public static int project_id = 0x7f120106;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f13000c;
    }

    public static final class raw {
        private raw() {
        }

        public static int new_message_default = 0x7f110001;
    }
}
