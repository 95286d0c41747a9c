package com.zenmevo.ent;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ZenmeVo = 0x7f0d0124;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {}
    }
}
