/*
 * Stand-in for the blood-pressure cuff ("FSRKB_BT-001", driven directly by BloodPressureActivity):
 * service 0xFFF0 with the characteristic 0xFFF6, written and notifying. Commands are
 * BE B0 01 cmd crc8 (0xB0 handshake, 0xC0 start measuring); replies are D0 C2 len payload crc8
 * (reflected CRC-8, polynomial 0x8C, init 0): an ack 00 00, then while measuring the cuff
 * pressure (CB, u16), then the result (CC systolic diastolic pulse). It advertises every second
 * to the app's scan, whose filter list is empty.
 */
package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BloodPressureCuff extends BleDevice {
    public int systolic = 118;
    public int diastolic = 76;
    public int pulse = 72;
    public int measurements;
    private final BluetoothGattCharacteristic channel;

    public BloodPressureCuff() {
        super("F5:B0:00:00:00:07", "FSRKB_BT-001");
        BluetoothGattService service = service(uuid16("fff0"));
        channel = characteristic(service, uuid16("fff6"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (v.length != 5 || (v[0] & 0xFF) != 0xBE || (v[1] & 0xFF) != 0xB0 || v[4] != crc8(v, 4)) return;
        int cmd = v[3] & 0xFF;
        if (cmd == 0xB0) {
            send(0x00, 0x00);
        } else if (cmd == 0xC0) {
            send(0x00, 0x00);
            measurements++;
            int[] pressures = {40, 90, 140, 170, 110, 60};
            for (int i = 0; i < pressures.length; i++) {
                int p = pressures[i];
                main.postDelayed(() -> send(0xCB, p >> 8, p & 0xFF, 0), 300L * (i + 1));
            }
            main.postDelayed(() -> send(0xCC, systolic, diastolic, pulse, 0), 300L * (pressures.length + 1));
        } else {
            send(0x00, 0xEE);
        }
    }

    private void send(int... payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) 0xD0;
        frame[1] = (byte) 0xC2;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
        frame[frame.length - 1] = crc8(frame, frame.length - 1);
        notify(channel, frame);
    }

    static byte crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
        }
        return (byte) crc;
    }
}
