package com.smaato.sdk.iahb;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int btnBackward = 2131362178;
        public static final int btnClose = 2131362179;
        public static final int btnForward = 2131362180;
        public static final int btnLayoutBottom = 2131362181;
        public static final int btnLayoutTop = 2131362182;
        public static final int btnOpenExternal = 2131362183;
        public static final int btnRefresh = 2131362184;
        public static final int progressBar = 2131363035;
        public static final int smaato_sdk_core_progress_view_id = 2131363109;
        public static final int tvHostname = 2131363246;
        public static final int webView = 2131363305;

        private id() {
        }
    }

    public static final class color {
        public static final int smaato_sdk_core_progressbar_bg = 2131100072;
        public static final int smaato_sdk_core_ui_ctrl_almost_white = 2131100073;
        public static final int smaato_sdk_core_ui_ctrl_black = 2131100074;
        public static final int smaato_sdk_core_ui_ctrl_grey = 2131100075;
        public static final int smaato_sdk_core_ui_semitransparent = 2131100076;

        private color() {
        }
    }

    public static final class dimen {
        public static final int smaato_sdk_core_activity_margin = 2131166656;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int smaato_sdk_core_back = 2131231707;
        public static final int smaato_sdk_core_back_disabled = 2131231708;
        public static final int smaato_sdk_core_background = 2131231709;
        public static final int smaato_sdk_core_browser_bottom_button_layout_bg = 2131231710;
        public static final int smaato_sdk_core_browser_progress_bar = 2131231711;
        public static final int smaato_sdk_core_browser_top_button_layout_bg = 2131231712;
        public static final int smaato_sdk_core_circle_close = 2131231713;
        public static final int smaato_sdk_core_close = 2131231714;
        public static final int smaato_sdk_core_forward = 2131231715;
        public static final int smaato_sdk_core_forward_disabled = 2131231716;
        public static final int smaato_sdk_core_ic_browser_background_selector = 2131231717;
        public static final int smaato_sdk_core_ic_browser_backward_selector = 2131231718;
        public static final int smaato_sdk_core_ic_browser_forward_selector = 2131231719;
        public static final int smaato_sdk_core_ic_browser_secure_connection = 2131231720;
        public static final int smaato_sdk_core_lock = 2131231721;
        public static final int smaato_sdk_core_open_in_browser = 2131231722;
        public static final int smaato_sdk_core_progress_bar = 2131231723;
        public static final int smaato_sdk_core_refresh = 2131231724;
        public static final int smaato_sdk_core_video_progress_bar = 2131231725;
        public static final int smaato_sdk_core_watermark = 2131231726;

        private drawable() {
        }
    }

    public static final class string {
        public static final int smaato_sdk_core_browser_hostname_content_description = 2131886665;
        public static final int smaato_sdk_core_btn_browser_backward_content_description = 2131886666;
        public static final int smaato_sdk_core_btn_browser_close_content_description = 2131886667;
        public static final int smaato_sdk_core_btn_browser_forward_content_description = 2131886668;
        public static final int smaato_sdk_core_btn_browser_open_content_description = 2131886669;
        public static final int smaato_sdk_core_btn_browser_refresh_content_description = 2131886670;
        public static final int smaato_sdk_core_fullscreen_dimension = 2131886671;
        public static final int smaato_sdk_core_no_external_browser_found = 2131886672;

        private string() {
        }
    }

    public static final class layout {
        public static final int smaato_sdk_core_activity_internal_browser = 2131558917;

        private layout() {
        }
    }

    public static final class style {
        public static final int smaato_sdk_core_VideoProgressBar = 2131952564;
        public static final int smaato_sdk_core_browserProgressBar = 2131952565;

        private style() {
        }
    }
}
