/*
 * String-building helpers of strings.StringUtil, plus the case-index mappings of the switches that
 * name this class: 1-based command codes to 0-based cases, enum or number codes to their index.
 */
package refreshReviews;

public class MessageCodeMapper extends strings.StringUtil {

    /** Case index of a 1-based code: 1 gives 0, 2 gives 1 ...; 0 or less gives -1 (no case). */
    public static int ordinalOf(int code) {
        return code > 0 ? code - 1 : -1;
    }

    /** Case index of a code: an enum's ordinal, a number's int value, else -1. */
    public static int ordinal(Object code) {
        if (code instanceof Enum) {
            return ((Enum<?>) code).ordinal();
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return -1;
    }

    /** The indexes 0 to count - 1, in order. */
    public static int[] valuesOf(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i;
        }
        return values;
    }

    /** The text with surrounding blanks removed; null gives "". */
    public static String mapCode(String text) {
        return text == null ? "" : text.trim();
    }
}
