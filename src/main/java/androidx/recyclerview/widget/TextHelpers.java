/*
 * Project helper (not part of RecyclerView): string building, logging and SharedPreferences
 * one-liners shared by many files.
 */
package androidx.recyclerview.widget;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Map;

public final class TextHelpers {

    private TextHelpers() {
    }

    /** first + a + second + b */
    public static String a(Object a, Object b, String first, String second) {
        return first + a + second + b;
    }

    /** first + a + second + b + third */
    public static String b(Object a, Object b, String first, String second, String third) {
        return first + a + second + b + third;
    }

    /** The text after index, appended to builder. */
    public static String c(int index, String text, StringBuilder builder) {
        return builder.append(text.substring(index)).toString();
    }

    /** A builder holding first + a + second + b + third. */
    public static StringBuilder f(Object a, Object b, String first, String second, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(a);
        sb.append(second);
        sb.append(b);
        sb.append(third);
        return sb;
    }

    /** A builder holding first + a + second + b + third. */
    public static StringBuilder g(String first, Object a, String second, Object b, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(a);
        sb.append(second);
        sb.append(b);
        sb.append(third);
        return sb;
    }

    /** Appends a + first + b + second to builder. */
    public static void h(Object a, Object b, String first, String second, StringBuilder builder) {
        builder.append(a);
        builder.append(first);
        builder.append(b);
        builder.append(second);
    }

    /** Puts key1 -> value1 and key2 -> value2. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void i(Object value1, Map map, String key1, Object value2, String key2) {
        map.put(key1, value1);
        map.put(key2, value2);
    }

    /** Appends first + value + second to builder. */
    public static void j(Object value, String first, String second, StringBuilder builder) {
        builder.append(first);
        builder.append(value);
        builder.append(second);
    }

    public static void k(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void l(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void m(Throwable e, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(e.getMessage()).toString());
    }

    /** Logs first + a + second + b. */
    public static void o(String first, Object a, String second, Object b, String tag) {
        Log.d(tag, first + a + second + b);
    }

    /** Appends a + first + b + second to builder. */
    public static void r(StringBuilder builder, Object a, String first, Object b, String second) {
        builder.append(a);
        builder.append(first);
        builder.append(b);
        builder.append(second);
    }

    /** Whether a file exists at path. */
    public static boolean u(String path) {
        return new File(path).exists();
    }

    public static void w(String tag, StringBuilder prefix, Throwable th) {
        Log.w(tag, prefix.append(th).toString());
    }

    public static void y(String tag, StringBuilder prefix, Throwable th) {
        Log.e(tag, prefix.append(th).toString());
    }
}
