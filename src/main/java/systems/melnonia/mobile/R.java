package systems.melnonia.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
        public static int window_background = 0x7f020009;
    }

    public static final class drawable {
        private drawable() {}

        public static int melnonia_logo = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_MelnoNiaMobile = 0x7f0a000a;
    }
}
