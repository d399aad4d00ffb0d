package com.example.doomscroller;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f04001d;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }
}
