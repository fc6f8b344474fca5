package com.zenlanix;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_close = 0x7f07005d;
        public static int ic_launcher = 0x7f07005e;
        public static int ic_notification = 0x7f07005f;
        public static int ic_pause = 0x7f070060;
        public static int ic_play = 0x7f070061;
        public static int mini_close_bg = 0x7f070062;
    }

    public static final class id {
        private id() {}
        public static int fullscreenContainer = 0x7f080059;
        public static int miniChrome = 0x7f08006c;
        public static int miniClose = 0x7f08006d;
        public static int miniTapOverlay = 0x7f08006e;
        public static int root = 0x7f08007f;
        public static int rowShowShorts = 0x7f080080;
        public static int settingsRoot = 0x7f080090;
        public static int switchShowShorts = 0x7f08009e;
        public static int toolbar = 0x7f0800b5;
        public static int webView = 0x7f0800c1;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int action_close = 0x7f0c001b;
        public static int action_pause = 0x7f0c001c;
        public static int action_play = 0x7f0c001d;
        public static int app_name = 0x7f0c001f;
        public static int mini_expand = 0x7f0c0027;
        public static int playback_channel = 0x7f0c0028;
        public static int settings_show_shorts = 0x7f0c002a;
        public static int settings_show_shorts_desc = 0x7f0c002b;
        public static int settings_title = 0x7f0c002c;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZenlaNix = 0x7f0d010f;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0f0000;
    }
}
