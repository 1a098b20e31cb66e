/*
 * Access to the ECG data dispatcher (one per process) and a hex dump helper for sent frames.
 */
package event;

import ecg.BleDataDispatcher;

public class EventHub {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static synchronized BleDataDispatcher getInstance() {
        if (BleDataDispatcher.instance == null) {
            BleDataDispatcher.instance = new BleDataDispatcher();
        }
        return BleDataDispatcher.instance;
    }

    public static BleDataDispatcher getDispatcher() {
        return getInstance();
    }

    /** 带空格的大写十六进制，如 "0A FF 12" */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
