/*
 * Stand-in for the Baidu map SDK's resource ids (not served by any registry here): the SDK's
 * layouts and images are not here, so the panorama helper layout stands in as a plain framework
 * layout, its view ids match no view (View.NO_ID, so every lookup finds nothing) and its images
 * are framework icons.
 */
package com.baidu.baidumapsdk_api;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int pano_sdk_helper_view = android.R.layout.simple_list_item_1;
    }

    public static final class id {
        public static final int shader_view = -1;
        public static final int banner_view = -1;
        public static final int toast_layout = -1;
        public static final int toast_image = -1;
        public static final int error = -1;
        public static final int toast_view = -1;
    }

    public static final class drawable {
        public static final int error_toast_image = android.R.drawable.stat_notify_error;
        public static final int invalidate_error = android.R.drawable.ic_dialog_alert;
    }
}
