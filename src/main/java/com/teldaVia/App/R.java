package com.teldaVia.App;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 2131034145;
        public static int default_cover_bg = 2131034167;
        public static int ic_launcher_background = 2131034216;
        public static int white = 2131034866;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int default_cover_place = 2131165316;
        public static int ic_add15 = 2131165322;
        public static int ic_clear = 2131165330;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_minus15 = 2131165339;
        public static int ic_music = 2131165344;
        public static int ic_pause = 2131165345;
        public static int ic_play = 2131165346;
        public static int ic_skip_next = 2131165348;
        public static int ic_skip_previous = 2131165349;
        public static int icon = 2131165351;
        public static int icon2 = 2131165352;
        public static int splash = 2131165427;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689520;
        public static int package_name = 2131689633;
        public static int title_activity_main = 2131689646;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
    }

    public static final class xml {

        private xml() {
        }

        public static int config = 2131886080;
        public static int file_paths = 2131886081;
    }
}
