/*
 * The app's log and string-building helpers under the name common.AppLogger: all of them are those of
 * com.pelverex.ai.LogHelper.
 */
package common;

public class AppLogger extends com.pelverex.ai.LogHelper {
}
