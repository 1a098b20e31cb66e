/*
 * Groups the integer resource identifiers that the rest of the program passes to Android resource
 * lookups, with one nested holder per resource kind: view attributes, colors, drawables, view ids,
 * integers, layouts, strings, styles, styleable sets and xml files. No method runs here, and each
 * holder is only a set of static int fields that other code reads. The styleable holder pairs each
 * index constant with a position in an int array built from the same numbers as the attr holder.
 * Every field is public static and not final, so any code can overwrite a value at run time, and
 * later readers see the new value.
 */
package com.melnovel.melnovel;

import com.pelverex.ai.R;

/**
 * The outer class only namespaces the holders. It is final and its constructor is private, so
 * other classes can neither subclass it nor create an instance.
 */
public final class AppResources {
    /**
     * Left empty because every member is static and no instance is ever needed.
     */
    private AppResources() {
    }

    /**
     * Identifiers of custom view attributes. The styleable arrays below repeat these exact numbers
     * as literals, so changing a value here without changing its array entry makes the two
     * disagree.
     */
    public static final class attr {
        public static int borderAlpha = R.attr.borderAlpha;
        public static int borderColor = R.attr.borderColor;
        public static int borderLength = R.attr.borderLength;
        /**
         * camera_id and show_fps are the two attributes that make up the CameraBridgeViewBase set
         * further down, in that order. All the other attributes belong to the barcode scanner set.
         */
        public static int camera_id = R.attr.camera_id;
        public static int cornerRadius = R.attr.cornerRadius;
        public static int finderOffset = R.attr.finderOffset;
        public static int laserColor = R.attr.laserColor;
        public static int laserEnabled = R.attr.laserEnabled;
        public static int maskColor = R.attr.maskColor;
        /**
         * myborderWidth is used as spelled; its styleable counterpart keeps the same spelling at
         * index 8.
         */
        public static int myborderWidth = R.attr.myborderWidth;
        public static int roundedCorner = R.attr.roundedCorner;
        public static int shouldScaleToFill = R.attr.shouldScaleToFill;
        public static int show_fps = R.attr.show_fps;
        public static int squaredFinder = R.attr.squaredFinder;

        /**
         * Private, like every holder constructor here, so each holder is used only through its
         * static fields.
         */
        private attr() {
        }
    }

    /**
     * Color identifiers. Their values rise by one in declaration order, so each name maps to its
     * own number and no two colors share an id.
     */
    public static final class color {
        public static int kysdk_black = R.color.kysdk_black;
        public static int kysdk_blue10 = R.color.kysdk_blue10;
        public static int kysdk_blue11 = R.color.kysdk_blue11;
        public static int kysdk_blue13 = R.color.kysdk_blue13;
        public static int kysdk_blue4 = R.color.kysdk_blue4;
        public static int kysdk_blue8 = R.color.kysdk_blue8;
        public static int kysdk_gray14 = R.color.kysdk_gray14;
        public static int kysdk_input_line_bg = R.color.kysdk_input_line_bg;
        public static int kysdk_item_setting = R.color.kysdk_item_setting;
        public static int kysdk_jkez_main_bg = R.color.kysdk_jkez_main_bg;
        public static int kysdk_jkez_title_color = R.color.kysdk_jkez_title_color;
        public static int kysdk_jkez_white = R.color.kysdk_jkez_white;
        public static int kysdk_red = R.color.kysdk_red;
        public static int kysdk_statusBar = R.color.kysdk_statusBar;
        public static int kysdk_transparent = R.color.kysdk_transparent;
        public static int kysdk_viewfinder_laser = R.color.kysdk_viewfinder_laser;
        public static int kysdk_viewfinder_mask = R.color.kysdk_viewfinder_mask;
        public static int kysdk_white = R.color.kysdk_white;
        public static int kysdk_white0 = R.color.kysdk_white0;

        private color() {
        }
    }

