/*
 * String-building helpers under the name util.Strings: those of strings.StringUtil.
 */
package util;

public class Strings extends strings.StringUtil {
}
