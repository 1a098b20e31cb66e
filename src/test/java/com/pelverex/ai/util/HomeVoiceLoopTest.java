package com.pelverex.ai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelverex.ai.jobs.AppRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The home voice loop's engine start while the speech model is not on the device. */
@RunWith(AppRunner.class)
public class HomeVoiceLoopTest {

    @Test
    public void aStartWithoutTheModelPausesAndTurnsReadyAndClickableSixtySecondsLater() throws Exception {
        HomeVoiceLoop loop = new HomeVoiceLoop();
        // the model's download fails, so the model stays missing
        try (AutoCloseable offline = AppRunner.serversOutOfReach()) {
            loop.startEngine();
            assertEquals(1, loop.state);
            assertEquals(2, loop.stateReason);
            assertFalse(loop.stateClickable);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertTrue(loop.engineReady);
            assertTrue(loop.stateClickable);
        } finally {
            loop.releaseEngine("test");
        }
    }
}
