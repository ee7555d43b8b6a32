package com.tapsdk.moment;

public class R {
    public static class style {

        public static int tds_common_DialogTheme;
        public static int tds_common_permission_dialog;
        public static int tds_common_animation_slideSheetDialog_portrait;
        public static int tds_common_animation_slideSheetDialog_landscape;

        public static int dialog_fragment_animation;
        public static int AlertDialogStyle;
        public static int BottomSheetStyle;

        public static int Theme_Tap_Light_NoActionBar;

        public static int dialog;
    }

    public static class color {
        public static int ttos_moment_black;
        public static int ttos_moment_primary_color;
        public static int ttos_moment_white;
        public static int ttos_moment_font;

        public static int tapMomentBlack;
    }

    public static class drawable {
        public static int ttos_moment_alert_close;
        public static int ttos_moment_alert_bg;
        public static int ttos_moment_alert_positive_bg;
        public static int ttos_moment_alert_negative_bg;
        public static int ttos_moment_back;
        public static int ttos_moment_action_sheet;
        public static int ttos_moment_close;
        public static int ttos_moment_loading;
        public static int ttos_moment_download;
        public static int ttos_moment_indicator_bg;
        public static int ttos_moment_close_normal;
        public static int ttos_moment_close_pressed;
        public static int ttos_moment_permission_top;
        public static int ttos_moment_permission_close;

        public static int tds_common_loading_toast;
        public static int tds_common_permission_positive_bg;
        public static int tds_common_bg_gray_radius_8dp;

        public static int tds_common_bg_toast;

        public static int tds_common_btn_close;
        public static int tds_common_permission_close;
        public static int tds_common_ic_refresh;
        public static int tds_common_ic_preloading_avatar;

        public static int tds_common_permission_alert_bg;

        public static int tds_common_alert_negative_gray_bg;

        public static int tds_common_ic_avatar_default;

        public static int tds_common_permission_top;
        public static int tds_common_alert_positive_bg;

        public static int tds_common_bg_white_radius_8dp;
        public static int ic_refresh;
        public static int error_background;
        public static int network_error;
    }

    public static class id {
        public static int moment_container;
        public static int moment_fg_container;
        public static int ll_root;
        public static int v_divider;
        public static int tv_bottom_cancel;
        public static int ll_container;
        public static int root;
        public static int tv_alert_title;
        public static int tv_alert_content;
        public static int iv_alert_close;
        public static int tv_alert_positive;
        public static int tv_alert_negative;

        public static int tv_alert_button_container;
        public static int tv_permission_title;
        public static int tv_permission_content;
        public static int tv_permission_setting;
        public static int iv_permission_close;
        public static int rl_permission_top;

        public static int fl_toast_loading;
        public static int iv_toast_loading;
        public static int tv_toast_message;

        public static int tds_common_tag_unhandled_key_listeners;
        public static int tds_common_tag_unhandled_key_event_manager;

        public static int tv_positive;
        public static int tv_negative;
        public static int webview;

        public static int loading;
        public static int preLoadingLinearLayout;

        public static int refreshAreaLinearLayout;
        public static int refreshMessageTextView;
        public static int close;
    }

    public static class layout {

        public static int tds_common_permission_forward_setting;
        public static int tds_common_view_toast_message;
        public static int tds_common_view_toast;
        public static int tds_common_view_alert;
        public static int ttos_moment_activity_container;
        public static int ttos_moment_fragment_moment;
        public static int ttos_moment_dialog_bottom_sheet;
        public static int ttos_moment_dialog_alert;
        public static int tds_common_view_refresh_area;

        public static int tds_common_view_preloading;
    }


    public static class anim {

        public static int ttos_moment_out_bottom;
        public static int ttos_moment_in_bottom;


        public static int tds_common_slide_sheet_port_slide_in;
        public static int tds_common_slide_sheet_port_slide_out;
        public static int tds_common_slide_sheet_land_slide_in;
        public static int tds_common_slide_sheet_land_slide_out;
        public static int tds_common_anim_loading;

    }
}
