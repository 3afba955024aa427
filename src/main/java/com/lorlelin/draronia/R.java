package com.lorlelin.draronia;

public final class R {
    private R() {}
    public static final class drawable {
        public static int launch_background = 0x7f08007c;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        private mipmap() {}
    }
    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f10002d;
        public static int default_web_client_id = 0x7f100043;
        public static int firebase_database_url = 0x7f10005c;
        public static int gcm_defaultSenderId = 0x7f10005d;
        public static int google_api_key = 0x7f100061;
        public static int google_app_id = 0x7f100062;
        public static int google_crash_reporting_api_key = 0x7f100063;
        public static int google_storage_bucket = 0x7f100064;
        public static int project_id = 0x7f100066;
        private string() {}
    }
    public static final class style {
        public static int LaunchTheme = 0x7f1100a3;
        public static int NormalTheme = 0x7f1100a4;
        private style() {}
    }
}
