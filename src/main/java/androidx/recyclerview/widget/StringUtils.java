/*
 * String-building helpers under the name androidx.recyclerview.widget.StringUtils: those of strings.StringUtil.
 */
package androidx.recyclerview.widget;

public class StringUtils extends strings.StringUtil {
}
