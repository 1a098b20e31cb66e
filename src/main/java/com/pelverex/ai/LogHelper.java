/*
 * Small log and string-building helpers shared by the screens and services. Three call shapes:
 * (prefix, value, tag) logs prefix + value under tag; (builder, value, tag) appends value to the
 * builder and logs it; (number, tag, builder) appends the number and logs it. The other logger
 * names of the app (logging.AppLogger, common.AppLogger, AppLog.AppLogger, ...) extend this class.
 */
package com.pelverex.ai;

import android.util.Log;

import java.util.Iterator;

/**
 * Every method is static and stateless: each one either writes a single Log line or returns the
 * joined text, and none keeps the pieces after returning.
 */
public class LogHelper {

    /** The same helpers under the name LogHelper.AppLogger. */
    public static class AppLogger extends LogHelper {
    }

    /** Shared instance for callers that reach the helpers through a field. */
    public static final LogHelper appLogger = new LogHelper();

    // ---- (prefix, value, tag): debug level ----

    public static void log(String prefix, Object value, String tag) {
        // String concatenation turns a null value into the text null, so log("id=", null, "T")
        // writes id=null under tag T rather than throwing.
        Log.d(tag, prefix + value);
    }

    /**
     * Every method in this group does the same debug-level join, so the choice of name changes
     * nothing in the output.
     */
    public static void logPair(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logWithPrefix(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logConcat(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logMessage(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void concatAndLog(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logJoined(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logPrefixed(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logWithReason(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logTagged(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logValue(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logWithTag(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logWithValue(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logDebug(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    // ---- (prefix, value, tag): info, warning and error level ----

    public static void logInfo(String prefix, Object value, String tag) {
        // These methods use the same joining as the debug group and differ only in the Log level
        // they write at.
        Log.i(tag, prefix + value);
    }

    public static void info(String prefix, Object value, String tag) {
        Log.i(tag, prefix + value);
    }

    /**
     * warn and w are interchangeable: both write at warning level, with the prefix directly
     * followed by the value and no separator added.
     */
    public static void warn(String prefix, Object value, String tag) {
        Log.w(tag, prefix + value);
    }

    public static void w(String prefix, Object value, String tag) {
        Log.w(tag, prefix + value);
    }

    public static void warnWithPrefix(String prefix, Object value, String tag) {
        Log.w(tag, prefix + value);
    }

    public static void logWarning(String prefix, Object value, String tag) {
        Log.w(tag, prefix + value);
    }

    public static void error(String prefix, Object value, String tag) {
        Log.e(tag, prefix + value);
    }

    public static void errorWithPrefix(String prefix, Object value, String tag) {
        Log.e(tag, prefix + value);
    }

    public static void logError(String prefix, Object value, String tag) {
        Log.e(tag, prefix + value);
    }

    public static void logFailure(String prefix, Object value, String tag) {
        Log.e(tag, prefix + value);
    }

    // ---- (builder, value, tag): the value ends the builder's text ----

    public static void appendAndLog(StringBuilder builder, Object value, String tag) {
        // Appends into the caller's own builder: if sb holds count= and appendAndLog(sb, 7, "T")
        // runs, sb then holds count=7, so a second call on the same builder adds to that text.
        Log.d(tag, builder.append(value).toString());
    }

    public static void logAppended(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logAppend(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logBuilder(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    /**
     * The three log overloads are picked by argument types at compile time: a String first
     * argument takes the prefix form, a StringBuilder the builder form and a number the numeric
     * form; a bare null first argument matches both String and StringBuilder and does not compile.
     */
    public static void log(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void d(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void debug(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logWithSuffix(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logWithPrefix(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logMessage(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logEvent(StringBuilder builder, Object value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void logInfo(StringBuilder builder, Object value, String tag) {
        // This is the only builder form at info level; a null builder throws NullPointerException
        // at the append.
        Log.i(tag, builder.append(value).toString());
    }

    /** Starts a builder with the three pieces in order, for a later (builder, value, tag) call. */
    public static StringBuilder concatToBuilder(String first, Object second, String third) {
        // Example: concatToBuilder("a=", 3, ", b=") gives a builder holding a=3, b=, ready for the
        // value that a builder-form call appends next.
        return new StringBuilder(first).append(second).append(third);
    }

    // ---- (number, tag, builder): the number ends the builder's text ----

    public static void appendAndLog(long number, String tag, StringBuilder builder) {
        // The argument order is number, tag, builder; an int argument widens to long, so
        // appendAndLog(5, "T", sb) appends 5 to sb and logs the whole text.
        Log.d(tag, builder.append(number).toString());
    }

    public static void log(long number, String tag, StringBuilder builder) {
        Log.d(tag, builder.append(number).toString());
    }

    public static void logInt(long number, String tag, StringBuilder builder) {
        Log.d(tag, builder.append(number).toString());
    }

    public static void logStateWithTag(long number, String tag, StringBuilder builder) {
        Log.d(tag, builder.append(number).toString());
    }

    public static void logWithNumber(long number, String tag, StringBuilder builder) {
        Log.d(tag, builder.append(number).toString());
    }

    /**
     * Takes a double, so 4.5 is appended as 4.5 and a whole value such as 4 as 4.0.
     */
    public static void refreshReviews(double number, String tag, StringBuilder builder) {
        Log.d(tag, builder.append(number).toString());
    }

    // ---- (number, prefix, tag) ----

    public static void logInfo(long number, String prefix, String tag) {
        // Here the number comes first but is written after the prefix: logInfo(3, "retry ", "T")
        // logs retry 3 at info level.
        Log.i(tag, prefix + number);
    }

    public static void logPrefixedInt(long number, String prefix, String tag) {
        // In the debug-level numeric forms a negative number keeps its minus sign, so
        // logPrefixedInt(-1, "code=", "T") logs code=-1.
        Log.d(tag, prefix + number);
    }

    public static void logCodeWithPrefix(long number, String prefix, String tag) {
        Log.d(tag, prefix + number);
    }

    public static void logWithState(long number, String prefix, String tag) {
        Log.d(tag, prefix + number);
    }

    public static void logFileHandle(long number, String prefix, String tag) {
        Log.d(tag, prefix + number);
    }

    public static void logValue(long number, String prefix, String tag) {
        Log.d(tag, prefix + number);
    }

    public static void debugWithCode(long number, String prefix, String tag) {
        Log.d(tag, prefix + number);
    }

    public static void warnWithCode(long number, String prefix, String tag) {
        // This is the only numeric-prefix form at warning level.
        Log.w(tag, prefix + number);
    }

    // ---- builders: head + value + tail ----

    public static StringBuilder builderOf(String head, Object value, String tail) {
        // Returns a fresh builder on each call; builderOf("n=", 5, ";") and builderOf(5, "n=",
        // ";") both hold n=5;, and the second is chosen because an int first argument cannot be a
        // String.
        return new StringBuilder(head).append(value).append(tail);
    }

    public static StringBuilder builderOf(long number, String head, String tail) {
        return new StringBuilder(head).append(number).append(tail);
    }

    public static StringBuilder newBuilder(String head, Object value, String tail) {
        return new StringBuilder(head).append(value).append(tail);
    }

    public static StringBuilder buildMessage(String head, Object value, String tail) {
        return new StringBuilder(head).append(value).append(tail);
    }

    public static StringBuilder buildMessage(long number, String head, String tail) {
        return new StringBuilder(head).append(number).append(tail);
    }

    public static StringBuilder joinToBuilder(String head, Object value, String tail) {
        return new StringBuilder(head).append(value).append(tail);
    }

    public static StringBuilder startPrompt(String head, Object value, String tail) {
        return new StringBuilder(head).append(value).append(tail);
    }

    public static StringBuilder formatWithPrefix(long number, String head, String tail) {
        return new StringBuilder(head).append(number).append(tail);
    }

    public static StringBuilder concatWithNumber(long number, String head, String tail) {
        return new StringBuilder(head).append(number).append(tail);
    }

    /**
     * Unlike the builder forms above, this group returns finished Strings; formatWithSuffix(10,
     * "[", "]") returns [10].
     */
    public static String formatWithSuffix(long number, String head, String tail) {
        return head + number + tail;
    }

    public static String concat(String head, Object value, String tail) {
        return head + value + tail;
    }

    public static String extractJsonString(String head, Object value, String tail) {
        return head + value + tail;
    }

    /**
     * Four-part joins; a null part becomes the text null, as in plain concatenation.
     */
    public static String concat(String first, Object second, String third, Object fourth) {
        return first + second + third + fourth;
    }

    public static String formatLog(String first, Object second, String third, Object fourth) {
        return first + second + third + fourth;
    }

    // ---- a builder given, the rest appended, the text returned ----

    public static String appendAll(StringBuilder builder, Object first, Object second, Object third) {
        // Mutates the caller's builder and returns its text: with sb holding x:, appendAll(sb, 1,
        // 2, 3) returns x:123 and sb keeps that text.
        return builder.append(first).append(second).append(third).toString();
    }

    public static String concat(StringBuilder builder, Object first, Object second, Object third) {
        return builder.append(first).append(second).append(third).toString();
    }

    public static String buildUrl(StringBuilder builder, Object first, Object second, Object third) {
        return builder.append(first).append(second).append(third).toString();
    }

    public static String finishPrompt(StringBuilder builder, Object first, Object second, Object third) {
        return builder.append(first).append(second).append(third).toString();
    }

    /**
     * The suffix is appended as a character, so ')' adds one parenthesis rather than its numeric
     * code.
     */
    public static String appendWithSuffix(StringBuilder builder, Object value, char suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /** s without its last count characters, from start on. */
    public static String dropLast(int count, int start, String s) {
        // Example: dropLast(2, 1, "abcdef") returns bcd; if start plus count exceeds the length,
        // substring throws StringIndexOutOfBoundsException.
        return s.substring(start, s.length() - count);
    }

    // ---- an iterator that should have been empty: the exception to throw for its element ----

    public static RuntimeException unexpectedElement(Iterator<?> it) {
        // Calls next to read the element for the message, which consumes that element; on an empty
        // iterator next throws NoSuchElementException before any IllegalStateException is built.
        return new IllegalStateException("unexpected element: " + it.next());
    }

    public static RuntimeException toError(Iterator<?> it) {
        // All three aliases delegate here and return the exception without throwing it, so the
        // caller has to throw the result itself.
        return unexpectedElement(it);
    }

    public static RuntimeException listenerError(Iterator<?> it) {
        return unexpectedElement(it);
    }

    public static RuntimeException nextError(Iterator<?> it) {
        return unexpectedElement(it);
    }
}
