/*
 * Builds a HumidifierGattHandler over a BleConnectionManager whose GATT is a Robolectric shadow
 * connection. It then checks which services the handler accepts, the bytes of the request it
 * queues, and which status replies reach the screen. Nothing is actually sent: because
 * operationInProgress is held true, CharacteristicWriteTask entries stay in the manager's
 * operation queue, where writes() reads their values back in order. Reply handling is checked end
 * to end through a DeviceEventDispatcher bound to a live BucketActivity, whose fields change only
 * after the main looper runs.
 */
package com.pelverex.ai.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.jobs.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The humidifier's GATT setup, the request frames it writes and the status replies it accepts. */
@RunWith(AppRunner.class)
public class HumidifierGattHandlerTest {
    private BleConnectionManager connection;
    private HumidifierGattHandler handler;

    @Before
    public void setUp() {
        connection = new BleConnectionManager(App.getInstance());
        // A GATT object must exist on the connection before the handler can queue writes against
        // it.
        connection.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
        connection.operationInProgress = true; // keeps queued GATT operations in the queue to inspect
        handler = new HumidifierGattHandler(connection);
    }

    /**
     * Write and notify properties together let one factory build both the write and the notify
     * characteristic.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Holds both characteristics the handler looks up, under whatever UUID the caller passes; only
     * the humidifier's own service UUID makes it match.
     */
    private static BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(HumidifierGattHandler.WRITE_UUID));
        service.addCharacteristic(characteristic(HumidifierGattHandler.NOTIFY_UUID));
        return service;
    }

    /**
     * Iterates the live queue, which is not drained while operationInProgress is true, and keeps
     * only write tasks in queue order.
     */
    private List<byte[]> writes() {
        List<byte[]> frames = new ArrayList<>();
        for (Runnable r : connection.operationQueue) {
            if (r instanceof CharacteristicWriteTask) frames.add(((CharacteristicWriteTask) r).value);
        }
        return frames;
    }

    @Test
    public void onlyTheHumidifierServiceInitializes() {
        List<BluetoothGattService> other = new ArrayList<>();
        other.add(service(UUID.randomUUID()));
        // A list holding only a foreign service is rejected, and no characteristic is picked up
        // from it.
        assertFalse(handler.initCharacteristics(other));

        // A status request made before initialization succeeds queues nothing.
        handler.requestStatus();
        assertTrue("no write before the write characteristic is found", writes().isEmpty());

        List<BluetoothGattService> services = new ArrayList<>(other);
        services.add(service(HumidifierGattHandler.SERVICE_UUID));
        // The humidifier service is found even when it is not the first entry in the list.
        assertTrue(handler.initCharacteristics(services));
    }

    @Test
    public void statusRequestFrameCarriesLengthCommandTypeAndChecksumHighByteFirst() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(HumidifierGattHandler.SERVICE_UUID));
        handler.initCharacteristics(services);

        handler.requestStatus();

        // These seven bytes are the request before its checksum; the checksum is computed over
        // exactly these bytes.
        byte[] head = {(byte) 0xA5, 0x05, 0x00, 0x03, 0x01, 0x00, 0x00};
        short crc = HexUtil.calculateChecksum(head);
        // The checksum is appended high byte first: crc >> 8, then the low byte through the cast,
        // giving a 9-byte frame.
        byte[] expected = {(byte) 0xA5, 0x05, 0x00, 0x03, 0x01, 0x00, 0x00, (byte) (crc >> 8), (byte) crc};
        assertArrayEquals(expected, writes().get(0));
    }

    @Test
    public void malformedOrForeignRepliesDoNotChangeTheScreen() {
        // A fully set-up activity is needed because the dispatcher applies replies to its fields.
        BucketActivity bucket = Robolectric.buildActivity(BucketActivity.class).setup().get();
        handler.listener = new DeviceEventDispatcher(bucket, 7);
        // Each frame breaks exactly one rule; after all of them are fed in and the looper has run,
        // powerOn must still be false.
        byte[][] dropped = {
                {(byte) 0xA5, 8, 0, 3, 2, 0, 0},                                // shorter than 8 bytes
                {(byte) 0x5A, 8, 0, 3, 2, 0, 0, (byte) 0xA0, 60, 2, 3, 0},     // wrong prefix
                {(byte) 0xA5, 8, 0, 3, 1, 0, 0, (byte) 0xA0, 60, 2, 3, 0},     // a request, not a reply
                {(byte) 0xA5, 8, 0, 4, 2, 0, 0, (byte) 0xA0, 60, 2, 3, 0},     // not the status command
                {(byte) 0xA5, 8, 0, 3, 2, 0, 0, (byte) 0xA0, 60, 2, 3},        // status shorter than 12 bytes
        };
        for (byte[] frame : dropped) handler.handleResponse(frame);
        // Runs anything the dispatcher posted, so a wrongly accepted frame would show in the
        // fields before the assertion.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(bucket.powerOn);

        // power, UV and low-water flags (0xA2), humidity 200 read unsigned, level 2, timer 3 h
        handler.handleResponse(new byte[]{(byte) 0xA5, 8, 0, 3, 2, 0, 0, (byte) 0xA2, (byte) 0xC8, 2, 3, 0});
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(bucket.powerOn);
        assertTrue(bucket.uvOn);
        assertEquals(200, bucket.humidity);
        assertEquals(2, bucket.gear);
        assertEquals(3, bucket.timerHours);
    }
}
