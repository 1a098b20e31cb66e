/*
 * The platform's user-profile query (matching candidates): its URL, to which "&key1=" and the
 * keyword are appended, and the main-thread handler its results are posted on.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import com.pelverex.ai.util.AppConstants;

public final class ItpnApi {
    /** 平台资料查询地址 */
    public static final String QUERY_URL = AppConstants.phoneGoUrl + "mbid=11650";

    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    public static final Handler mainHandler = MAIN_HANDLER;

    private ItpnApi() {
    }
}
