/*
 * String-building helpers under the name util.StringUtil: those of strings.StringUtil.
 */
package util;

public class StringUtil extends strings.StringUtil {
}
