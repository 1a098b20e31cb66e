/*
 * Stand-in for a Bluetooth LE device (no radio exists here): the common base of the device
 * stand-ins, built on Robolectric's Bluetooth shadows. It advertises, accepts the app's GATT
 * connection, offers its services and characteristics, hands each write of the app to the
 * device (onWrite) and sends notifications back on the main looper. A device that also has a
 * classic audio side is bonded through bondClassic.
 */
package standin.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

public abstract class BleDevice {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Audio/video, wearable headset, with the rendering and audio service bits. */
    public static final int HEADSET_CLASS = 0x240404;
    private static final String BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    public final String mac;
    public final String name;
    public final BluetoothDevice device;
    public final List<BluetoothGattService> services = new ArrayList<>();
    /** Every value the app wrote, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** The app's current connection, null while none is up. */
    public BluetoothGatt gatt;
    public int rssi = -50;
    /** When false the device accepts no connection (it is off or out of range). */
    public boolean accepting = true;
    protected final Handler main = new Handler(Looper.getMainLooper());
    private Relay relay;

    protected BleDevice(String mac, String name) {
        this.mac = mac;
        this.name = name;
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Called with the bytes the app wrote to one of this device's characteristics. */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Called when the app's connection is up and its services can be found. */
    protected void onConnected() {
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** A full UUID from a 16-bit one, such as "fff0". */
    public static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + BASE_SUFFIX);
    }

    protected BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /** A characteristic of the service; one that notifies or indicates carries the 0x2902 descriptor. */
    protected BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** Advertising data: flags, the services (16-bit ones as such, others in full) and the name. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteArrayOutputStream short16 = new ByteArrayOutputStream();
        ByteArrayOutputStream long128 = new ByteArrayOutputStream();
        for (BluetoothGattService service : services) {
            String s = service.getUuid().toString();
            if (s.startsWith("0000") && s.endsWith(BASE_SUFFIX)) {
                int v = Integer.parseInt(s.substring(4, 8), 16);
                short16.write(v & 0xFF);
                short16.write(v >> 8);
            } else {
                long u = service.getUuid().getLeastSignificantBits();
                for (int i = 0; i < 8; i++) long128.write((int) (u >>> (8 * i)) & 0xFF);
                u = service.getUuid().getMostSignificantBits();
                for (int i = 0; i < 8; i++) long128.write((int) (u >>> (8 * i)) & 0xFF);
            }
        }
        if (short16.size() > 0) field(out, 0x03, short16.toByteArray());
        if (long128.size() > 0) field(out, 0x07, long128.toByteArray());
        if (name != null) field(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    public ScanResult scanResult() {
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Makes the device seen by every scan the app starts from now on (the shadow hands it over in startScan). */
    public void advertise() {
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(scanResult());
    }

    /**
     * Reports the device to running scans that the shadow's own delivery misses: those with an
     * empty filter list. Returns whether one got it.
     */
    public boolean advertiseToEmptyFilterScans() {
        boolean delivered = false;
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (scan.scanFilters().isEmpty() && callback != null) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult());
                delivered = true;
            }
        }
        return delivered;
    }

    /**
     * Keeps advertising to scans with an empty filter list, every period on the main looper, as
     * long as the device advertises (a device that the shadow's own delivery misses).
     */
    public void advertiseToEmptyFilterScansEvery(long periodMs) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) advertiseToEmptyFilterScans();
                main.postDelayed(this, periodMs);
            }
        }, periodMs);
    }

    /** Makes this device's classic (BR/EDR) audio side: bonded, a headset (class 0x240404). */
    public void bondClassic() {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        bond(device, HEADSET_CLASS);
    }

    /** A separate classic audio device (earphones at their own MAC): bonded, a headset. */
    public static BluetoothDevice classicAudio(String mac, String name) {
        BluetoothDevice classic = adapter().getRemoteDevice(mac);
        shadowOf(classic).setName(name);
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        bond(classic, HEADSET_CLASS);
        return classic;
    }

    /** Bonded, with its device class, listed in the adapter's bonded devices. */
    public static void bond(BluetoothDevice classic, int deviceClass) {
        shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(classic).setBluetoothClass(bluetoothClass(deviceClass));
        Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        bonded.add(classic);
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    static BluetoothClass bluetoothClass(int value) {
        return ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, value));
    }

    /** The shadow made a BluetoothGatt in connectGatt: accept it once connectGatt has returned. */
    private void onNewGatt(BluetoothGatt newGatt) {
        if (!accepting) return;
        main.post(() -> {
            if (shadowOf(newGatt).isClosed()) return;
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    shadowOf(newGatt).allowCharacteristicNotification(c);
                }
            }
            relay = new Relay(shadowOf(newGatt).getGattCallback());
            shadowOf(newGatt).setGattCallback(relay);
            shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(newGatt).notifyConnection(mac);
            onConnected();
        });
    }

    private static BluetoothManager manager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /** Ends the connection from the device's side (switched off, out of range). */
    public void dropConnection() {
        BluetoothGatt current = gatt;
        if (current == null) return;
        gatt = null;
        List<?> known = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        known.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
        shadowOf(current).notifyDisconnection(mac);
    }

    /** Sends a notification of the characteristic to the app, posted to the main looper. */
    public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt current = gatt;
        Relay to = relay;
        if (current == null || to == null) return;
        main.post(() -> {
            if (gatt != current || shadowOf(current).isClosed()) return;
            characteristic.setValue(value);
            to.app.onCharacteristicChanged(current, characteristic, value);
        });
    }

    /** Sits in front of the app's callback: forwards everything and hands each write to the device. */
    private final class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            written.add(value);
            onWrite(c, value);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssiValue, int status) {
            app.onReadRemoteRssi(g, rssiValue, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }
}
