/*
 * Stand-in for the eye massager's BLE control channel (advertised as "CH2418"): one service with
 * one write characteristic taking the frames AA cmd val FF (01 mode 1..5, 02 temperature 0..3,
 * 04 next step / stop, 05 power 00/01). It has no notify characteristic, so it answers nothing;
 * it keeps the state the frames set.
 */
package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class EyeMassager extends BleDevice {
    public boolean powerOn = true;
    /** 1 auto, 2 eye exercise, 3 vitality, 4 eye care, 5 vibration off. */
    public int mode = 1;
    /** 0 off, 1 cold, 2 hot, 3 alternating. */
    public int temperature = 0;
    public int steps;

    public EyeMassager() {
        super("C8:24:18:00:00:06", "CH2418");
        BluetoothGattService service = service(uuid16("ffe0"));
        characteristic(service, uuid16("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (v.length != 4 || (v[0] & 0xFF) != 0xAA || (v[3] & 0xFF) != 0xFF) return;
        int value = v[2] & 0xFF;
        switch (v[1]) {
            case 0x01:
                if (value >= 1 && value <= 5) mode = value;
                break;
            case 0x02:
                if (value <= 3) temperature = value;
                break;
            case 0x04:
                steps++;
                break;
            case 0x05:
                powerOn = value == 1;
                break;
            default:
                break;
        }
    }
}
