/*
 * One fuzzy-search hit: the table entry's text, its score, the pinyin window of the query that was
 * compared, the entry's own pinyin, and the edit distance between the two pinyin strings.
 */
package com.pelverex.ai.service;

public final class MatchCandidate {
    public final String text;
    public final float score;
    /** The query's pinyin window that produced this score. */
    public final String quality;
    /** The entry's pinyin the window was compared against. */
    public final String weight;
    public final int distance;

    public MatchCandidate(String text, float score, String quality, String weight, int distance) {
        this.text = text;
        this.score = score;
        this.quality = quality;
        this.weight = weight;
        this.distance = distance;
    }
}
