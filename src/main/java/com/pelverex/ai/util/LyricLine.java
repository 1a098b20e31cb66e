/*
 * Immutable lyric row: a start offset in milliseconds, which findLineIndex compares with playback
 * position, plus its text.
 */
package com.pelverex.ai.util;

/** 单行歌词：起始时间（毫秒）与文本。
 */
public final class LyricLine {
    public final int timeMs;
    public final String text;

    public LyricLine(int timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text;
    }
}
