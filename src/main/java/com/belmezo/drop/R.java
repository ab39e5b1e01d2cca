package com.belmezo.drop;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2130837506;
        public static int blue = 2130837507;
        public static int blue_dark = 2130837508;
        public static int card = 2130837509;
        public static int muted = 2130837521;
        public static int text = 2130837524;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 2130968597;
        public static int ic_logo = 2130968598;
        public static int ic_stat_drop = 2130968599;
        public static int p_ah_icon = 2130968612;
        public static int p_as_icon = 2130968613;
        public static int p_at_android_icon = 2130968614;
        public static int p_at_fintech_icon = 2130968615;
        public static int p_at_hero_mark = 2130968616;
        public static int p_mail = 2130968617;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296256;
        public static int share_label = 2131296284;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}
        public static int network_security = 2131492864;
    }
}
