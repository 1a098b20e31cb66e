/*
 * Drives BleConnectionManager's fields directly and uses the main looper's paused clock to step
 * past the queue timeout and the reconnect delays. Each case gets a fresh manager with a fixed
 * remote device. Queued operations append their names to a shared list, so the order in which they
 * ran can be compared. Reconnect cases idle to one millisecond short of each delay, then to
 * exactly that delay, and read the attempt counter and the connecting flag at both points.
 */
package com.pelverex.ai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.os.Looper;

import com.pelverex.ai.jobs.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The one-at-a-time GATT operation queue, its timeout, and the reconnect backoff and limits. */
@RunWith(AppRunner.class)
public class BleConnectionManagerTest {
    private BleConnectionManager manager;
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() {
        // The runtime permission is granted on the shadow application before any Bluetooth call
        // the manager makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // App's background start-up ends first, so none of it runs alongside these cases
        AppRunner.joinAppInit();
        // Idling for zero milliseconds runs the tasks already due on the main looper without
        // moving its clock, so nothing posted earlier fires during a case's timed idles.
        idle(0);
        manager = new BleConnectionManager(App.getInstance());
        manager.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
    }

    /**
     * idleFor advances the paused main looper's clock by ms and runs every task that falls due in
     * that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void queue(String name) {
        // The entry is appended while holding manager.queueLock. Each Runnable only records its
        // name and never calls completeOperation, so the next entry waits until the test or the
        // timeout releases it.
        synchronized (manager.queueLock) {
            manager.operationQueue.add(() -> ran.add(name));
        }
    }

    @Test
    public void operationsRunOneAtATimeUntilCompleted() {
        queue("first");
        queue("second");

        // Only the head starts; "second" stays queued because "first" never signals completion.
        manager.processQueue();
        assertEquals(List.of("first"), ran);

        // completeOperation frees the running slot and starts the next entry at once, with no
        // looper idle needed.
        manager.completeOperation();
        assertEquals(List.of("first", "second"), ran);
    }

    @Test
    public void anOperationThatNeverCompletesIsReleasedAfterTheQueueTimeout() {
        queue("stuck");
        queue("next");
        manager.processQueue();

        // At 2499 ms the stuck operation still holds the queue; the 2500th millisecond fires the
        // timeout, which releases it and runs "next".
        idle(2499);
        assertEquals(List.of("stuck"), ran);
        idle(1);
        assertEquals(List.of("stuck", "next"), ran);
    }

    @Test
    public void reconnectBacksOffDoublingUpTo8Seconds() {
        // With no attempts yet, the count becomes 1 and the connect is scheduled 2000 ms later.
        manager.reconnect(); // first retry: 2000 ms
        assertEquals(1, manager.reconnectAttempts);
        idle(1999);
        assertFalse(manager.connecting);
        idle(1);
        assertTrue(manager.connecting);
        assertEquals("an automatic reconnect keeps the count", 1, manager.reconnectAttempts);

        // Cleared so the next assertFalse reflects only the new delay.
        manager.connecting = false;
        // 2000 ms doubled three times is 16000 ms, which the cap brings down to 8000 ms.
        manager.reconnectAttempts = 3; // fourth retry: 2000 * 8 capped at 8000 ms
        manager.reconnect();
        idle(7999);
        assertFalse(manager.connecting);
        idle(1);
        assertTrue(manager.connecting);
    }

    @Test
    public void noReconnectAfterAManualDisconnect() {
        // After a manual disconnect, reconnect schedules nothing: even 10 s later the count is
        // still 0 and no connect has started.
        manager.disconnect();
        manager.reconnect();

        idle(10000);
        assertEquals(0, manager.reconnectAttempts);
        assertFalse(manager.connecting);
    }

    @Test
    public void duringTheWifiGuardRetriesAreNotCounted() {
        // While the Wi-Fi guard is set, reconnect leaves the count at 2, and the connect still
        // starts within 2000 ms instead of after a doubled delay.
        manager.wifiSwitching = true;
        manager.reconnectAttempts = 2;
        manager.reconnect();

        assertEquals(2, manager.reconnectAttempts);
        idle(2000);
        assertTrue(manager.connecting);
    }

    @Test
    public void connectTimeoutRetriesBelowFiveAttemptsThenGivesUp() {
        // A shadow GATT connection gives the timeout task a connection to act on.
        manager.gatt = manager.device.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
        manager.reconnectAttempts = 4;
        // Run directly, the task fires at once. At 4 attempts it counts a fifth and leaves
        // reconnects allowed.
        new BleGattTimeoutTask(manager, 15000, 0).run();
        assertEquals(5, manager.reconnectAttempts);
        assertFalse(manager.manuallyDisconnected);

        // A fresh GATT for the second timeout; at 5 attempts the task gives up, clearing
        // connecting and setting the manual flag that blocks reconnect.
        manager.gatt = manager.device.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
        manager.connecting = true;
        new BleGattTimeoutTask(manager, 15000, 0).run();
        assertFalse(manager.connecting);
        assertTrue("giving up stops further reconnects", manager.manuallyDisconnected);
    }
}
