package com.pelverex.ai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelverex.ai.jobs.AppRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The online-status socket retries a server it can't reach every 3 s, at most 5 times. */
@RunWith(AppRunner.class)
public class EnhancedWebSocketManagerTest {

    @Test
    public void anUnreachableServerIsRetriedFiveTimesThenLeft() throws Exception {
        try (AutoCloseable none = AppRunner.serversOutOfReach()) {
            retriedFiveTimes();
        }
    }

    private void retriedFiveTimes() throws Exception {
        EnhancedWebSocketManager manager = new EnhancedWebSocketManager();
        manager.connect();
        // rounds until the fifth retry has failed, then two more in which no sixth may start
        for (int round = 0, after = 0; round < 40 && after < 2; round++) {
            // the failure arrives on OkHttp's thread; the retry waits 3 s on the main looper
            long end = System.currentTimeMillis() + 5000;
            while (manager.connecting.get() && System.currentTimeMillis() < end) Thread.sleep(10);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            if (manager.reconnectAttempts >= 5) after++;
        }
        long end = System.currentTimeMillis() + 5000;
        while (manager.connecting.get() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(5, manager.reconnectAttempts);
        assertFalse(manager.connected.get());
        assertFalse(manager.connecting.get());
    }
}
