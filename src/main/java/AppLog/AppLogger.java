/*
 * The app's log and string-building helpers under the name AppLog.AppLogger: all of them are those of
 * com.pelverex.ai.LogHelper.
 */
package AppLog;

public class AppLogger extends com.pelverex.ai.LogHelper {
}
