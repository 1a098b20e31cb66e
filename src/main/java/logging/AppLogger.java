/*
 * The app's log and string-building helpers under the name logging.AppLogger: all of them are those of
 * com.pelverex.ai.LogHelper.
 */
package logging;

public class AppLogger extends com.pelverex.ai.LogHelper {
}
