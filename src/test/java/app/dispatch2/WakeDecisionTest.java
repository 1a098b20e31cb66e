/*
 * Tests TaggedHolder.decide against fixed text and voiceprint scores, checking the accepted flag,
 * the reason code and the threshold used. Also tests how recordRejection and recordSuccess relearn
 * the thresholds into a WakeProfile that is read back with WakeProfile.load. The static timestamps
 * on b_2 are zeroed before each agent is made, so their values don't carry over between tests.
 */
package app.dispatch2;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.wake.support.DecisionResult;
import app.wake.support.FlagPair;
import app.wake.support.WakeProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The wake-word decision agent (as VoiceCommandView builds it): thresholds, rejection streak, threshold learning. */
@RunWith(AppRunner.class)
public class WakeDecisionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TaggedHolder agent;

    @Before
    public void freshAgent() {
        android.support.v4.media.session.b_2.highSensitivitySince = 0;
        android.support.v4.media.session.b_2.lastWakeHitAt = 0;
        agent = new TaggedHolder(context, 11);
    }

    @Test
    public void withoutVoiceprintOnlyTextAtOrAbove072Wakes() {
        // A voiceprint score of -1 is the no-voiceprint case; text 0.72, exactly at the threshold,
        // passes, and 0.71 fails with reason 1.
        DecisionResult pass = agent.decide(0.72f, -1f, new FlagPair());
        DecisionResult fail = agent.decide(0.71f, -1f, new FlagPair());
        assertTrue(pass.accepted);
        assertFalse(fail.accepted);
        assertEquals(1, fail.reason);
    }

    @Test
    public void voiceprintBelowThresholdRejectsEvenPerfectText() {
        // 0.54 is rejected on the voiceprint with reason 3, while 0.55 in the next test is not
        // rejected on the voiceprint.
        DecisionResult result = agent.decide(1.0f, 0.54f, new FlagPair());
        assertFalse(result.accepted);
        assertEquals(3, result.reason);
    }

    @Test
    public void twoNearMissesInARowLowerTheThresholdAndAWakeResetsTheStreak() {
        // Text 0.44 is a near miss, reason 4; the third such miss in a row is accepted with reason
        // 5, and that wake resets the streak index to 0.
        DecisionResult first = agent.decide(0.44f, 0.55f, new FlagPair());
        assertFalse(first.accepted);
        assertEquals(4, first.reason);
        assertFalse(agent.decide(0.44f, 0.55f, new FlagPair()).accepted);

        DecisionResult third = agent.decide(0.44f, 0.55f, new FlagPair());
        assertTrue(third.accepted);
        assertEquals(5, third.reason);
        assertEquals(0, agent.index);
    }

    @Test
    public void learnedThresholdsReplaceTheDefaultsOnceReady() {
        WakeProfile profile = new WakeProfile();
        profile.optimalTextThreshold = 0.7f;
        profile.ready = true;
        // Once the profile is ready, its text threshold of 0.7 is used, so text 0.5 fails and the
        // result reports 0.7.
        agent.secondary = profile;

        DecisionResult result = agent.decide(0.5f, 0.6f, new FlagPair());
        assertFalse(result.accepted);
        assertEquals(0.7f, result.threshold, 1e-6);
    }

    @Test
    public void tenWakesRelearnThresholdsFromSuccessesAndRejectedVoiceprints() {
        agent.recordRejection(0.3f, 0.60f);
        agent.recordRejection(0.3f, 0.64f);
        agent.recordRejection(0.3f, 0.62f);
        // Nine successes leave the profile not ready; the tenth triggers the relearn.
        for (int i = 0; i < 9; i++) agent.recordSuccess(0.9f, 0.9f);
        assertFalse(((WakeProfile) agent.secondary).ready);
        agent.recordSuccess(0.6f, 0.7f);

        WakeProfile saved = WakeProfile.load(context);
        assertTrue(saved.ready);
        assertEquals(10, saved.successCount);
        assertEquals(3, saved.rejectCount);
        // The recalculation counter is back at 0 once the thresholds are relearned.
        assertEquals(0, saved.recalculationCounter);
        // 0.6 is the lowest text score among the ten successes (the others are 0.9), giving 0.6 ×
        // 0.92 = 0.552.
        assertEquals(0.6f * 0.92f, saved.optimalTextThreshold, 1e-5);
        // from 0.7 * 0.88 = 0.616 up towards 0.62 + 0.05, by at most 0.03
        assertEquals(0.646f, saved.optimalVoiceprintThreshold, 1e-5);
    }
}
