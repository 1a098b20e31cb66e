/*
 * Byte tables of the CRC-16 (reflected polynomial 0xA001) checksum of the command frames:
 * lowTable holds the low byte and highTable the high byte of each table entry.
 */
package crc;

public final class SyncMetrics {
    public static final int[] lowTable = new int[256];
    public static final int[] highTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
            lowTable[i] = crc & 255;
            highTable[i] = (crc >>> 8) & 255;
        }
    }

    private SyncMetrics() {
    }
}
