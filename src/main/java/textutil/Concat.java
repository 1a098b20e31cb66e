/*
 * Text joining helpers: join appends two values to a builder, truncate cuts a text to a length
 * with a suffix (strings.StringUtil.truncate).
 */
package textutil;

public final class Concat {

    private Concat() {
    }

    public static String join(StringBuilder builder, Object first, Object second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String truncate(int start, int max, String text, String suffix, StringBuilder builder) {
        return strings.StringUtil.truncate(start, max, text, suffix, builder);
    }
}
