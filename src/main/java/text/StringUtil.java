/*
 * String-building helpers under the name text.StringUtil: those of strings.StringUtil.
 */
package text;

public class StringUtil extends strings.StringUtil {
}
