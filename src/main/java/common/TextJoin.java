/*
 * Wraps a number in a prefix and a suffix, e.g. wrap(7, "未知(", ")") gives "未知(7)".
 */
package common;

public final class TextJoin {
    private TextJoin() {
    }

    public static String wrap(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
