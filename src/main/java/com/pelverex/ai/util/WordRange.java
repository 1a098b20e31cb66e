/*
 * One word found by a word BreakIterator in a text: its start and end offsets and the word itself.
 */
package com.pelverex.ai.util;

public final class WordRange {
    public final int start;
    public final int end;
    public final String word;

    public WordRange(int start, int end, String word) {
        this.start = start;
        this.end = end;
        this.word = word;
    }
}