    /**
     * Drawable identifiers, which live in a separate number range from layouts.
     * kysdk_dialog_waiting appears both here and in the layout holder with different values, so
     * the holder qualifier decides which resource is meant.
     */
    public static final class drawable {
        public static int kysdk_adjust = R.drawable.kysdk_adjust;
        public static int kysdk_back = R.drawable.kysdk_back;
        public static int kysdk_dialog_waiting = R.drawable.kysdk_dialog_waiting;
        public static int kysdk_help_circle = R.drawable.kysdk_help_circle;
        public static int kysdk_jkez_btn_back_normal = R.drawable.kysdk_jkez_btn_back_normal;
        public static int kysdk_jkez_btn_back_pressed = R.drawable.kysdk_jkez_btn_back_pressed;
        public static int kysdk_jkez_title_back_btn = R.drawable.kysdk_jkez_title_back_btn;
        public static int kysdk_selector_blue_rounded_rectangle_btn = R.drawable.kysdk_selector_blue_rounded_rectangle_btn;
        public static int kysdk_selector_item_setting = R.drawable.kysdk_selector_item_setting;
        /**
         * Despite its color-like name, kysdk_selectore_btn_text_color is declared as a drawable
         * and carries a value from the drawable run. It must be looked up as a drawable.
         */
        public static int kysdk_selectore_btn_text_color = R.drawable.kysdk_selectore_btn_text_color;
        public static int kysdk_shape_dialog_top = R.drawable.kysdk_shape_dialog_top;
        public static int kysdk_shape_use_instructions_bottom = R.drawable.kysdk_shape_use_instructions_bottom;
        public static int kysdk_shape_use_instructions_top = R.drawable.kysdk_shape_use_instructions_top;

        private drawable() {
        }
    }

    /**
     * View ids used to find widgets inside inflated layouts. The same id can appear in several
     * layouts, so a lookup only finds a widget within the view tree that contains it.
     */
    public static final class id {
        /**
         * any, back and front have no kysdk_ prefix. Their values stand apart from the consecutive
         * kysdk_ run, which starts at kysdk_activity_main.
         */
        public static int any = R.id.any;
        public static int back = R.id.back;
        public static int front = R.id.front;
        public static int kysdk_activity_main = R.id.kysdk_activity_main;
        public static int kysdk_appbar = R.id.kysdk_appbar;
        public static int kysdk_btn_cancel = R.id.kysdk_btn_cancel;
        public static int kysdk_btn_ok = R.id.kysdk_btn_ok;
        public static int kysdk_btn_receive = R.id.kysdk_btn_receive;
        public static int kysdk_camera_view = R.id.kysdk_camera_view;
        public static int kysdk_fl_fragment = R.id.kysdk_fl_fragment;
        public static int kysdk_fl_toolbar = R.id.kysdk_fl_toolbar;
        public static int kysdk_iv_adjust_angle = R.id.kysdk_iv_adjust_angle;
        public static int kysdk_iv_help_test = R.id.kysdk_iv_help_test;
        public static int kysdk_iv_toast = R.id.kysdk_iv_toast;
        public static int kysdk_iv_toolbar_back = R.id.kysdk_iv_toolbar_back;
        public static int kysdk_ll_bottom = R.id.kysdk_ll_bottom;
        public static int kysdk_ll_btn = R.id.kysdk_ll_btn;
        public static int kysdk_ll_item_fragment_me = R.id.kysdk_ll_item_fragment_me;
        public static int kysdk_rl_content = R.id.kysdk_rl_content;
        public static int kysdk_rl_dialog_receive = R.id.kysdk_rl_dialog_receive;
        public static int kysdk_rl_title = R.id.kysdk_rl_title;
        public static int kysdk_rl_toolbar = R.id.kysdk_rl_toolbar;
        public static int kysdk_title_layout = R.id.kysdk_title_layout;
        public static int kysdk_tvTip = R.id.kysdk_tvTip;
        public static int kysdk_tv_back = R.id.kysdk_tv_back;
        public static int kysdk_tv_content = R.id.kysdk_tv_content;
        public static int kysdk_tv_four = R.id.kysdk_tv_four;
        public static int kysdk_tv_hint = R.id.kysdk_tv_hint;
        public static int kysdk_tv_hint_error = R.id.kysdk_tv_hint_error;
        public static int kysdk_tv_one = R.id.kysdk_tv_one;
        public static int kysdk_tv_three = R.id.kysdk_tv_three;
        public static int kysdk_tv_title = R.id.kysdk_tv_title;
        public static int kysdk_tv_toolbar_right = R.id.kysdk_tv_toolbar_right;
        public static int kysdk_tv_toolbar_title = R.id.kysdk_tv_toolbar_title;
        public static int kysdk_tv_two = R.id.kysdk_tv_two;
        public static int kysdk_view_spirit = R.id.kysdk_view_spirit;
        public static int kysdk_wv_use_tutorials = R.id.kysdk_wv_use_tutorials;

        private id() {
        }
    }

