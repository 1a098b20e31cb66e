/*
 * Stand-in for JPush's JPushInterface (not served by any registry here): there is no push
 * service, so nothing is registered (the registration id stays empty), alias requests go nowhere
 * and no push is ever delivered.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /** Never registered: always the empty string. */
    public static String getRegistrationID(Context context) {
        return "";
    }

    public static void setAlias(Context context, int sequence, String alias) {
    }

    public static void deleteAlias(Context context, int sequence) {
    }
}
