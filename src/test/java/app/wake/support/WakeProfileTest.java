/*
 * Round-trips a WakeProfile through shared preferences. Save writes the counters, both thresholds,
 * the ready flag and the sample history, and load reads them back, keeping only the newest 100 of
 * 130 records. A second test expects load to give null both when nothing is stored and when the
 * stored JSON can't be read as a profile.
 */
package app.wake.support;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The stored wake-word profile: thresholds and history survive a save/load, capped at the newest 100 records. */
@RunWith(AppRunner.class)
public class WakeProfileTest {

    /**
     * The Robolectric application, whose shared preferences back both save and load.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedProfileLoadsBackWithNewest100Records() {
        WakeProfile profile = new WakeProfile();
        profile.successCount = 5;
        profile.rejectCount = 2;
        profile.recalculationCounter = 3;
        profile.optimalTextThreshold = 0.7f;
        profile.optimalVoiceprintThreshold = 0.4f;
        profile.ready = true;
        // Sample i gets text score i/200, voiceprint 0.5, success on even i and time 1000 + i, so
        // the index of any record read back can be recovered from its fields.
        for (int i = 0; i < 130; i++) profile.records.add(new WakeSample(i / 200f, 0.5f, i % 2 == 0, 1000L + i));
        profile.save(context);

        WakeProfile loaded = WakeProfile.load(context);

        assertEquals(5, loaded.successCount);
        assertEquals(2, loaded.rejectCount);
        assertEquals(3, loaded.recalculationCounter);
        assertEquals(0.7f, loaded.optimalTextThreshold, 1e-6);
        assertEquals(0.4f, loaded.optimalVoiceprintThreshold, 1e-6);
        assertTrue(loaded.ready);
        assertEquals(100, loaded.records.size());
        // Records 0 to 29 are dropped. The first one kept is sample 30: time 1030, text score
        // 30/200 = 0.15, and success because 30 is even.
        WakeSample first = (WakeSample) loaded.records.get(0);
        WakeSample last = (WakeSample) loaded.records.get(99);
        assertEquals(1030L, first.time);
        assertEquals(30 / 200f, first.textScore, 1e-6);
        assertTrue(first.success);
        // The last one kept is sample 129, time 1129, with its voiceprint score still 0.5.
        assertEquals(1129L, last.time);
        assertEquals(0.5f, last.voiceprintScore, 1e-6);
    }

    @Test
    public void missingOrCorruptProfileLoadsAsNull() {
        assertNull(WakeProfile.load(context));
        // Writes to the preference file and key that load reads. A records array holding a bare
        // number instead of a sample object must load as null rather than throw.
        context.getSharedPreferences("wake_profile", Context.MODE_PRIVATE).edit()
                .putString("profile_data", "{\"records\":[1]}").commit();
        assertNull(WakeProfile.load(context));
    }
}
