/*
 * Tests the static BLE send queue of BleCommandSender against the App singleton's connection
 * manager. setUp holds the queue and zeroes the sequence and the checkout count so enqueue only
 * stores commands. tearDown resets the flags, queue and link fields because they outlive each
 * test. The tests cover sequence wrap-around, front insertion of priority commands, rejection of
 * non-file commands during an import, and dropping the whole queue when no link is ready. The last
 * test builds the stop-upload packet over a shadowed GATT link.
 */
package com.pelverex.ai.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.pelverex.ai.jobs.AppRunner;

import app.audio.ui.FileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The BLE send queue: sequence numbers, priority and import filtering, dropping on a lost link, packet layout. */
@RunWith(AppRunner.class)
public class BleCommandSenderTest {

    /**
     * Taken in setUp from App.getInstance, so state changed on it carries over between tests
     * unless tearDown clears it.
     */
    private App app;

    @Before
    public void setUp() {
        app = App.getInstance();
        BleCommandSender.commandQueue.clear();
        BleCommandSender.正在发送 = true; // holds the queue: enqueue sends only when idle
        BleCommandSender.sequence = 0;
        CheckoutQueueManager.getInstance().count = 0;
    }

    /**
     * Puts every static flag and link field back to idle and disconnected, so a GATT or queued
     * command from one test cannot reach the next.
     */
    @After
    public void tearDown() {
        BleCommandSender.commandQueue.clear();
        BleCommandSender.正在发送 = false;
        BleCommandSender.currentCommand = null;
        app.setActiveFileFragment(null);
        app.setWriteCharacteristic(null);
        BleConnectionManager manager = app.getBleConnectionManager();
        manager.gatt = null;
        manager.connected = false;
        manager.servicesDiscovered = false;
        manager.operationInProgress = false;
        manager.operationQueue.clear();
    }

    /**
     * The name is the code in hex, and the payload is a single byte: the low byte of the code.
     */
    private static BleCommand command(int code) {
        return new BleCommand(code, "0x" + Integer.toHexString(code), new byte[]{(byte) code});
    }

    @Test
    public void sequenceWrapsAfter255() {
        // nextSequence returns the current value, then advances it, so 255 is handed out and the
        // next call gives 0.
        BleCommandSender.sequence = 255;
        assertEquals(255, BleCommandSender.nextSequence());
        assertEquals(0, BleCommandSender.nextSequence());
    }

    @Test
    public void priorityCommandsGoToTheFrontNewestFirst() {
        // Each priority command goes to the front: 0x0D01 lands before 0x0916, then 0x0D02 before
        // 0x0D01.
        BleCommandSender.enqueue(command(0x0916), false);
        BleCommandSender.enqueue(command(0x0D01), true);
        BleCommandSender.enqueue(command(0x0D02), true);

        assertEquals(0x0D02, BleCommandSender.commandQueue.get(0).code);
        assertEquals(0x0D01, BleCommandSender.commandQueue.get(1).code);
        assertEquals(0x0916, BleCommandSender.commandQueue.get(2).code);
        // The checkout count rises by one for each queued command.
        assertEquals(3, CheckoutQueueManager.getInstance().count);
    }

    @Test
    public void duringAnImportOnlyFileCommandsAreQueued() {
        FileFragment fragment = new FileFragment();
        fragment.importInProgress = true;
        app.setActiveFileFragment(fragment);

        // A priority command is refused while an import runs, and a refused command does not raise
        // the count.
        BleCommandSender.enqueue(command(0x0D01), true);  // camera shutter: not an import command
        BleCommandSender.enqueue(command(0x0C05), false); // stop upload: allowed

        assertEquals(1, BleCommandSender.commandQueue.size());
        assertEquals(0x0C05, BleCommandSender.commandQueue.get(0).code);
        assertEquals(1, CheckoutQueueManager.getInstance().count);
    }

    @Test
    public void sendingWithoutAReadyLinkDropsTheWholeQueue() {
        BleCommandSender.enqueue(command(0x0916), false);
        BleCommandSender.enqueue(command(0x090E), false);

        // With no connected GATT, sendNext drops every queued command, clears the sending flag and
        // zeroes the count.
        BleCommandSender.sendNext();

        assertTrue(BleCommandSender.commandQueue.isEmpty());
        assertFalse(BleCommandSender.正在发送);
        assertEquals(0, CheckoutQueueManager.getInstance().count);
    }

    @Test
    public void recoverStuckSendResetsTheSendingFlag() {
        // Clears the sending flag and the count even when the queue is already empty.
        BleCommandSender.recoverStuckSend("test");

        assertFalse(BleCommandSender.正在发送);
        assertEquals(0, CheckoutQueueManager.getInstance().count);
    }

    @Test
    public void stopUploadPacketHasTheProtocolLayout() {
        // Builds a link sendNext would accept: a GATT from a shadowed device, connected, with
        // services discovered, and a writable characteristic.
        BleConnectionManager manager = app.getBleConnectionManager();
        manager.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
        manager.connected = true;
        manager.servicesDiscovered = true;
        app.setWriteCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Sequence 7 is what the built packet should carry in its sequence byte.
        BleCommandSender.sequence = 7;

        BleCommandSender.sendStopUpload((byte) 0x42);

        // The sending flag set in setUp holds the queue, so the packet stays queued where it can
        // be read.
        BleCommand queued = BleCommandSender.commandQueue.get(0);
        assertEquals(0x0C05, queued.code);
        // header A5, length 7, command 0x0C05, request 1, sequence, data length 1, handle, CRC: the generic request layout
        assertArrayEquals(HexUtil.buildWithPayload(0x0C05, 7, new byte[]{0x42}), queued.payload);
        assertEquals((byte) 0xA5, queued.payload[0]);
        assertEquals(7, queued.payload[1]);
        // The command code is stored low byte first: 0x05 at index 3, 0x0C at index 4.
        assertEquals(0x05, queued.payload[3]);
        assertEquals(0x0C, queued.payload[4]);
        assertEquals(7, queued.payload[6]);
        // The handle byte 0x42 sits at index 9, after the request, sequence and data-length
        // fields.
        assertEquals(0x42, queued.payload[9]);
    }
}