    /**
     * These fields hold only ids, not the border length and width themselves. The actual numbers
     * must be fetched through a resource lookup with these ids.
     */
    public static final class integer {
        public static int kysdk_viewfinder_border_length = R.integer.kysdk_viewfinder_border_length;
        public static int kysdk_viewfinder_border_width = R.integer.kysdk_viewfinder_border_width;

        private integer() {
        }
    }

    /**
     * Layout identifiers, named as written, including kysdk_fragment_take_pictrue. Code that
     * inflates a layout must use these exact names.
     */
    public static final class layout {
        public static int kysdk_activity_jkez_main = R.layout.kysdk_activity_jkez_main;
        public static int kysdk_activity_use_tutorials = R.layout.kysdk_activity_use_tutorials;
        public static int kysdk_dialog_ask = R.layout.kysdk_dialog_ask;
        public static int kysdk_dialog_scan_instructions = R.layout.kysdk_dialog_scan_instructions;
        public static int kysdk_dialog_toast = R.layout.kysdk_dialog_toast;
        public static int kysdk_dialog_waiting = R.layout.kysdk_dialog_waiting;
        public static int kysdk_fragment_take_pictrue = R.layout.kysdk_fragment_take_pictrue;
        public static int kysdk_include_toolbar = R.layout.kysdk_include_toolbar;
        public static int kysdk_layout_spirit = R.layout.kysdk_layout_spirit;
        public static int kysdk_ui_temp = R.layout.kysdk_ui_temp;

        private layout() {
        }
    }

