/*
 * String-building helpers used by log and message lines.
 */
package q;

public final class StringHelpers {

    private StringHelpers() {
    }

    /** Appends text[start, end) and the suffix to builder and returns the result. */
    public static String appendRange(int start, int end, String text, String suffix, StringBuilder builder) {
        builder.append(text.substring(start, end));
        builder.append(suffix);
        return builder.toString();
    }

    /** Appends the throwable's message to builder and returns the result. */
    public static String appendMessage(Throwable e, StringBuilder builder) {
        builder.append(e.getMessage());
        return builder.toString();
    }

    /** prefix followed by value. */
    public static String concat(String prefix, String value) {
        return prefix + value;
    }
}
