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
        public static int borderAlpha = 2130968693;
        public static int borderColor = 2130968694;
        public static int borderLength = 2130968695;
        /**
         * camera_id and show_fps are the two attributes that make up the CameraBridgeViewBase set
         * further down, in that order. All the other attributes belong to the barcode scanner set.
         */
        public static int camera_id = 2130968733;
        public static int cornerRadius = 2130968900;
        public static int finderOffset = 2130969035;
        public static int laserColor = 2130969176;
        public static int laserEnabled = 2130969177;
        public static int maskColor = 2130969276;
        /**
         * myborderWidth is used as spelled; its styleable counterpart keeps the same spelling at
         * index 8.
         */
        public static int myborderWidth = 2130969388;
        public static int roundedCorner = 2130969476;
        public static int shouldScaleToFill = 2130969508;
        public static int show_fps = 2130969519;
        public static int squaredFinder = 2130969548;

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
        public static int kysdk_black = 2131099763;
        public static int kysdk_blue10 = 2131099764;
        public static int kysdk_blue11 = 2131099765;
        public static int kysdk_blue13 = 2131099766;
        public static int kysdk_blue4 = 2131099767;
        public static int kysdk_blue8 = 2131099768;
        public static int kysdk_gray14 = 2131099769;
        public static int kysdk_input_line_bg = 2131099770;
        public static int kysdk_item_setting = 2131099771;
        public static int kysdk_jkez_main_bg = 2131099772;
        public static int kysdk_jkez_title_color = 2131099773;
        public static int kysdk_jkez_white = 2131099774;
        public static int kysdk_red = 2131099775;
        public static int kysdk_statusBar = 2131099776;
        public static int kysdk_transparent = 2131099777;
        public static int kysdk_viewfinder_laser = 2131099778;
        public static int kysdk_viewfinder_mask = 2131099779;
        public static int kysdk_white = 2131099780;
        public static int kysdk_white0 = 2131099781;

        private color() {
        }
    }

    /**
     * Drawable identifiers, which live in a separate number range from layouts.
     * kysdk_dialog_waiting appears both here and in the layout holder with different values, so
     * the holder qualifier decides which resource is meant.
     */
    public static final class drawable {
        public static int kysdk_adjust = 2131231407;
        public static int kysdk_back = 2131231408;
        public static int kysdk_dialog_waiting = 2131231409;
        public static int kysdk_help_circle = 2131231410;
        public static int kysdk_jkez_btn_back_normal = 2131231411;
        public static int kysdk_jkez_btn_back_pressed = 2131231412;
        public static int kysdk_jkez_title_back_btn = 2131231413;
        public static int kysdk_selector_blue_rounded_rectangle_btn = 2131231414;
        public static int kysdk_selector_item_setting = 2131231415;
        /**
         * Despite its color-like name, kysdk_selectore_btn_text_color is declared as a drawable
         * and carries a value from the drawable run. It must be looked up as a drawable.
         */
        public static int kysdk_selectore_btn_text_color = 2131231416;
        public static int kysdk_shape_dialog_top = 2131231417;
        public static int kysdk_shape_use_instructions_bottom = 2131231418;
        public static int kysdk_shape_use_instructions_top = 2131231419;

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
        public static int any = 2131361891;
        public static int back = 2131361900;
        public static int front = 2131362477;
        public static int kysdk_activity_main = 2131362628;
        public static int kysdk_appbar = 2131362629;
        public static int kysdk_btn_cancel = 2131362630;
        public static int kysdk_btn_ok = 2131362631;
        public static int kysdk_btn_receive = 2131362632;
        public static int kysdk_camera_view = 2131362633;
        public static int kysdk_fl_fragment = 2131362634;
        public static int kysdk_fl_toolbar = 2131362635;
        public static int kysdk_iv_adjust_angle = 2131362636;
        public static int kysdk_iv_help_test = 2131362637;
        public static int kysdk_iv_toast = 2131362638;
        public static int kysdk_iv_toolbar_back = 2131362639;
        public static int kysdk_ll_bottom = 2131362640;
        public static int kysdk_ll_btn = 2131362641;
        public static int kysdk_ll_item_fragment_me = 2131362642;
        public static int kysdk_rl_content = 2131362643;
        public static int kysdk_rl_dialog_receive = 2131362644;
        public static int kysdk_rl_title = 2131362645;
        public static int kysdk_rl_toolbar = 2131362646;
        public static int kysdk_title_layout = 2131362647;
        public static int kysdk_tvTip = 2131362648;
        public static int kysdk_tv_back = 2131362649;
        public static int kysdk_tv_content = 2131362650;
        public static int kysdk_tv_four = 2131362651;
        public static int kysdk_tv_hint = 2131362652;
        public static int kysdk_tv_hint_error = 2131362653;
        public static int kysdk_tv_one = 2131362654;
        public static int kysdk_tv_three = 2131362655;
        public static int kysdk_tv_title = 2131362656;
        public static int kysdk_tv_toolbar_right = 2131362657;
        public static int kysdk_tv_toolbar_title = 2131362658;
        public static int kysdk_tv_two = 2131362659;
        public static int kysdk_view_spirit = 2131362660;
        public static int kysdk_wv_use_tutorials = 2131362661;

        private id() {
        }
    }

    /**
     * These fields hold only ids, not the border length and width themselves. The actual numbers
     * must be fetched through a resource lookup with these ids.
     */
    public static final class integer {
        public static int kysdk_viewfinder_border_length = 2131427339;
        public static int kysdk_viewfinder_border_width = 2131427340;

        private integer() {
        }
    }

    /**
     * Layout identifiers, named as written, including kysdk_fragment_take_pictrue. Code that
     * inflates a layout must use these exact names.
     */
    public static final class layout {
        public static int kysdk_activity_jkez_main = 2131558671;
        public static int kysdk_activity_use_tutorials = 2131558672;
        public static int kysdk_dialog_ask = 2131558673;
        public static int kysdk_dialog_scan_instructions = 2131558674;
        public static int kysdk_dialog_toast = 2131558675;
        public static int kysdk_dialog_waiting = 2131558676;
        public static int kysdk_fragment_take_pictrue = 2131558677;
        public static int kysdk_include_toolbar = 2131558678;
        public static int kysdk_layout_spirit = 2131558679;
        public static int kysdk_ui_temp = 2131558680;

        private layout() {
        }
    }

    /**
     * Each entry is an id, not text. The wording shown to the user is fetched through a resource
     * lookup, so one id can resolve to different text depending on the device locale.
     */
    public static final class string {
        public static int app_name = 2131951647;
        public static int ble_service_description = 2131951649;
        public static int kysdk_str_cancel = 2131951746;
        public static int kysdk_str_change_distance = 2131951747;
        public static int kysdk_str_check_text = 2131951748;
        public static int kysdk_str_close = 2131951749;
        public static int kysdk_str_error = 2131951750;
        /**
         * The error_code strings form one consecutive run, from
         * kysdk_str_error_code_device_unbound to kysdk_str_error_code_wrong_paper_test, with one
         * id per message.
         */
        public static int kysdk_str_error_code_device_unbound = 2131951751;
        public static int kysdk_str_error_code_error_imei = 2131951752;
        public static int kysdk_str_error_code_get_image_failed = 2131951753;
        public static int kysdk_str_error_code_illegal_request = 2131951754;
        public static int kysdk_str_error_code_image_analysis_failed = 2131951755;
        public static int kysdk_str_error_code_irregular_product = 2131951756;
        /**
         * This name keeps its double underscore, so referring code must spell it exactly that way.
         */
        public static int kysdk_str_error_code_light__abnormal = 2131951757;
        public static int kysdk_str_error_code_light_too_dark = 2131951758;
        public static int kysdk_str_error_code_need_best_focal_length = 2131951759;
        public static int kysdk_str_error_code_need_good_light = 2131951760;
        public static int kysdk_str_error_code_need_horizontally = 2131951761;
        public static int kysdk_str_error_code_need_white_bg = 2131951762;
        public static int kysdk_str_error_code_need_white_bg_and_light = 2131951763;
        public static int kysdk_str_error_code_need_white_light = 2131951764;
        public static int kysdk_str_error_code_no_imei = 2131951765;
        public static int kysdk_str_error_code_paper_test_drug_invalid = 2131951766;
        public static int kysdk_str_error_code_paper_test_invalid = 2131951767;
        public static int kysdk_str_error_code_photo_abnormal = 2131951768;
        public static int kysdk_str_error_code_picture_distortion = 2131951769;
        public static int kysdk_str_error_code_product_expired = 2131951770;
        public static int kysdk_str_error_code_product_not_online = 2131951771;
        public static int kysdk_str_error_code_product_used = 2131951772;
        public static int kysdk_str_error_code_project_testing = 2131951773;
        public static int kysdk_str_error_code_project_update = 2131951774;
        public static int kysdk_str_error_code_request_wrong = 2131951775;
        public static int kysdk_str_error_code_service_not_available = 2131951776;
        public static int kysdk_str_error_code_system_busy = 2131951777;
        public static int kysdk_str_error_code_test_paper_analysis_failed = 2131951778;
        public static int kysdk_str_error_code_test_sample_data = 2131951779;
        public static int kysdk_str_error_code_urine_color_too_heavy = 2131951780;
        public static int kysdk_str_error_code_wrong_paper_test = 2131951781;
        public static int kysdk_str_go_setting = 2131951782;
        public static int kysdk_str_has_on_sensor = 2131951783;
        public static int kysdk_str_help_test_detail = 2131951784;
        public static int kysdk_str_hold_focus_for_take_picture = 2131951785;
        public static int kysdk_str_instructions_for_use = 2131951786;
        public static int kysdk_str_loading_for_get_result = 2131951787;
        public static int kysdk_str_ok = 2131951788;
        public static int kysdk_str_permission_prompt = 2131951789;
        public static int kysdk_str_permission_prompt_message = 2131951790;
        public static int kysdk_str_permission_prompt_message_camera = 2131951791;
        public static int kysdk_str_pic_bg_color_error = 2131951792;
        public static int kysdk_str_pic_white_bg = 2131951793;
        public static int kysdk_str_scan_check_background = 2131951794;
        public static int kysdk_str_scan_error_no_flash = 2131951795;
        public static int kysdk_str_scan_error_one = 2131951796;
        public static int kysdk_str_scan_error_three = 2131951797;
        public static int kysdk_str_scan_error_two = 2131951798;
        public static int kysdk_str_scan_five = 2131951799;
        public static int kysdk_str_scan_four = 2131951800;
        public static int kysdk_str_scan_hint = 2131951801;
        public static int kysdk_str_scan_hint_error = 2131951802;
        public static int kysdk_str_scan_hint_error_flash = 2131951803;
        public static int kysdk_str_scan_hint_no = 2131951804;
        public static int kysdk_str_scan_hint_yes = 2131951805;
        public static int kysdk_str_scan_seven = 2131951806;
        public static int kysdk_str_scan_three = 2131951807;
        public static int kysdk_str_scan_two = 2131951808;
        public static int kysdk_str_scanning_error = 2131951809;
        public static int kysdk_str_scanning_failed = 2131951810;
        public static int kysdk_str_scanning_success = 2131951811;
        public static int kysdk_str_take_picture_toast = 2131951812;
        public static int kysdk_str_take_pictures_notes = 2131951813;
        public static int kysdk_str_take_pictures_notes_four = 2131951814;
        public static int kysdk_str_take_pictures_notes_one = 2131951815;
        public static int kysdk_str_take_pictures_notes_three = 2131951816;
        public static int kysdk_str_take_pictures_notes_two = 2131951817;
        public static int kysdk_str_token_error = 2131951818;
        public static int kysdk_str_use_tutorials = 2131951819;
        public static int kysdk_str_warm_prompt = 2131951820;
        public static int kysdk_text_far = 2131951821;
        public static int kysdk_text_near = 2131951822;

        private string() {
        }
    }

    /**
     * Style identifiers. Each one names a style resource that is applied through a lookup like any
     * other id.
     */
    public static final class style {
        public static int kysdk_BackgroundTransparent = 2132018328;
        public static int kysdk_MyDialog = 2132018329;
        public static int kysdk_Notitle = 2132018330;

        private style() {
        }
    }

    /**
     * Attribute sets for custom views. Each int[] lists attr ids, and each set_attr constant is
     * that attribute's position in its array, so a typed-attribute array obtained with the set is
     * read at that index. For example, CameraBridgeViewBase_show_fps is 1, and position 1 of
     * CameraBridgeViewBase holds 2130969519, the same number as attr.show_fps.
     */
    public static final class styleable {
        public static int CameraBridgeViewBase_camera_id = 0;
        public static int CameraBridgeViewBase_show_fps = 1;
        /**
         * Indices 0 to 11 follow the order of the kysdk_AbstractBarcodeScannerView array. For
         * example, cornerRadius is 3, and position 3 of that array is 2130968900, which equals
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
        public static int[] CameraBridgeViewBase = new int[]{2130968733, 2130969519};
        /**
         * Twelve entries in ascending order that match the index constants one to one. Inserting
         * an attribute in the middle means adding its id here and also renumbering every later
         * index constant.
         */
        public static int[] kysdk_AbstractBarcodeScannerView = new int[]{2130968693, 2130968694, 2130968695, 2130968900, 2130969035, 2130969176, 2130969177, 2130969276, 2130969388, 2130969476, 2130969508, 2130969548};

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
        public static int network_security_config = 2132148227;

        private xml() {
        }
    }
}
