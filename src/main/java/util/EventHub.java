/*
 * Byte helpers of the device protocols: hex dumps of received frames.
 */
package util;

public class EventHub {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** "0A FF 12"（空数组为空串） */
    public static String toHex(byte[] data) {
        if (data == null || data.length == 0) {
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
