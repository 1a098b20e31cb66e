/*
 * String-building helpers used across the app: joins of two to four pieces, appends onto a given
 * builder, truncation with a suffix, exception messages and a few numeric blends. The other helper
 * names of the app (strings.StringConcat, text.Strings, util.Strings, text.TextTruncator, ...)
 * extend this class.
 */
package strings;

import android.util.Log;

import java.util.Map;

public class StringUtil {

    // ---- joins: every piece in order, as text ----

    public static String concat(Object first, Object second) {
        return String.valueOf(first) + second;
    }

    public static String concat(Object first, Object second, Object third) {
        return String.valueOf(first) + second + third;
    }

    public static String concat(Object first, Object second, Object third, Object fourth) {
        return String.valueOf(first) + second + third + fourth;
    }

    public static String join(Object first, Object second, Object third) {
        return concat(first, second, third);
    }

    public static String joinWithSeparator(Object first, Object separator, Object second) {
        return concat(first, separator, second);
    }

    public static String joinPair(Object first, Object second) {
        return concat(first, second);
    }

    public static String combine(Object first, Object second) {
        return concat(first, second);
    }

    public static String f(Object first, Object second, Object third) {
        return concat(first, second, third);
    }

    public static String appendPair(Object first, Object second, Object third) {
        return concat(first, second, third);
    }

    public static String buildUrl(String scheme, String host, String path) {
        return scheme + host + path;
    }

    // ---- a number between a head and a tail ----

    public static String withId(long number, String head, String tail) {
        return head + number + tail;
    }

    public static String joinInt(long number, String head, String tail) {
        return head + number + tail;
    }

    public static String format(long number, String head, String tail) {
        return head + number + tail;
    }

    public static StringBuilder buildWithNumber(long number, String head, String tail) {
        return new StringBuilder(head).append(number).append(tail);
    }

    /** base + id + tail, as a builder to append more to. */
    public static StringBuilder buildUrl(long id, String base, String tail) {
        return new StringBuilder(base).append(id).append(tail);
    }

    // ---- new builders ----

    public static StringBuilder builderOf(Object first, Object second) {
        return new StringBuilder(String.valueOf(first)).append(second);
    }

    public static StringBuilder startBuilder(Object first, Object second) {
        return builderOf(first, second);
    }

    public static StringBuilder newBuilder(Object head, Object value, Object tail) {
        return new StringBuilder(String.valueOf(head)).append(value).append(tail);
    }

    // ---- a builder given: the pieces appended, its text returned ----

    public static String concat(StringBuilder builder, Object first, Object second) {
        return builder.append(first).append(second).toString();
    }

    public static String appendAndBuild(StringBuilder builder, Object first, Object second) {
        return builder.append(first).append(second).toString();
    }

    public static String appendToString(StringBuilder builder, Object first, Object second) {
        return builder.append(first).append(second).toString();
    }

    public static String appendToString(StringBuilder builder, Object first, Object second, Object third) {
        return builder.append(first).append(second).append(third).toString();
    }

    public static String concatWith(StringBuilder builder, Object first, Object second) {
        return builder.append(first).append(second).toString();
    }

    public static String concatAll(StringBuilder builder, Object first, Object second, Object third) {
        return builder.append(first).append(second).append(third).toString();
    }

    public static String joinParts(StringBuilder builder, Object first, Object second) {
        return builder.append(first).append(second).toString();
    }

    public static String joinKeyValue(StringBuilder builder, Object separator, Object value) {
        return builder.append(separator).append(value).toString();
    }

    public static String finish(StringBuilder builder, Object last, char close) {
        return builder.append(last).append(close).toString();
    }

    public static String appendIntAndBuild(long number, String suffix, StringBuilder builder) {
        return builder.append(number).append(suffix).toString();
    }

    /** Appends first, between, second, after. */
    public static void appendCounts(long first, long second, String between, String after, StringBuilder builder) {
        builder.append(first).append(between).append(second).append(after);
    }

    // ---- exception messages ----

    public static String withMessage(Throwable e, StringBuilder builder) {
        return builder.append(e.getMessage()).toString();
    }

    public static String appendError(Throwable e, StringBuilder builder) {
        return withMessage(e, builder);
    }

    public static String appendMessage(Throwable e, StringBuilder builder) {
        return withMessage(e, builder);
    }

    public static String describe(Throwable e, StringBuilder builder) {
        return withMessage(e, builder);
    }

    public static void logError(Throwable e, StringBuilder builder, String tag) {
        Log.e(tag, withMessage(e, builder), e);
    }

    // ---- truncation ----

    /**
     * text when it has at most max characters; else its characters from start to max followed by
     * suffix, built in the given builder.
     */
    public static String truncate(int start, int max, String text, String suffix, StringBuilder builder) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return builder.append(text, start, max).append(suffix).toString();
    }

    public static String appendSubstring(int start, int max, String text, String suffix, StringBuilder builder) {
        return truncate(start, max, text, suffix, builder);
    }

    // ---- logging (prefix, value, tag) ----

    public static void logWithPrefix(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logWithValue(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    // ---- maps ----

    /** map[firstKey] = firstValue, map[secondKey] = secondValue. */
    public static void putPairs(Object firstValue, Map map, String firstKey, Object secondValue, String secondKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    public static void putPairsSwapped(Map map, String firstKey, Object firstValue, Object secondValue, String secondKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    // ---- numbers ----

    /** (a - b) * t + c: with c == b, the blend from b towards a at fraction t. */
    public static float interpolate(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    /** (whole - part) * factor + add. */
    public static float complementProduct(float whole, float part, float factor, float add) {
        return (whole - part) * factor + add;
    }
}
