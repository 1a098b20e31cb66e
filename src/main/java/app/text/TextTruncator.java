/*
 * String-building helpers under the name app.text.TextTruncator: those of strings.StringUtil.
 */
package app.text;

public class TextTruncator extends strings.StringUtil {
}
