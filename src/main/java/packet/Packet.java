/*
 * One received media packet as the reorder buffer in MessageLoadCallback sees it: its 16-bit
 * sequence number and its payload.
 */
package packet;

public final class Packet {
    public final int sequenceNumber;
    public final byte[] payload;

    public Packet(int sequenceNumber, byte[] payload) {
        this.sequenceNumber = sequenceNumber;
        this.payload = payload;
    }

    /** The sequence number after seq, wrapping from 65535 to 0. */
    public static int nextSequenceNumber(int seq) {
        return (seq + 1) % 65536;
    }
}
