/*
 * Project helper (not part of Guava): MAC and hex strings for the BLE code, span colours and small
 * conversions shared across packages.
 */
package com.google.common.util.concurrent;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class a_2 {

    private a_2() {
    }

    /** The MAC address in the upper-case form the device cache keys use. */
    public static String normalizeMac(String address) {
        return address == null ? null : address.trim().toUpperCase(Locale.ROOT);
    }

    /** The 16-bit value with its two bytes swapped (the little-endian word). */
    public static int swapBytes(int value) {
        return ((value & 0xFF) << 8) | ((value >> 8) & 0xFF);
    }

    /** A copy of the Mat as 64-bit floats, so its values can be read as doubles. */
    public static Mat toDoubleMat(Mat source) {
        Mat converted = new Mat();
        source.convertTo(converted, CvType.CV_64F);
        return converted;
    }

    /** The colour with its alpha replaced by alpha (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** Bytes as upper-case hex pairs separated by spaces, e.g. "0A FF 12". */
    public static String toHexPairs(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.ROOT, "%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The list's items joined with commas. */
    public static String joinWithCommas(List<?> items) {
        return items == null ? "" : TextUtils.join(",", items);
    }

    /** Whether two MAC addresses (or names) are the same, ignoring case; null only equals null. */
    public static boolean sameAddress(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    /** The array's items as a list. */
    public static ArrayList<Object> toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    /** Whether an HTTP method may carry a request body. */
    public static boolean permitsRequestBody(String method) {
        return !("GET".equals(method) || "HEAD".equals(method));
    }
}
