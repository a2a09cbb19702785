package com.branetix.android.comm;

public final class R {
    public static final class attr {
        public static final int scaleHeightByWidth = 0x7f0100de;
        public static final int scaleWidthByHeight = 0x7f0100df;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f090019;
        public static final int activity_vertical_margin = 0x7f09004c;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020072;
        public static final int loading_bg = 0x7f020084;
        public static final int tips_error = 0x7f0200a9;
        public static final int tips_smile = 0x7f0200aa;
        public static final int tips_success = 0x7f0200ab;
        public static final int tips_warning = 0x7f0200ac;
    }
    public static final class id {
        public static final int tips_loading_msg = 0x7f0e013a;
    }
    public static final class layout {
        public static final int view_tips_loading = 0x7f04004c;
    }
    public static final class string {
        public static final int app_name = 0x7f06002b;
        public static final int last_word_count = 0x7f06009e;
        public static final int msg_address_can_not_empty = 0x7f0600a1;
        public static final int msg_address_length_error = 0x7f0600a2;
        public static final int msg_load_ing = 0x7f0600a3;
        public static final int msg_new_password_can_not_empty = 0x7f0600a4;
        public static final int msg_new_password_length_error = 0x7f0600a5;
        public static final int msg_nickname_can_not_empty = 0x7f0600a6;
        public static final int msg_nickname_can_not_start_width_space = 0x7f0600a7;
        public static final int msg_nickname_length_error = 0x7f0600a8;
        public static final int msg_no_camera_activity = 0x7f0600a9;
        public static final int msg_no_gallery_activity = 0x7f0600aa;
        public static final int msg_no_image = 0x7f0600ab;
        public static final int msg_no_sdcard = 0x7f0600ac;
        public static final int msg_password_can_not_empty = 0x7f0600ad;
        public static final int msg_password_length_error = 0x7f0600ae;
        public static final int msg_phone_num_can_not_empty = 0x7f0600af;
        public static final int msg_phone_num_error = 0x7f0600b0;
        public static final int msg_request_error = 0x7f0600b1;
        public static final int msg_twice_password_different = 0x7f0600b2;
        public static final int success = 0x7f0600c6;
    }
    public static final class styleable {
        public static final int[] NetImageView = {
            0x7f0100de, 0x7f0100df
        };
        public static final int NetImageView_scaleHeightByWidth = 0;
        public static final int NetImageView_scaleWidthByHeight = 1;
    }
}
