/*
 * Project helper (not part of Guava): number checks and boolean theme attributes.
 */
package com.google.common.util.concurrent;

import android.content.Context;

import com.google.android.material.resources.MaterialAttributes;

public final class b_2 {

    private b_2() {
    }

    /** A boolean theme attribute, else the default. */
    public static boolean B(Context context, int attrResId, boolean defaultValue) {
        return MaterialAttributes.resolveBoolean(context, attrResId, defaultValue);
    }

    /** Whether text is a number: decimal, or hex with a 0x prefix. */
    public static boolean t(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String s = text.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                Long.parseLong(s.substring(2), 16);
            } else {
                Double.parseDouble(s);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
