/*
 * String-building helpers under the name text.TextTruncator: those of strings.StringUtil.
 */
package text;

public class TextTruncator extends strings.StringUtil {
}
