package com.pritafen.notificons;

public final class R {
    private R() {}

    public static final class color {
        public static int notifcolor = 2131100575;

        private color() {}
    }

    public static final class drawable {
        public static int ic_large_icon_default = 2131231253;
        public static int ic_stat_default = 2131231271;

        private drawable() {}
    }

    public static final class string {
        public static int default_notification_channel_id = 2131951788;

        private string() {}
    }
}
