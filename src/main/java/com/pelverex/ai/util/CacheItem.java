/*
 * One question of the match interview: its tag key, display label, spoken question, the prompt that
 * extracts tags from the answer, the allowed values (null for free text) and whether several values
 * may be picked.
 */
package com.pelverex.ai.util;

public final class CacheItem {
    public final String key;
    public final String label;
    public final String question;
    public final String prompt;
    public final String[] options;
    public final boolean multiSelect;

    public CacheItem(String key, String label, String question, String prompt, String[] options, boolean multiSelect) {
        this.key = key;
        this.label = label;
        this.question = question;
        this.prompt = prompt;
        this.options = options;
        this.multiSelect = multiSelect;
    }
}
