/*
 * Turns a recognized utterance into a short assistant name. It deletes punctuation, then
 * repeatedly cuts known naming cues from the front and filler endings from the back. Both cue
 * tables are sorted longest-first once at class load, so "以后我就叫你" is tried before "叫你" and a
 * longer cue wins over its shorter tail. A result longer than five characters, or nothing left
 * after stripping, gives an empty string.
 */
package com.pelverex.ai.util;

import java.util.Arrays;

/**
 * 从语音识别文本中剥离取名指令的前后缀（如"你叫XX" / "叫我XX" / "XX就好了"），
 * 提取给 AI 助手起的名字。
 */
public abstract class NameCueStripper {

    public static final String[] namePrefixes = new String[]{
            "你的名字叫","你的名字是","助手的名字叫","助手的名字是",
            "以后我就叫你","以后我就叫","以后你就叫","以后就叫","以后叫你","我想让你叫",
            "我给你起名叫","给你起名叫","给它起名叫",
            "名字叫","名字是","起名叫","取名叫",
            "叫做","你就叫我","你就叫","你可以叫我","我以后叫你","叫我一声",
            "叫你","叫我","教你","教我","交我","我叫",
            "你叫","就叫","叫","我是"
    };

    public static final String[] nameSuffixes = new String[]{
            "就可以了","都可以","就行了","就好了","就行","就好",
            "好吧","吧","呀","哦","啊","了"
    };

    static {
        // 长的优先匹配
        Arrays.sort(namePrefixes, (x, y) -> y.length() - x.length());
        // The sort is stable, so cues of equal length keep their listed order; both public arrays
        // are reordered in place.
        Arrays.sort(nameSuffixes, (x, y) -> y.length() - x.length());
    }

    /**
     * 从语音识别文本里提取大模型的【名字】，**不含**用户的"叫我/我叫"部分。
     * <p>输出长度 ≤ 5；否则当作"不是改名指令"。
     *
     * @param text 原始识别文本，可以是 null（返回空串）
     * @return 提取到的纯名字，或空串
     */
    public static String stripNameCues(String text) {
        if (text == null) return "";
        StringBuilder f = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 去掉语音识别常见的标点符号，保留间隔号 ·
            if (c != '\u00b7' && " \uff0c\u3002\uff01\uff1f\u3001\uff1b\uff1a\u2026\u201c\u201d\u2018\u2019\u300c\u300d\u300e\u300f\uff08\uff09\u3010\u3011\u300a\u300b\u3008\u3009,.!?;:\"'()[]{}<>-_~\uff5e/\\|*#@$%^&+=`".indexOf(c) >= 0) continue;
            f.append(c);
        }
        // trim only affects whitespace not already removed, such as tabs or newlines.
        String result = f.toString().trim();
        if (result.length() > Integer.MAX_VALUE) {
            result = result.substring(0, Integer.MAX_VALUE);
        }
        if (result.isEmpty()) return "";

        // 反复剪掉前缀与后缀，直到不再变化
        boolean changed = true;
        // Example: "你的名字叫小白就好了！" loses "！", then "你的名字叫" and "就好了" are cut. A second pass changes
        // nothing, leaving "小白".
        while (changed) {
            changed = false;
            for (String prefix : namePrefixes) {
                if (result.length() >= prefix.length() && result.startsWith(prefix)) {
                    result = result.substring(prefix.length());
                    changed = true;
                }
            }
            for (String suffix : nameSuffixes) {
                if (result.length() >= suffix.length() && result.endsWith(suffix)) {
                    result = result.substring(0, result.length() - suffix.length());
                    changed = true;
                }
            }
        }
        // Length counts UTF-16 chars, so a six-character remainder is rejected entirely rather
        // than shortened.
        if (result.length() > 5 ) return "";
        return result;
    }
}
