/*
 * The app's log and string-building helpers under the name app.logging.AppLogger: all of them are those of
 * com.pelverex.ai.LogHelper.
 */
package app.logging;

public class AppLogger extends com.pelverex.ai.LogHelper {
}
