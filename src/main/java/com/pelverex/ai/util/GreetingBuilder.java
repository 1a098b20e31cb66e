/*
 * Builds the assistant's greeting from an hour of day, an optional user name and the AI's name. A
 * static block runs it for every hour when the class loads.
 */
package com.pelverex.ai.util;

import strings.StringConcat;

public abstract class GreetingBuilder {

    public static String buildGreeting(int partOfDay, String userName, String aiName) {
        String base;
        // Hours 5 to 8 give 早上好, 9 to 10 give 上午好, 11 to 13 give 中午好, and 14 to 17 give 下午好. Every
        // other value, including 0 to 4, 18 to 23 and out-of-range values like -1 or 24, gives
        // 晚上好. Example: 13 gives 中午好.
        if (partOfDay >= 5 && partOfDay < 9) {
            base = "早上好";
        } else if (partOfDay >= 9 && partOfDay < 11) {
            base = "上午好";
        } else if (partOfDay >= 11 && partOfDay < 14) {
            base = "中午好";
        } else if (partOfDay >= 14 && partOfDay < 18) {
            base = "下午好";
        } else {
            base = "晚上好";
        }

        StringBuilder sb = new StringBuilder(base);
        // The name is trimmed before it is appended. A null or blank name adds nothing, so the
        // base greeting runs straight into "。我是".
        if (userName != null && !userName.trim().isEmpty()) {
            sb.append('，').append(userName.trim());
        }
        return StringConcat.concatAll(sb, "。我是", aiName, "。聊得越多，我越懂你，也能先帮你开场。想聊就点一下我，或点下面那颗麦克风。");
    }

    static {
        // At class load this makes 48 calls to AppUtils.ensureSpeakable: each hour from 0 to 23,
        // once with a sample name and once with an empty one, each with its own label.
        for (int i = 0; i < 24; i++) {
            AppUtils.ensureSpeakable(buildGreeting(i, "小明", "小鱼"), "greeting@" + i);
            AppUtils.ensureSpeakable(buildGreeting(i, "", "小鱼"), "greeting@noName@" + i);
        }
    }
}
