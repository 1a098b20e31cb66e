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

    /**
     * CRC-16 (CCITT form, polynomial 0x1021, seed 0xFFFF) over the first length bytes of data,
     * computed byte by byte as DecodeYc does for its history groups; the result is 0..0xFFFF.
     */
    public static int crc16(int length, byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc = ((crc << 8) & 0xFF00 | (crc >> 8) & 0xFF) ^ (data[i] & 0xFF);
            crc ^= (crc & 0xFF) >> 4;
            crc = (crc ^ (crc << 12)) & 0xFFFF;
            crc = (crc ^ ((crc & 0xFF) << 5)) & 0xFFFF;
        }
        return crc;
    }

    /** Frame checksum of the YC protocol: the CRC-16 above over the header and payload. */
    public static int checksum(int length, byte[] data) {
        return crc16(length, data);
    }
}
