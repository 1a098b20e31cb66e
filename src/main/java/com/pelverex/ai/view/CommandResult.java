/*
 * Outcome of matching one utterance against a keyword table: whether it matched at all, whether
 * the match was an exact pinyin hit or a fuzzy one, and the score that went with it (1.0 for an
 * exact hit, the best fuzzy candidate's score otherwise, 0 for no match).
 */
package com.pelverex.ai.view;

public final class CommandResult {
    public final boolean matched;
    public final boolean exact;
    public final boolean fuzzy;
    public final float score;

    public CommandResult(boolean matched, boolean exact, boolean fuzzy, float score) {
        this.matched = matched;
        this.exact = exact;
        this.fuzzy = fuzzy;
        this.score = score;
    }
}
