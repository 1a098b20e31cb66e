/*
 * Holds reference data for five blood-lipid lab items, plus helpers that match report item names
 * and values to them. findIndicator normalizes a name, tries exact alias matches in the order of
 * indicators, then tries substring matches in the order of reversedIndicators. parseNumber pulls
 * the first signed decimal out of a piece of text, and formatNumber prints a value with at most
 * two decimals.
 */
package com.pelverex.ai.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 血脂指标
public abstract class LipidIndicators {

    /**
     * reversedIndicators refers to this list by index 0 to 4, so reordering it changes the
     * fuzzy-match order.
     */
    public static final List<LabItemRef> indicators = Collections.unmodifiableList(Arrays.asList(
            new LabItemRef(
                    "总胆固醇(TC)",
                    "总胆固醇",
                    new String[]{"tc", "tcho", "chol", "cholesterol", "totalcholesterol", "总胆固醇", "胆固醇"},
                    "mmol/L", 2.80, 5.20, "合适水平 <5.2 mmol/L", false
            ),
            new LabItemRef(
                    "甘油三酯(TG)",
                    "甘油三酯",
                    new String[]{"tg", "trig", "triglyceride", "triglycerides", "甘油三酯"},
                    "mmol/L", 0.00, 1.70, "合适水平 <1.7 mmol/L", false
            ),
            new LabItemRef(
                    "高密度脂蛋白(HDL-C)",
                    "高密度脂蛋白",
                    new String[]{"hdl", "hdlc", "hdl_c", "hdl-c", "高密度脂蛋白"},
                    "mmol/L", 1.00, 3.00, "理想水平 ≥1.0 mmol/L", true
            ),
            new LabItemRef(
                    "低密度脂蛋白(LDL-C)",
                    "低密度脂蛋白",
                    new String[]{"ldl", "ldlc", "ldl_c", "ldl-c", "低密度脂蛋白"},
                    "mmol/L", 0.00, 3.40, "合适水平 <3.4 mmol/L", false
            ),
            new LabItemRef(
                    "总胆固醇/高密度脂蛋白比值(TC/HDL-C)",
                    "TC/HDL比值",
                    new String[]{"tc_hdl", "tchdl", "tc/hdl", "tc_hdl_c", "比值", "TC/HDL比值", "总胆固醇/高密度脂蛋白比值"},
                    "", 0.00, 4.50, "合适水平 <4.5", false
            )
    ));

    // 模糊匹配时按此顺序查找
    public static final List<LabItemRef> reversedIndicators = Arrays.asList(
            indicators.get(4), // TC/HDL 比值
            indicators.get(3), // LDL-C
            indicators.get(2), // HDL-C
            indicators.get(1), // TG
            indicators.get(0)  // TC
    );

    /**
     * A public mutable map keyed by four of the short names, with no entry for the ratio;
     * LinkedHashMap keeps insertion order when iterating.
     */
    public static final LinkedHashMap<String, Double> referenceValues = new LinkedHashMap<>();

    static {
        referenceValues.put("总胆固醇", 38.67);
        referenceValues.put("高密度脂蛋白", 38.67);
        referenceValues.put("低密度脂蛋白", 38.67);
        referenceValues.put("甘油三酯", 88.57);
    }

    /**
     * Accepts an optional minus sign, digits and an optional fraction, but no exponent or leading
     * dot; for ".5", find() returns "5".
     */
    public static final Pattern numberPattern =
            Pattern.compile("-?\\d+(\\.\\d+)?");

    public static String formatNumber(double value) {
        // Whole values print without a fraction, e.g. 5.0 gives "5".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        // Locale.ROOT keeps the decimal point as '.'. Trace: 1.50 gives "1.50" and then "1.5",
        // while 2.999 rounds to "3.00", drops its zeros to "3.", and ends as "3".
        String text = String.format(Locale.ROOT, "%.2f", value);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    public static LabItemRef findIndicator(String itemName) {
        String normalized = "";
        if (itemName != null) {
            // Normalization lowercases and trims the name, cuts it at the first ASCII or
            // full-width opening bracket, then removes spaces, tabs and both kinds of colon. For
            // example, "HDL-C (mmol/L):" becomes "hdl-c", which is an exact alias.
            normalized = itemName.toLowerCase(Locale.ROOT).trim();
            // 判断字符串是否存在括号
            int bracketIndex = normalized.indexOf('(');
            int fullWidthBracketIndex = normalized.indexOf('（');
            // Keeps whichever bracket comes first when both kinds are present.
            if (bracketIndex >= 0 && (fullWidthBracketIndex < 0 || bracketIndex < fullWidthBracketIndex)) {
                fullWidthBracketIndex = bracketIndex;
            }
            if (fullWidthBracketIndex >= 0) {
                normalized = normalized.substring(0, fullWidthBracketIndex);
            }
            normalized = normalized.replace(" ", "").replace("\t", "");
            normalized = normalized.replace(":", "").replace("：", "");
        }
        // A null name, a blank name, or a name that starts with a bracket matches nothing.
        if (normalized.isEmpty()) {
            return null;
        }
        // Aliases are lowercased before comparing, so the alias "TC/HDL比值" matches the input
        // "tc/hdl比值".
        for (LabItemRef indicator : indicators) {
            for (String alias : indicator.aliases) {
                if (alias.toLowerCase(Locale.ROOT).equals(normalized)) {
                    return indicator;
                }
            }
        }
        // The ratio is checked first because its aliases contain other items' aliases. For
        // example, "tc/hdl-c" contains both "tc/hdl" and "hdl-c", and checking the ratio first
        // makes it win.
        for (LabItemRef indicator : reversedIndicators) {
            for (String alias : indicator.aliases) {
                String lowerAlias = alias.toLowerCase(Locale.ROOT);
                // The length limit keeps short aliases such as "tc", "tg" or "比值" out of substring
                // matching.
                if (lowerAlias.length() >= 3 && normalized.contains(lowerAlias)) {
                    return indicator;
                }
            }
        }
        return null;
    }
    /**
     * Returns the first number in the text or null, e.g. "5.2 mmol/L" gives 5.2, "<1.7" gives 1.7
     * and "3-5" gives 3.
     */
    public static Double parseNumber(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = numberPattern.matcher(text.trim());
        if (!matcher.find()) {
            return null;
        }
        try {
            return Double.parseDouble(matcher.group());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

}
