/*
 * Stand-in for the screen earphone (kind 9, advertised as "TS1-..." with service 0xFF30): the
 * control characteristic 0xFF31 takes single bytes, 0x09 (answered 0x11 + ASCII client id) and
 * 0x12 (answered 0x12 + the MAC of its classic audio side, a bonded headset); tap() sends its
 * button events (0x07 single, 0x08 double, 0x13 triple tap, 0x19 one-key translate).
 */
package standin.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;

public class ScreenEarphone extends BleDevice {
    public static final String AUDIO_MAC = "54:53:31:00:00:19";
    public final String clientId = "ts1c0019";
    public final BluetoothDevice audio;
    private final BluetoothGattCharacteristic control;

    public ScreenEarphone() {
        super("54:53:31:00:00:09", "TS1-Screen");
        BluetoothGattService service = service(uuid16("ff30"));
        control = characteristic(service, uuid16("ff31"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        audio = classicAudio(AUDIO_MAC, "TS1-Screen Audio");
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (v.length != 1) return;
        if (v[0] == 0x09) {
            byte[] id = clientId.getBytes(StandardCharsets.US_ASCII);
            byte[] answer = new byte[1 + id.length];
            answer[0] = 0x11;
            System.arraycopy(id, 0, answer, 1, id.length);
            notify(control, answer);
        } else if (v[0] == 0x12) {
            byte[] answer = new byte[7];
            answer[0] = 0x12;
            String[] parts = AUDIO_MAC.split(":");
            for (int i = 0; i < 6; i++) answer[1 + i] = (byte) Integer.parseInt(parts[i], 16);
            notify(control, answer);
        }
    }

    /** A button event of the earphone: 0x07, 0x08, 0x13 or 0x19. */
    public void tap(int event) {
        notify(control, new byte[]{(byte) event});
    }
}