    /**
     * Each entry is an id, not text. The wording shown to the user is fetched through a resource
     * lookup, so one id can resolve to different text depending on the device locale.
     */
    public static final class string {
        public static int app_name = R.string.app_name;
        public static int ble_service_description = R.string.ble_service_description;
        public static int kysdk_str_cancel = R.string.kysdk_str_cancel;
        public static int kysdk_str_change_distance = R.string.kysdk_str_change_distance;
        public static int kysdk_str_check_text = R.string.kysdk_str_check_text;
        public static int kysdk_str_close = R.string.kysdk_str_close;
        public static int kysdk_str_error = R.string.kysdk_str_error;
        /**
         * The error_code strings form one consecutive run, from
         * kysdk_str_error_code_device_unbound to kysdk_str_error_code_wrong_paper_test, with one
         * id per message.
         */
        public static int kysdk_str_error_code_device_unbound = R.string.kysdk_str_error_code_device_unbound;
        public static int kysdk_str_error_code_error_imei = R.string.kysdk_str_error_code_error_imei;
        public static int kysdk_str_error_code_get_image_failed = R.string.kysdk_str_error_code_get_image_failed;
        public static int kysdk_str_error_code_illegal_request = R.string.kysdk_str_error_code_illegal_request;
        public static int kysdk_str_error_code_image_analysis_failed = R.string.kysdk_str_error_code_image_analysis_failed;
        public static int kysdk_str_error_code_irregular_product = R.string.kysdk_str_error_code_irregular_product;
        /**
         * This name keeps its double underscore, so referring code must spell it exactly that way.
         */
        public static int kysdk_str_error_code_light__abnormal = R.string.kysdk_str_error_code_light__abnormal;
        public static int kysdk_str_error_code_light_too_dark = R.string.kysdk_str_error_code_light_too_dark;
        public static int kysdk_str_error_code_need_best_focal_length = R.string.kysdk_str_error_code_need_best_focal_length;
        public static int kysdk_str_error_code_need_good_light = R.string.kysdk_str_error_code_need_good_light;
        public static int kysdk_str_error_code_need_horizontally = R.string.kysdk_str_error_code_need_horizontally;
        public static int kysdk_str_error_code_need_white_bg = R.string.kysdk_str_error_code_need_white_bg;
        public static int kysdk_str_error_code_need_white_bg_and_light = R.string.kysdk_str_error_code_need_white_bg_and_light;
        public static int kysdk_str_error_code_need_white_light = R.string.kysdk_str_error_code_need_white_light;
        public static int kysdk_str_error_code_no_imei = R.string.kysdk_str_error_code_no_imei;
        public static int kysdk_str_error_code_paper_test_drug_invalid = R.string.kysdk_str_error_code_paper_test_drug_invalid;
        public static int kysdk_str_error_code_paper_test_invalid = R.string.kysdk_str_error_code_paper_test_invalid;
        public static int kysdk_str_error_code_photo_abnormal = R.string.kysdk_str_error_code_photo_abnormal;
        public static int kysdk_str_error_code_picture_distortion = R.string.kysdk_str_error_code_picture_distortion;
        public static int kysdk_str_error_code_product_expired = R.string.kysdk_str_error_code_product_expired;
        public static int kysdk_str_error_code_product_not_online = R.string.kysdk_str_error_code_product_not_online;
        public static int kysdk_str_error_code_product_used = R.string.kysdk_str_error_code_product_used;
        public static int kysdk_str_error_code_project_testing = R.string.kysdk_str_error_code_project_testing;
        public static int kysdk_str_error_code_project_update = R.string.kysdk_str_error_code_project_update;
        public static int kysdk_str_error_code_request_wrong = R.string.kysdk_str_error_code_request_wrong;
        public static int kysdk_str_error_code_service_not_available = R.string.kysdk_str_error_code_service_not_available;
        public static int kysdk_str_error_code_system_busy = R.string.kysdk_str_error_code_system_busy;
        public static int kysdk_str_error_code_test_paper_analysis_failed = R.string.kysdk_str_error_code_test_paper_analysis_failed;
        public static int kysdk_str_error_code_test_sample_data = R.string.kysdk_str_error_code_test_sample_data;
        public static int kysdk_str_error_code_urine_color_too_heavy = R.string.kysdk_str_error_code_urine_color_too_heavy;
        public static int kysdk_str_error_code_wrong_paper_test = R.string.kysdk_str_error_code_wrong_paper_test;
        public static int kysdk_str_go_setting = R.string.kysdk_str_go_setting;
        public static int kysdk_str_has_on_sensor = R.string.kysdk_str_has_on_sensor;
        public static int kysdk_str_help_test_detail = R.string.kysdk_str_help_test_detail;
        public static int kysdk_str_hold_focus_for_take_picture = R.string.kysdk_str_hold_focus_for_take_picture;
        public static int kysdk_str_instructions_for_use = R.string.kysdk_str_instructions_for_use;
        public static int kysdk_str_loading_for_get_result = R.string.kysdk_str_loading_for_get_result;
        public static int kysdk_str_ok = R.string.kysdk_str_ok;
        public static int kysdk_str_permission_prompt = R.string.kysdk_str_permission_prompt;
        public static int kysdk_str_permission_prompt_message = R.string.kysdk_str_permission_prompt_message;
        public static int kysdk_str_permission_prompt_message_camera = R.string.kysdk_str_permission_prompt_message_camera;
        public static int kysdk_str_pic_bg_color_error = R.string.kysdk_str_pic_bg_color_error;
        public static int kysdk_str_pic_white_bg = R.string.kysdk_str_pic_white_bg;
        public static int kysdk_str_scan_check_background = R.string.kysdk_str_scan_check_background;
        public static int kysdk_str_scan_error_no_flash = R.string.kysdk_str_scan_error_no_flash;
        public static int kysdk_str_scan_error_one = R.string.kysdk_str_scan_error_one;
        public static int kysdk_str_scan_error_three = R.string.kysdk_str_scan_error_three;
        public static int kysdk_str_scan_error_two = R.string.kysdk_str_scan_error_two;
        public static int kysdk_str_scan_five = R.string.kysdk_str_scan_five;
        public static int kysdk_str_scan_four = R.string.kysdk_str_scan_four;
        public static int kysdk_str_scan_hint = R.string.kysdk_str_scan_hint;
        public static int kysdk_str_scan_hint_error = R.string.kysdk_str_scan_hint_error;
        public static int kysdk_str_scan_hint_error_flash = R.string.kysdk_str_scan_hint_error_flash;
        public static int kysdk_str_scan_hint_no = R.string.kysdk_str_scan_hint_no;
        public static int kysdk_str_scan_hint_yes = R.string.kysdk_str_scan_hint_yes;
        public static int kysdk_str_scan_seven = R.string.kysdk_str_scan_seven;
        public static int kysdk_str_scan_three = R.string.kysdk_str_scan_three;
        public static int kysdk_str_scan_two = R.string.kysdk_str_scan_two;
        public static int kysdk_str_scanning_error = R.string.kysdk_str_scanning_error;
        public static int kysdk_str_scanning_failed = R.string.kysdk_str_scanning_failed;
        public static int kysdk_str_scanning_success = R.string.kysdk_str_scanning_success;
        public static int kysdk_str_take_picture_toast = R.string.kysdk_str_take_picture_toast;
        public static int kysdk_str_take_pictures_notes = R.string.kysdk_str_take_pictures_notes;
        public static int kysdk_str_take_pictures_notes_four = R.string.kysdk_str_take_pictures_notes_four;
        public static int kysdk_str_take_pictures_notes_one = R.string.kysdk_str_take_pictures_notes_one;
        public static int kysdk_str_take_pictures_notes_three = R.string.kysdk_str_take_pictures_notes_three;
        public static int kysdk_str_take_pictures_notes_two = R.string.kysdk_str_take_pictures_notes_two;
        public static int kysdk_str_token_error = R.string.kysdk_str_token_error;
        public static int kysdk_str_use_tutorials = R.string.kysdk_str_use_tutorials;
        public static int kysdk_str_warm_prompt = R.string.kysdk_str_warm_prompt;
        public static int kysdk_text_far = R.string.kysdk_text_far;
        public static int kysdk_text_near = R.string.kysdk_text_near;

