/*
 * String and map helpers of the device code: those of strings.StringUtil, a field joined from
 * its byte parts, and a retry count stepped in a map.
 */
package util;

import java.util.Map;

public class TextTruncator extends strings.StringUtil {
    /** Puts low + high (the parts of a little-endian value, high already shifted) under key. */
    public static void putCombined(int low, int high, Map map, String key) {
        map.put(key, low + high);
    }

    /** Stores count + step under key (a retry count going up). */
    public static void updateRetryCount(int count, int step, Map map, String key) {
        map.put(key, count + step);
    }
}
