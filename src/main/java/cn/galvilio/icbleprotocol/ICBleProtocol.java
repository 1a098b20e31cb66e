/*
 * The BLE protocol a handler speaks to its devices.
 */
package cn.galvilio.icbleprotocol;

import protocol.ProtocolFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ICBleProtocol {
    private static ICBleProtocol instance;

    /** The shared protocol instance. */
    public static synchronized ICBleProtocol b() {
        if (instance == null) {
            instance = new ICBleProtocol();
        }
        return instance;
    }

    /**
     * A broadcast scale's advertisement frame: 0xBC, the frame type, then its payload; null when
     * the data is no such frame.
     */
    public ProtocolFrame parseFrame(byte[] data) {
        if (data == null || data.length < 2 || data[0] != (byte) 0xBC) {
            return null;
        }
        ProtocolFrame frame = new ProtocolFrame();
        frame.type = data[1] & 0xFF;
        frame.payload = new byte[data.length - 2];
        System.arraycopy(data, 2, frame.payload, 0, frame.payload.length);
        return frame;
    }

    /**
     * The measurement records of a type-2 frame's payload, 3 bytes each: the weight (16 bits,
     * little-endian) and whether the scale measures temperature ("temp", 0 = no).
     */
    public List extractRecords(byte[] payload) {
        if (payload == null) {
            return null;
        }
        List records = new ArrayList();
        for (int i = 0; i + 3 <= payload.length; i += 3) {
            HashMap record = new HashMap();
            record.put("weight", (payload[i] & 0xFF) | (payload[i + 1] & 0xFF) << 8);
            record.put("temp", payload[i + 2] & 0xFF);
            records.add(record);
        }
        return records;
    }
}
