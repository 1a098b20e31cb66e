/*
 * The app's log and string-building helpers under the name app.logging.AppLog: all of them are those of
 * com.pelverex.ai.LogHelper.
 */
package app.logging;

public class AppLog extends com.pelverex.ai.LogHelper {
}
