/*
 * Holds a shared main-thread Handler and a tracking URL built once at class load by appending
 * fixed query parameters to AppConstants.weChatUrl.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import com.pelverex.ai.util.AppConstants;

import text.StringUtil;

public abstract class ServiceConstants {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final String trackingUrl = StringUtil.concat(new StringBuilder(), AppConstants.weChatUrl, "itjid=116840&itcid=11670");
}
