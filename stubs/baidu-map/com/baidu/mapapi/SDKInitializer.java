/*
 * Stand-in for the Baidu map SDK's SDKInitializer (not served by any registry here): there is no
 * native map engine to start, so the privacy consent, the initialisation and the coordinate type
 * are accepted and change nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private SDKInitializer() {
    }

    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType type) {
    }
}
