/*
 * Project helper (not a Baidu type): the small logging, string and view helpers the screens and
 * services share. The network-probe codes are those AiAdviceProbe.checkNetwork returns: 1 the
 * backend answered, 2 no network, 3 the backend failed, 4 no itsid so only the system state counts.
 */
package com.baidu.mapapi.map;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public final class f_2 {

    private f_2() {
    }

    /** 预检是否通过（1 正常，4 仅按系统联网状态）。 */
    public static boolean a(int networkCode) {
        return networkCode == 1 || networkCode == 4;
    }

    /** 预检未通过时给用户的提示。 */
    public static String b(int networkCode) {
        return networkCode == 2 ? "网络未连接，请检查网络后重试" : "网络异常，请稍后重试";
    }

    /** 预检结果的日志名。 */
    public static String D(int networkCode) {
        switch (networkCode) {
            case 1:
                return "OK";
            case 2:
                return "NO_NETWORK";
            case 3:
                return "SERVER_ERROR";
            case 4:
                return "SKIPPED";
            default:
                return "null";
        }
    }

    /** 唤醒决策原因的日志名（DecisionResult.reason）。 */
    public static String C(int reason) {
        switch (reason) {
            case 1:
                return "TEXT_ONLY";
            case 2:
                return "NORMAL";
            case 3:
                return "VOICEPRINT_LOW";
            case 4:
                return "COMBINED_LOW";
            case 5:
                return "CONTEXT_RELAXED";
            default:
                return "null";
        }
    }

    /** 语音指令类型的日志名。 */
    public static String E(int command) {
        switch (command) {
            case 1:
                return "NONE";
            case 2:
                return "IMAGE";
            case 3:
                return "PHOTO";
            case 4:
                return "VIDEO";
            case 5:
                return "AUDIO";
            case 6:
                return "EYE_MASSAGER";
            case 7:
                return "HUMIDIFIER";
            default:
                return "null";
        }
    }

    /** Inflates a list item into parent, as adapters do in onCreateViewHolder. */
    public static View d(ViewGroup context, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(context.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /** The item n places from the end: g(1, list) is the last one. */
    public static Object g(int fromEnd, List<?> list) {
        return list.get(list.size() - fromEnd);
    }

    public static String h(int value, String prefix) {
        return prefix + value;
    }

    /** The field's text, trimmed. */
    public static String i(TextView textView) {
        return textView.getText().toString().trim();
    }

    public static String j(String text, String suffix) {
        return text + suffix;
    }

    /** Logs prefix + message as an error and returns a new builder holding text. */
    public static StringBuilder l(Throwable e, StringBuilder prefix, String tag, String text) {
        Log.e(tag, prefix.append(e.getMessage()).toString());
        return new StringBuilder(text);
    }

    public static void s(Throwable e, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(e.getMessage()).toString());
    }

    public static void t(Throwable e, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(e.getMessage()).toString());
    }

    public static void u(Throwable e, StringBuilder prefix, String tag, Throwable tr) {
        Log.e(tag, prefix.append(e.getMessage()).toString(), tr);
    }

    public static void v(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    public static void x(StringBuilder message, String text, String tag) {
        Log.d(tag, message.append(text).toString());
    }

    public static void B(Throwable e, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(e.getMessage()).toString());
    }
}
