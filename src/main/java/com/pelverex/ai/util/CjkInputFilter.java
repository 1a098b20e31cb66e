/*
 * An InputFilter that checks every character of the inserted text against a fixed set of Unicode
 * blocks. If any character matches, it discards the whole insertion; otherwise it returns null and
 * the text goes in unchanged.
 */
package com.pelverex.ai.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 中文输入过滤器：拒绝含中日韩文字及全角/通用标点的输入
 */
public final class CjkInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                                Spanned dest, int dstart, int dend) {
        if (source == null || source.length() == 0) return null;
        for (int i = 0; i < source.length(); i++) {
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(source.charAt(i));
            // Besides ideographs, the full-width forms and general punctuation blocks are
            // rejected, so full-width letters and digits, curly quotes and the em dash are refused
            // too.
            if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
                // An empty string drops the whole insertion, so pasting "abc中" inserts nothing
                // rather than "abc".
                return "";
            }
        }
        return null;
    }
}
