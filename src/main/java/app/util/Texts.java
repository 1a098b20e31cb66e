/*
 * String helpers.
 */
package app.util;

/**
 * Joins two strings with no separator; a null becomes the text null.
 */
public final class Texts {
    private Texts() {
    }

    public static String concat(String prefix, String text) {
        return prefix + text;
    }
}
