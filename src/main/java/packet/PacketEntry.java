/*
 * A packet waiting in the reorder buffer together with the time it may be released at even when
 * its predecessor is missing.
 */
package packet;

public final class PacketEntry {
    public final Packet packet;
    public final long receivedTime;

    public PacketEntry(Packet packet, long receivedTime) {
        this.packet = packet;
        this.receivedTime = receivedTime;
    }
}
