/*
 * Result of one wake decision: whether the wake is accepted, the combined text/voiceprint score,
 * the reason code (logged through f_2.C) and the threshold the score was held against.
 */
package app.wake.support;

public final class DecisionResult {
    public final boolean accepted;
    public final float combinedScore;
    public final int reason;
    public final float threshold;

    public DecisionResult(boolean accepted, float combinedScore, int reason, float threshold) {
        this.accepted = accepted;
        this.combinedScore = combinedScore;
        this.reason = reason;
        this.threshold = threshold;
    }
}
