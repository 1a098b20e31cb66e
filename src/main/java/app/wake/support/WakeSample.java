/*
 * One wake attempt: its text score, voiceprint score (-1 when none), whether it was accepted and
 * when it happened.
 */
package app.wake.support;

public final class WakeSample {
    public final float textScore;
    public final float voiceprintScore;
    public final boolean success;
    public final long time;

    public WakeSample(float textScore, float voiceprintScore, boolean success, long time) {
        this.textScore = textScore;
        this.voiceprintScore = voiceprintScore;
        this.success = success;
        this.time = time;
    }
}
