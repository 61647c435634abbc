package ch.jalnoro.screenmirror;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int blue = 0x7f050022;
        public static int white = 0x7f050314;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_launcher_monochrome = 0x7f0700aa;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int home_active = 0x7f0f004c;
        public static int home_duration_note = 0x7f0f004d;
        public static int home_hint = 0x7f0f004e;
        public static int home_settings = 0x7f0f004f;
        public static int home_share = 0x7f0f0050;
        public static int home_starting = 0x7f0f0051;
        public static int home_stop = 0x7f0f0052;
        public static int notif_channel_desc = 0x7f0f00f6;
        public static int notif_channel_name = 0x7f0f00f7;
        public static int notif_stop = 0x7f0f00f8;
        public static int notif_text = 0x7f0f00f9;
        public static int notif_text_countdown = 0x7f0f00fa;
        public static int notif_title = 0x7f0f00fb;
        public static int settings_back = 0x7f0f0108;
        public static int settings_duration_desc = 0x7f0f0109;
        public static int settings_duration_less = 0x7f0f010a;
        public static int settings_duration_more = 0x7f0f010b;
        public static int settings_duration_title = 0x7f0f010c;
        public static int settings_duration_value = 0x7f0f010d;
        public static int settings_fullscreen_desc = 0x7f0f010e;
        public static int settings_fullscreen_title = 0x7f0f010f;
        public static int settings_repair = 0x7f0f0110;
        public static int settings_title = 0x7f0f0111;
        public static int settings_update = 0x7f0f0112;
        public static int settings_version = 0x7f0f0113;
        public static int setup_code_label = 0x7f0f0114;
        public static int setup_device = 0x7f0f0115;
        public static int setup_error_code = 0x7f0f0116;
        public static int setup_error_failed = 0x7f0f0117;
        public static int setup_hint = 0x7f0f0118;
        public static int setup_pair = 0x7f0f0119;
        public static int setup_scan = 0x7f0f011a;
        public static int setup_title = 0x7f0f011b;
        public static int update_available = 0x7f0f0127;
        public static int update_dismiss = 0x7f0f0128;
        public static int update_downloading = 0x7f0f0129;
        public static int update_failed = 0x7f0f012a;
        public static int update_install = 0x7f0f012b;
        public static int update_installing = 0x7f0f012c;
        public static int update_later = 0x7f0f012d;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ScreenMirror = 0x7f100279;

        private style() {
        }
    }

    public static final class xml {
        public static int file_provider_paths = 0x7f120000;

        private xml() {
        }
    }
}
