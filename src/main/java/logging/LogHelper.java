/*
 * The app's log and string-building helpers under the name logging.LogHelper: all of them are those of
 * com.pelverex.ai.LogHelper.
 */
package logging;

public class LogHelper extends com.pelverex.ai.LogHelper {
}
