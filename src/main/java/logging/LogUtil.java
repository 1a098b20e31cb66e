/*
 * Module logger under the name logging.LogUtil: logInfo, logDebug and logError (module, template,
 * arguments) are those of app.logging.LogUtil; info and warn take the same shape, and the
 * (prefix, value, tag) helpers are those of com.pelverex.ai.LogHelper.
 */
package logging;

import com.pelverex.ai.LogHelper;

public abstract class LogUtil extends app.logging.LogUtil {

    public static void info(String module, String template, Object... args) {
        logInfo(module, template, args);
    }

    public static void warn(String module, String template, Object... args) {
        logError(module, template, args);
    }

    public static void logConcat(String prefix, Object value, String tag) {
        LogHelper.logConcat(prefix, value, tag);
    }

    public static void logJoined(String prefix, Object value, String tag) {
        LogHelper.logJoined(prefix, value, tag);
    }

    public static void logWithPrefix(String prefix, Object value, String tag) {
        LogHelper.logWithPrefix(prefix, value, tag);
    }

    public static void logAppended(StringBuilder builder, Object value, String tag) {
        LogHelper.logAppended(builder, value, tag);
    }

    public static StringBuilder joinToBuilder(String head, Object value, String tail) {
        return LogHelper.joinToBuilder(head, value, tail);
    }
}
