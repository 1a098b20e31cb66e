/*
 * Stand-in for the Baidu panorama SDK's navigation settings (not served by any registry here): no
 * navigation target is configured here, so there are no URIs and no replacement value.
 */
package com.baidu.pano.platform.util;

import com.baidu.lbsapi.model.NavUriInfo;

public final class NavConfig {
    private NavConfig() {
    }

    /** No navigation is configured: always null. */
    public static NavUriInfo getNavUriInfo() {
        return null;
    }

    public static String getReplacement() {
        return "";
    }
}
