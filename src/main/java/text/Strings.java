/*
 * String-building helpers under the name text.Strings: those of strings.StringUtil.
 */
package text;

public class Strings extends strings.StringUtil {
}
