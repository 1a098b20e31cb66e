/*
 * String builders started from a text.
 */
package strbuild;

public final class Builders {

    private Builders() {
    }

    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }
}
