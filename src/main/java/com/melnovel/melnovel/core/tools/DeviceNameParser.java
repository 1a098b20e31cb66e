/*
 * Reduces a device name to a short key. Names starting with MIWD keep their leading run of
 * letters. Other names keep the text before the first space, underscore or hyphen, except that a
 * first segment of YS is replaced by the second segment.
 */
package com.melnovel.melnovel.core.tools;

/**
 * 设备名解析策略
 *
 */
public abstract class DeviceNameParser {

    public static String parse(String name) {
        // Null and empty names both yield an empty string.
        if (name == null || name.isEmpty()) return "";
        int len = name.length();
        char[] chars=name.toCharArray();

        int end = len;

        // 特殊规则：以 MIWD 开头，取连续字母前缀
        if (len >= 4
                && chars[0] == 'M'
                && chars[1] == 'I'
                && chars[2] == 'W'
                && chars[3] == 'D') {

            // For example, "MIWDabc-1" stops at '-' and yields "MIWDabc", and "MIWD123" yields
            // "MIWD".
            end = 0;
            while (end < len) {
                char c = chars[end];
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                    end++;
                } else {
                    break;
                }
            }

            // 如果前缀为空（理论不可能），兜底用整串
            if (end <= 0) end = len;

            return name.substring(0, end);
        }

        // 默认规则：遇到 空格 / _ / - 就截断
        end = 0;
        while (end < len) {
            char c = chars[end];
            if (c == ' ' || c == '_' || c == '-') break;
            end++;
        }

        // 原单段结果
        String first = name.substring(0, end);

        // 特殊：当前缀为 "YS" 时，取第二段
        if ("YS".equals(first)) {
            // 跳过分隔符
            int i = end;
            // Runs of separators are skipped, so "YS__-BP 01" yields "BP".
            while (i < len) {
                char c = chars[i];
                if (c == ' ' || c == '_' || c == '-') i++;
                else break;
            }
            // "YS" alone or followed only by separators yields an empty string.
            if (i >= len) return "";

            // 从 i 开始取第二段
            int j = i;
            while (j < len) {
                char c = chars[j];
                if (c == ' ' || c == '_' || c == '-') break;
                j++;
            }
            return name.substring(i, j);
        }

        return first;
    }
}
