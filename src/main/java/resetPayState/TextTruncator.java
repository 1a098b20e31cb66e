/*
 * String-building helpers under the name resetPayState.TextTruncator: those of strings.StringUtil.
 */
package resetPayState;

public class TextTruncator extends strings.StringUtil {
}
