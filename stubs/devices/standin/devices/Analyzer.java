/*
 * Stand-in for the health analyser "Y911" (the meters' SDK, TMD platform): service FFF0 with the
 * write characteristic FFF1, the notify characteristic FFF4 and the read characteristic FFF3, and
 * the Device Information service. Its frames have the layout of the app's own TMD commands:
 * AA 55 | len (bytes after it) | cmd | check code | data | sum16 (big-endian, bytes from index 3).
 * It reports a strip put in (01) or taken out (02), its battery (03), results (04), errors (05)
 * and progress messages (06). What a person does at the device (put a strip in, drop blood or
 * urine on it) is a method a test or the start command calls; a blood-pressure check starts when
 * the app writes the check's start command.
 */
package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;

public class Analyzer extends BleDevice {
    public int battery = 86;
    /** The reading of the cuff attached to the analyser. */
    public int systolic = 126, diastolic = 82, pulse = 71;
    public boolean measuringPressure;
    /** A cuff error (the analyser's code, e.g. 4 for a badly worn cuff) the next check reports instead of its reading, 0 for none. */
    public int pressureError;
    private final BluetoothGattCharacteristic notifyChar;

    public Analyzer() {
        super("A4:C1:38:91:10:05", "Y911");
        BluetoothGattService service = service(uuid16("fff0"));
        characteristic(service, uuid16("fff1"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notifyChar = characteristic(service, uuid16("fff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, uuid16("fff3"), BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattService info = service(uuid16("180a"));
        characteristic(info, uuid16("2a29"), BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(info, uuid16("2a24"), BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(info, uuid16("2a25"), BluetoothGattCharacteristic.PROPERTY_READ);
    }

    @Override
    protected void onConnected() {
        send(0x03, 0, battery);
    }

    /** A check with no bytes of its own arrives as its bare checksum (00 00): the cuff's check. */
    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] v) {
        if (v.length == 2 && v[0] == 0 && v[1] == 0 && !measuringPressure) {
            measuringPressure = true;
            send(0x06, 0x0F, 2);
            main.postDelayed(() -> {
                measuringPressure = false;
                if (pressureError != 0) send(0x05, 0x0F, pressureError);
                else send(0x04, 0x0F, systolic & 0xFF, systolic >> 8, diastolic, pulse, 0);
            }, 1000);
        }
    }

    /** Puts a strip in: code is the check code, index the check among those sharing it. */
    public void insertStrip(int code, int index) {
        send(0x01, code, index);
    }

    public void removeStrip(int code) {
        send(0x02, code);
    }

    /** Blood on a code-1 strip: index 0 glucose and 2 ketone in 0.01 mmol/L, 1 uric acid in umol/L. */
    public void bloodTest(int index, int value, int tempTenths) {
        send(0x04, 0x1, index, value >> 8, value, tempTenths >> 8, tempTenths);
    }

    /** Urine on the strip: one level code per analyte, in the app's analyte order. */
    public void urineTest(int... levels) {
        send(0x04, 0x3, levels);
    }

    /** Blood on a lipid strip: TC, TG, HDL, LDL in 0.01 mmol/L. */
    public void lipidTest(int tc, int tg, int hdl, int ldl) {
        send(0x04, 0x4, tc >> 8, tc, tg >> 8, tg, hdl >> 8, hdl, ldl >> 8, ldl);
    }

    public void error(int code, int errorCode) {
        send(0x05, code, errorCode);
    }

    private void send(int cmd, int code, int... data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xAA);
        f.write(0x55);
        f.write(data.length + 4);
        f.write(cmd);
        f.write(code);
        for (int d : data) f.write(d);
        byte[] frame = f.toByteArray();
        int sum = 0;
        for (int i = 3; i < frame.length; i++) sum += frame[i] & 0xFF;
        f.write(sum >> 8);
        f.write(sum);
        notify(notifyChar, f.toByteArray());
    }
}
