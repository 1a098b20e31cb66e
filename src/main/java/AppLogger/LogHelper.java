/*
 * The app's log and string-building helpers under the name AppLogger.LogHelper: all of them are those of
 * com.pelverex.ai.LogHelper.
 */
package AppLogger;

public class LogHelper extends com.pelverex.ai.LogHelper {
}
