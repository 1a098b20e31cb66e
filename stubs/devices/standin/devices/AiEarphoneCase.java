/*
 * Stand-in for the AI earphone case (kind 8): BLE service 0xDF97 with the write characteristic
 * 0xDF98 and the notify characteristic 0xDF99, frames 88 88 | cmd | dir (01 request, 02
 * response) | len | payload. It answers 0x10 with [0, name UTF-8] and 0x0E with [0, mode, MAC]
 * of its earphones, whose classic audio side (a bonded headset, class 0x240404) is a second
 * device at that MAC.
 */
package standin.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;

public class AiEarphoneCase extends BleDevice {
    public static final String EARPHONE_MAC = "E8:0A:17:00:00:18";
    public final String earphoneName = "ZH-AI Earphone";
    public final BluetoothDevice earphones;
    public int mode = 1;
    private final BluetoothGattCharacteristic notifyChar;

    public AiEarphoneCase() {
        super("E8:0A:17:00:00:08", "ZH-AI Case");
        BluetoothGattService service = service(uuid16("df97"));
        characteristic(service, uuid16("df98"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notifyChar = characteristic(service, uuid16("df99"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        earphones = classicAudio(EARPHONE_MAC, earphoneName);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (v.length < 5 || (v[0] & 0xFF) != 0x88 || (v[1] & 0xFF) != 0x88 || v[3] != 0x01) return;
        if (v[2] == 0x10) {
            byte[] name = earphoneName.getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[1 + name.length];
            System.arraycopy(name, 0, payload, 1, name.length);
            answer(0x10, payload);
        } else if (v[2] == 0x0E) {
            byte[] payload = new byte[8];
            payload[1] = (byte) mode;
            String[] parts = EARPHONE_MAC.split(":");
            for (int i = 0; i < 6; i++) payload[2 + i] = (byte) Integer.parseInt(parts[i], 16);
            answer(0x0E, payload);
        }
    }

    private void answer(int cmd, byte[] payload) {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) 0x88;
        frame[1] = (byte) 0x88;
        frame[2] = (byte) cmd;
        frame[3] = 0x02;
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        notify(notifyChar, frame);
    }
}
