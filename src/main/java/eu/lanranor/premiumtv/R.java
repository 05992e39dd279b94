package eu.lanranor.premiumtv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int splash_bg = 0x7f030010;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f050001;
        public static int ic_launcher = 0x7f050059;
        public static int logo_badge = 0x7f05005a;
        public static int splash = 0x7f050068;
        public static int splash_logo = 0x7f050069;
    }

    public static final class font {
        private font() {}
        public static int adventor_bold = 0x7f060000;
        public static int chorus = 0x7f060001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_background = 0x7f0a0001;
        public static int ic_launcher_foreground = 0x7f0a0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
