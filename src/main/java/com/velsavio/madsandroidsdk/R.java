package com.velsavio.madsandroidsdk;

public final class R {
    private R() {}

    public static final class bool {
        public static int isTablet = 2131034119;

        private bool() {}
    }

    public static final class id {
        public static int banner_surface_view = 2131361926;
        public static int banner_view = 2131361929;
        public static int mrec_view = 2131362795;

        private id() {}
    }

    public static final class layout {
        public static int multi_process_activity = 2131558829;

        private layout() {}
    }
}
