package com.selvilix.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class drawable {
        private drawable() {}

        public static int launcher_background = 0x7f040000;
        public static int launcher_foreground = 0x7f040001;
    }
}
