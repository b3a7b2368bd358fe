package br.com.taldevex.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int fourtv_icon = 0x7f040000;
        public static int fourtv_symbol = 0x7f040001;
        public static int tv_banner = 0x7f040017;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {}
    }

    public static final class id {
        public static int player_root = 0x7f050042;
        public static int player_web_view = 0x7f050043;
        public static int player_loading_panel = 0x7f050041;
        public static int player_diagnostic_panel = 0x7f050040;
        public static int diagnostic_version = 0x7f050030;
        public static int diagnostic_code = 0x7f050029;
        public static int diagnostic_device = 0x7f05002a;
        public static int diagnostic_server = 0x7f05002f;
        public static int diagnostic_internet = 0x7f05002b;
        public static int diagnostic_webview = 0x7f050031;
        public static int diagnostic_last_attempt = 0x7f05002c;
        public static int diagnostic_retry = 0x7f05002e;
        public static int diagnostic_reload = 0x7f05002d;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int diagnostic_version = 0x7f09000f;
        public static int diagnostic_code = 0x7f090009;
        public static int diagnostic_device = 0x7f09000a;
        public static int diagnostic_server = 0x7f09000e;
        public static int diagnostic_internet = 0x7f09000b;
        public static int diagnostic_webview = 0x7f090010;
        public static int diagnostic_last_attempt = 0x7f09000c;
        public static int diagnostic_remote_hint = 0x7f09000d;
        public static int player_loading = 0x7f090012;
        public static int player_load_failed = 0x7f090011;
        public static int try_again = 0x7f090015;
        public static int reload_app = 0x7f090013;

        private string() {}
    }

    public static final class color {
        public static int fourtv_navy = 0x7f020006;
        public static int fourtv_panel = 0x7f020007;
        public static int fourtv_blue = 0x7f020004;
        public static int fourtv_muted = 0x7f020005;
        public static int fourtv_white = 0x7f020008;

        private color() {}
    }

    public static final class style {
        public static int Theme_FourTvPlayer = 0x7f0a0005;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
        public static int network_security_config_template = 0x7f0c0003;

        private xml() {}
    }
}
