/*
 * Keeps the last photo description in memory with a short object name extracted from it, valid for
 * five minutes after store. store overwrites the description, name and timestamp and resets rounds
 * to 1. isFresh compares that timestamp against the TTL, and the router relies on it to decide
 * whether remembered context can be used.
 */
package app.wake.support;

import android.util.Log;

/**
 * 视觉记忆区 —— 缓存上一次拍照的结果（纯内存，无持久化）
 * 有效期 5 分钟，超过后自动失效
 */
public final class VisualMemory {

    private static final long MEMORY_TTL_MS = 5 * 60 * 1000L;  // 5 分钟

    /** AI 识别的物体名称（从描述中提取） */
    public String objectName;
    /** 完整的视觉识别描述 */
    public String description;
    public String note;
    /** 记忆写入时间戳（System.currentTimeMillis） */
    public long storedAt;
    /** 对话轮次 */
    public int rounds;

    /** 检查记忆是否在有效期内 */
    public final boolean isFresh() {
        // storedAt stays 0 until the first store, so an unused memory is never fresh.
        if (storedAt == 0) return false;
        return (System.currentTimeMillis() - storedAt) < MEMORY_TTL_MS;
    }

    /**
     * 存储描述 → 从描述中提取物体名称（纯文本分析，无需 NLP 模型判断）
     */
    public final void store(String description) {
        this.description = description;

        // 纯文本提取物体名称
        String objName = "";
        if (!description.isEmpty()) {
            String[] prefixes = {"这是一", "是一", "这是", "是只", "是个"};
            int found = -1;
            // The first prefix in list order that occurs anywhere wins, not the earliest match;
            // the second loop looks up that prefix's length.
            for (String prefix : prefixes) {
                found = description.indexOf(prefix);
                if (found >= 0) break;
            }
            if (found >= 0) {
                int prefixLen = 2;
                for (String prefix : prefixes) {
                    if (description.indexOf(prefix) == found) {
                        prefixLen = prefix.length();
                        break;
                    }
                }
                // Example: 这是一只猫，很可爱 matches 这是一 at 0, leaving 只猫，很可爱. The comma stops the scan,
                // giving the name 只猫. Names are capped at 10 characters.
                String rest = description.substring(found + prefixLen);
                int end = Math.min(rest.length(), 10);
                for (int i = 0; i < end; i++) {
                    char c = rest.charAt(i);
                    if (c == '，' || c == '。' || c == '、' || c == ' ' || c == '\n') {
                        end = i;
                        break;
                    }
                }
                objName = rest.substring(0, end);
            } else {
                // Without any prefix, the first 15 characters serve as the name.
                objName = description.substring(0, Math.min(description.length(), 15));
            }
        }
        this.objectName = objName;

        this.storedAt = System.currentTimeMillis();
        this.rounds = 1;  // 首次存储算第一轮
        Log.d("VisualMemory", String.format(
                "记忆已存储(纯文本): object=%s, rounds=%d",
                objectName, rounds));
    }
}
