/*
 * String-building helpers under the name helpers.StringHelper: those of strings.StringUtil.
 */
package helpers;

public class StringHelper extends strings.StringUtil {
}
