package ru.alsator.streams;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131558400;
        public static int Theme_Streaming_Splash = 2131558458;
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 2130903051;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_fa_arrow_down_wide_short = 2131034202;
        public static int ic_fa_arrow_turn_up = 2131034203;
        public static int ic_fa_arrow_up_right_from_square = 2131034204;
        public static int ic_fa_calendar = 2131034205;
        public static int ic_fa_check = 2131034206;
        public static int ic_fa_chevron_down = 2131034207;
        public static int ic_fa_circle_notch = 2131034208;
        public static int ic_fa_clock = 2131034209;
        public static int ic_fa_closed_captioning = 2131034210;
        public static int ic_fa_comments = 2131034211;
        public static int ic_fa_compress = 2131034212;
        public static int ic_fa_copy = 2131034213;
        public static int ic_fa_crown = 2131034214;
        public static int ic_fa_download = 2131034215;
        public static int ic_fa_expand = 2131034216;
        public static int ic_fa_eye = 2131034217;
        public static int ic_fa_eye_slash = 2131034218;
        public static int ic_fa_file_image = 2131034219;
        public static int ic_fa_gauge_high = 2131034220;
        public static int ic_fa_handshake_angle = 2131034221;
        public static int ic_fa_house = 2131034222;
        public static int ic_fa_magnifying_glass = 2131034223;
        public static int ic_fa_paper_plane = 2131034224;
        public static int ic_fa_pause = 2131034225;
        public static int ic_fa_pen_to_square = 2131034226;
        public static int ic_fa_play = 2131034227;
        public static int ic_fa_power_off = 2131034228;
        public static int ic_fa_reply = 2131034229;
        public static int ic_fa_rotate_left = 2131034230;
        public static int ic_fa_rotate_right = 2131034231;
        public static int ic_fa_share_nodes = 2131034232;
        public static int ic_fa_shield = 2131034233;
        public static int ic_fa_sliders = 2131034234;
        public static int ic_fa_spinner = 2131034235;
        public static int ic_fa_trash = 2131034236;
        public static int ic_fa_user = 2131034237;
        public static int ic_fa_xmark = 2131034238;
        public static int ic_launcher_foreground = 2131034239;
        public static int ic_stream_lock = 2131034240;
        public static int ic_fa_arrows_rotate = 2131034241;
        public static int ic_fa_image = 2131034242;
        public static int alsator_icon = 2131034331;
        public static int alsator_logo = 2131034332;
        public static int alsator_splash_logo = 2131034333;
    }

    public static final class layout {
        private layout() {
        }

        public static int stream_player = 2131296293;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492864;
        public static int asset_statements = 2131492865;
    }

    public static final class xml {
        private xml() {
        }

        public static int comment_image_paths = 2131689472;
    }
}
