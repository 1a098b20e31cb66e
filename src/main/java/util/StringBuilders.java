/*
 * String-building helper: starts a StringBuilder with the given parts joined in order, for callers
 * that keep appending to it.
 */
package util;

public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder concat(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }
}
