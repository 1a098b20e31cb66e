/*
 * String-building helpers under the name resetPayState.StringUtil: those of strings.StringUtil.
 */
package resetPayState;

public class StringUtil extends strings.StringUtil {
}
