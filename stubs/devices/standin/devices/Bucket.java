/*
 * Stand-in for the tea/water bucket (humidifier, kind 3): service 01000100-...-009078563412 with
 * the write characteristic 03000300-... and the notify characteristic 04000400-.... It takes the
 * app's frames A5 | len | 00 | cmd | 01 | 00 | payload | crc16 (big-endian, the app's HexUtil
 * CRC) and keeps power, gear, UV, maintenance, timer and humidity; it answers every command with
 * its status frame (cmd 3, type 2): flags (0x80 power, 0x20 UV, 0x08 cleaning), humidity, gear,
 * timer.
 */
package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelverex.ai.service.HexUtil;

import java.util.Arrays;
import java.util.UUID;

public class Bucket extends BleDevice {
    public boolean powerOn;
    public boolean uvOn;
    public boolean cleaning;
    public int gear = 1;
    public int timerHours;
    public int humidity = 55;
    private final BluetoothGattCharacteristic notifyChar;

    public Bucket() {
        super("A4:C1:38:00:00:03", "HM-Bucket");
        BluetoothGattService service = service(UUID.fromString("01000100-0000-2000-8000-009078563412"));
        characteristic(service, UUID.fromString("03000300-0000-2000-8000-009078563412"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notifyChar = characteristic(service, UUID.fromString("04000400-0000-2000-8000-009078563412"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (v.length < 8 || (v[0] & 0xFF) != 0xA5 || v[4] != 1) return;
        int n = (v[1] & 0xFF) - 4;
        if (n < 0 || v.length != n + 8) return;
        short crc = HexUtil.crc16(Arrays.copyOf(v, n + 6));
        if (v[n + 6] != (byte) (crc >> 8) || v[n + 7] != (byte) crc) return;
        int arg = n > 0 ? v[6] & 0xFF : 0;
        switch (v[3]) {
            case 0x04: case 0x05: case 0x06:
                if (powerOn) gear = v[3] - 0x03;
                break;
            case 0x07:
                powerOn = true;
                break;
            case 0x08:
                powerOn = false;
                uvOn = false;
                cleaning = false;
                timerHours = 0;
                break;
            case 0x09:
                if (powerOn) cleaning = !cleaning;
                break;
            case 0x0A:
                if (powerOn) uvOn = !uvOn;
                break;
            case 0x0B:
                if (arg <= 12) timerHours = arg;
                break;
            default:
                break;
        }
        notify(notifyChar, status());
    }

    /** The status frame: A5 | len | 00 | 03 | 02 | 00 | 00 flags humidity gear timer | crc16. */
    public byte[] status() {
        int flags = (powerOn ? 0x80 : 0) | (uvOn ? 0x20 : 0) | (cleaning ? 0x08 : 0);
        byte[] frame = {(byte) 0xA5, 9, 0, 3, 2, 0, 0, (byte) flags, (byte) humidity, (byte) gear, (byte) timerHours, 0, 0};
        short crc = HexUtil.crc16(Arrays.copyOf(frame, 11));
        frame[11] = (byte) (crc >> 8);
        frame[12] = (byte) crc;
        return frame;
    }
}
