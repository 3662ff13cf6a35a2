package com.velsavio.mccharon;

public final class R {
    private R() {}

    public static final class attr {
        public static int left_arrow = 2130969308;

        private attr() {}
    }

    public static final class dimen {
        public static int newsfeed_bottom_button_height = 2131166155;
        public static int newsfeed_close_button_inner_padding = 2131166156;
        public static int newsfeed_frame_border = 2131166157;
        public static int newsfeed_frame_close_button_height = 2131166158;
        public static int newsfeed_frame_padding = 2131166159;
        public static int newsfeed_frame_title_height = 2131166160;
        public static int newsfeed_video_loading_width = 2131166161;
        public static int newsfeed_video_mute_width = 2131166162;

        private dimen() {}
    }

    public static final class id {
        public static int newsfeed_back_to_game_button = 2131362836;
        public static int newsfeed_background_button = 2131362837;
        public static int newsfeed_center_layout = 2131362838;
        public static int newsfeed_close_button = 2131362839;
        public static int newsfeed_dot = 2131362840;
        public static int newsfeed_dots_layout = 2131362841;
        public static int newsfeed_download_button = 2131362842;
        public static int newsfeed_frame = 2131362843;
        public static int newsfeed_image_view = 2131362844;
        public static int newsfeed_left_arrow = 2131362845;
        public static int newsfeed_media_view = 2131362846;
        public static int newsfeed_more_games_button = 2131362847;
        public static int newsfeed_right_arrow = 2131362848;
        public static int newsfeed_video_image_view = 2131362849;
        public static int newsfeed_video_loading_view = 2131362850;
        public static int newsfeed_video_mute_view = 2131362851;
        public static int newsfeed_video_player_view = 2131362852;
        public static int newsfeed_video_view = 2131362853;

        private id() {}
    }

    public static final class layout {
        public static int newsfeed_dot = 2131558830;
        public static int newsfeed_layout = 2131558831;

        private layout() {}
    }

    public static final class styleable {
        public static int newsfeed_arrow_left_arrow;
        public static int[] newsfeed_arrow = new int[]{2130969308};

        private styleable() {}
    }
}
