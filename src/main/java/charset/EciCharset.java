/*
 * The character sets a barcode's ECI designator (value) selects, by their Java charset names;
 * forValue gives null for a value without one.
 */
package charset;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills a map once, at class load, from each listed ECI value to an EciCharset holding that value
 * and a charset name, so forValue is a plain lookup. A name listed with several values gets one
 * instance per value, and each instance's value is the value it was found under.
 */
public final class EciCharset {
    private static final Map<Integer, EciCharset> BY_VALUE = new HashMap<>();

    static {
        // Cp437 answers to 0 and 2, ISO-8859-1 to 1 and 3, and US-ASCII to 27 and 170. Unlisted
        // values such as 14 or 19 give null.
        add("Cp437", 0, 2);
        add("ISO-8859-1", 1, 3);
        add("ISO-8859-2", 4);
        add("ISO-8859-3", 5);
        add("ISO-8859-4", 6);
        add("ISO-8859-5", 7);
        add("ISO-8859-6", 8);
        add("ISO-8859-7", 9);
        add("ISO-8859-8", 10);
        add("ISO-8859-9", 11);
        add("ISO-8859-10", 12);
        add("ISO-8859-11", 13);
        add("ISO-8859-13", 15);
        add("ISO-8859-14", 16);
        add("ISO-8859-15", 17);
        add("ISO-8859-16", 18);
        add("Shift_JIS", 20);
        add("windows-1250", 21);
        add("windows-1251", 22);
        add("windows-1252", 23);
        add("windows-1256", 24);
        add("UTF-16BE", 25);
        add("UTF-8", 26);
        add("US-ASCII", 27, 170);
        add("Big5", 28);
        add("GB18030", 29);
        add("EUC-KR", 30);
    }

    public final int value;
    public final String name;

    private EciCharset(int value, String name) {
        this.value = value;
        this.name = name;
    }

    private static void add(String name, int... values) {
        for (int value : values) {
            // A later add with the same value would replace this entry.
            BY_VALUE.put(value, new EciCharset(value, name));
        }
    }

    public static EciCharset forValue(int value) {
        // The name is only a string; nothing here checks that the runtime supports it.
        return BY_VALUE.get(value);
    }
}
