/*
 * String and map helpers of the device protocols: those of strings.StringUtil, and a field
 * joined from its byte parts.
 */
package util;

import java.util.Map;

public class TextTruncator extends strings.StringUtil {
    /** Puts low + high (the parts of a little-endian value, high already shifted) under key. */
    public static void putCombined(int low, int high, Map map, String key) {
        map.put(key, low + high);
    }
}
