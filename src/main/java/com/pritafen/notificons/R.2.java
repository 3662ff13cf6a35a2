package com.pritafen.notificons;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int notifcolor = 0x7f060369;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_large_icon_default = 0x7f080153;

        public static int ic_stat_default = 0x7f080162;
    }

    public static final class string {
        private string() {}

        public static int default_notification_channel_id = 0x7f130076;
    }
}
