/*
 * GATT callback of one melnovel BleDevice. It follows the link (connected -> discover services ->
 * enable notifications on the platform's services -> ready for writing), reports every step to
 * the platform's BleInterface hooks, keeps the device state (0 unlinked, 1 linked, 2 ready) and
 * hands each notification to the platform's decoder, whose result is published by
 * CharacteristicDataDecoder / DeviceDataDecoder.
 */
package device.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import base.DecodeBase;
import base.ServiceUdid;
import ble.BleInterface;

/**
 * Drives one device's GATT link. A connect that the platform hooks accept starts service
 * discovery. Discovery queues every notify or indicate characteristic of the wanted services (all
 * services when the platform lists none) and keeps the first writable characteristic for sending.
 * Notifications are then switched on one descriptor write at a time, and state 2 is set once the
 * queue is empty. A disconnect clears the queue and the writable characteristic, then reconnects
 * or closes as the hooks decide. Each notification refreshes the device time, goes to the onData
 * hook and is decoded by whatever command the platform picks for it.
 */
public class BleConnection extends BluetoothGattCallback {
    private static final String TAG = "BleConnection";
    /**
     * Client Characteristic Configuration descriptor: writing it is what makes the peripheral
     * start sending notifications or indications.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BleDevice device;
    /** 还没写完的通知开关（描述符一次只能写一个） */
    private final ArrayList<BluetoothGattCharacteristic> pendingNotify = new ArrayList<>();

    public BleConnection(BleDevice device) {
        this.device = device;
    }

    private Platforms platform() {
        return device.getPlatform();
    }

    /**
     * Falls back to BleInterface.DEFAULT when there is no platform or it has no hooks, so no
     * caller has to check for null.
     */
    private BleInterface hooks() {
        Platforms platform = platform();
        BleInterface hooks = platform == null ? null : platform.getBleInterface();
        return hooks == null ? BleInterface.DEFAULT : hooks;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BleInterface hooks = hooks();
        // Only a successful connect takes this branch; any other status or state, including a
        // failed connect, goes down the disconnect path below.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // The hooks can refuse the link: a false here disconnects before state 1 is set or
            // services are discovered.
            if (!hooks.onConnectStateChanged(device, true)) {
                gatt.disconnect();
                return;
            }
            device.setState((short) 1);
            gatt.discoverServices();
            return;
        }
        Log.w(TAG, "连接断开 " + device.getMac() + " status=" + status + " state=" + newState);
        hooks.onConnectStateChanged(device, false);
        // Both are reset so a later discovery starts with an empty queue, and the null check there
        // picks a writable characteristic afresh instead of keeping the old one.
        pendingNotify.clear();
        device.characteristic = null;
        // With auto-reconnect the state drops back to 0 and a new connect starts; otherwise the
        // device is torn down.
        if (hooks.isAutoReconnect()) {
            device.setState((short) 0);
            device.connect();
        } else {
            device.disConnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "发现服务失败 status=" + status);
            gatt.disconnect();
            return;
        }
        List<BluetoothGattService> services = gatt.getServices();
        hooks().onServices(device, services);
        Platforms platform = platform();
        ServiceUdid udid = platform == null ? null : platform.getServiceUdid();
        // An empty list means no filter, so every service is scanned.
        List wanted = udid == null ? new ArrayList() : udid.getServiceUuids();
        pendingNotify.clear();
        for (BluetoothGattService service : services) {
            if (!wanted.isEmpty() && !wanted.contains(service.getUuid())) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int props = characteristic.getProperties();
                // A characteristic that can both notify and be written is queued here and may also
                // become the write characteristic below.
                if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    pendingNotify.add(characteristic);
                }
                // 第一个可写特征用于发送指令
                if (device.characteristic == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) != 0) {
                    device.characteristic = characteristic;
                }
            }
        }
        // Starts the chain; with nothing queued the device goes straight to state 2.
        enableNextNotification(gatt);
    }

    /** 逐个打开通知；全部打开后设备进入可读写状态 */
    private void enableNextNotification(BluetoothGatt gatt) {
        if (pendingNotify.isEmpty()) {
            device.setState((short) 2);
            return;
        }
        // Taking from the front enables characteristics in discovery order.
        BluetoothGattCharacteristic characteristic = pendingNotify.remove(0);
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        // Without the descriptor no onDescriptorWrite will come, so the chain moves on at once to
        // avoid stalling.
        if (descriptor == null) {
            enableNextNotification(gatt);
            return;
        }
        // Indication is used only when notify is missing; a characteristic offering both gets
        // notifications.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A write the stack refuses gets no callback either, so the next characteristic is tried
        // immediately.
        if (!gatt.writeDescriptor(descriptor)) {
            enableNextNotification(gatt);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Both hooks hear the outcome, and the chain continues on failure too, so one bad
        // descriptor does not block the rest.
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        hooks().onNotify(device, characteristic.getService().getUuid(), characteristic.getUuid(), success);
        hooks().onEnabled(device, characteristic.getUuid(), success);
        enableNextNotification(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // This older callback takes the bytes from the characteristic, which may hold none; the
        // newer overload below receives them directly and wraps the raw bytes rather than the
        // characteristic.
        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        // Last-activity time is kept in seconds.
        device.resetTime(System.currentTimeMillis() / 1000L);
        hooks().onData(device, characteristic.getService().getUuid(), characteristic.getUuid(), value);
        Platforms platform = platform();
        if (platform == null) {
            return;
        }
        // The platform chooses the decoder for this characteristic and value; null means the data
        // only reaches the onData hook.
        DecodeBase command = platform.getDecodeCmd(device, characteristic, value);
        if (command != null) {
            command.decode(new CharacteristicDataDecoder(this, characteristic, command));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        device.resetTime(System.currentTimeMillis() / 1000L);
        hooks().onData(device, characteristic.getService().getUuid(), characteristic.getUuid(), value);
        Platforms platform = platform();
        if (platform == null) {
            return;
        }
        DecodeBase command = platform.getDecodeCmd(device, characteristic, value);
        if (command != null) {
            command.decode(new DeviceDataDecoder(this, value, command));
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        hooks().onRssi(device, rssi, status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // A failed change leaves packetSize as it was. For example MTU 185 gives 182 bytes per
        // write, and an MTU of 23 or less is held at 20.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // 每包可写的数据 = MTU - 3 字节 ATT 头
            device.packetSize = Math.max(20, mtu - 3);
            hooks().onMtu(device, mtu);
        }
    }
}
