/*
 * Joins three pieces of text in order: the first, a separator and the last.
 */
package joiner;

public final class TextJoiner {
    private TextJoiner() {
    }

    public static String join(String first, String separator, String last) {
        return first + separator + last;
    }
}
