package global.flix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131034112;
        public static int ic_launcher_bg = 2131034194;
        public static int ic_launcher_fg = 2131034195;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492864;
        private string() {}
    }

    public static final class style {
        public static int FlixTheme = 2131558432;
        private style() {}
    }
}