        private string() {
        }
    }

    /**
     * Style identifiers. Each one names a style resource that is applied through a lookup like any
     * other id.
     */
    public static final class style {
        public static int kysdk_BackgroundTransparent = R.style.kysdk_BackgroundTransparent;
        public static int kysdk_MyDialog = R.style.kysdk_MyDialog;
        public static int kysdk_Notitle = R.style.kysdk_Notitle;

        private style() {
        }
    }

    /**
     * Attribute sets for custom views. Each int[] lists attr ids, and each set_attr constant is
     * that attribute's position in its array, so a typed-attribute array obtained with the set is
     * read at that index. For example, CameraBridgeViewBase_show_fps is 1, and position 1 of
     * CameraBridgeViewBase holds R.attr.show_fps, the same number as attr.show_fps.
     */
    public static final class styleable {
        public static int CameraBridgeViewBase_camera_id = 0;
        public static int CameraBridgeViewBase_show_fps = 1;
        /**
         * Indices 0 to 11 follow the order of the kysdk_AbstractBarcodeScannerView array. For
         * example, cornerRadius is 3, and position 3 of that array is R.attr.cornerRadius, which equals
         * attr.cornerRadius.
         */
        public static int kysdk_AbstractBarcodeScannerView_borderAlpha = 0;
        public static int kysdk_AbstractBarcodeScannerView_borderColor = 1;
        public static int kysdk_AbstractBarcodeScannerView_borderLength = 2;
        public static int kysdk_AbstractBarcodeScannerView_cornerRadius = 3;
        public static int kysdk_AbstractBarcodeScannerView_finderOffset = 4;
        public static int kysdk_AbstractBarcodeScannerView_laserColor = 5;
        public static int kysdk_AbstractBarcodeScannerView_laserEnabled = 6;
        public static int kysdk_AbstractBarcodeScannerView_maskColor = 7;
        public static int kysdk_AbstractBarcodeScannerView_myborderWidth = 8;
        public static int kysdk_AbstractBarcodeScannerView_roundedCorner = 9;
        public static int kysdk_AbstractBarcodeScannerView_shouldScaleToFill = 10;
        public static int kysdk_AbstractBarcodeScannerView_squaredFinder = 11;
        /**
         * Holds the numbers of attr.camera_id and then attr.show_fps as literal values, not as
         * references to the attr fields. Reassigning those fields at run time therefore leaves
         * this array unchanged.
         */
        public static int[] CameraBridgeViewBase = new int[]{R.attr.camera_id, R.attr.show_fps};
        /**
         * Twelve entries in ascending order that match the index constants one to one. Inserting
         * an attribute in the middle means adding its id here and also renumbering every later
         * index constant.
         */
        public static int[] kysdk_AbstractBarcodeScannerView = new int[]{R.attr.borderAlpha, R.attr.borderColor, R.attr.borderLength, R.attr.cornerRadius, R.attr.finderOffset, R.attr.laserColor, R.attr.laserEnabled, R.attr.maskColor, R.attr.myborderWidth, R.attr.roundedCorner, R.attr.shouldScaleToFill, R.attr.squaredFinder};

        /**
         * Private, so the attribute sets are reached only through these static fields.
         */
        private styleable() {
        }
    }

    /**
     * Holder for xml resource ids. Its single entry is looked up like any other resource id.
     */
    public static final class xml {
        public static int network_security_config = R.xml.network_security_config;

        private xml() {
        }
    }
}
