/*
 * Collects the numbered packets of one file sent over BLE: each packet's bytes and length by
 * index, which indices have arrived, and how many of the expected total have come in.
 */
package transfer;

public final class ChunkBuffer {
    /** Packets expected; 0 while no transfer is set up. */
    public int totalCount;
    /** byte[][] of the received packets, by index. */
    public Object chunks;
    public int[] lengths;
    /** boolean[] marking the indices received. */
    public Object receivedFlags;
    public int receivedCount;
}
