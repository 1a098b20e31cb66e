/*
 * The helpers of AppUtils (confirm dialogs and the rest) under the name CommonUtils, plus the
 * name the user wants the AI assistant to call them, kept in the app's preferences.
 */
package com.pelverex.ai.util;

import android.content.Context;

public abstract class CommonUtils extends AppUtils {
    /** 「怎么称呼你」 */
    public static final String KEY_CALL_NAME = "user_call_name";

    public static String getNickname(Context context) {
        return context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE)
                .getString(KEY_CALL_NAME, "");
    }

    public static void saveNickname(Context context, String nickname) {
        context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE)
                .edit().putString(KEY_CALL_NAME, nickname).apply();
    }
}
