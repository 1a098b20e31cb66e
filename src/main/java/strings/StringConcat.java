/*
 * String-building helpers under the name strings.StringConcat: those of strings.StringUtil.
 */
package strings;

public class StringConcat extends strings.StringUtil {
}
