/*
 * Orders reorder-buffer entries by sequence number, allowing for the 16-bit wrap-around, so the
 * oldest packet is first. Entries with the same sequence number compare equal, so a duplicate is
 * dropped by the TreeSet.
 */
package packet;

import com.pelverex.ai.MessageLoadCallback;

import java.util.Comparator;

public final class SequenceComparator implements Comparator<PacketEntry> {
    public final int kind;

    public SequenceComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(PacketEntry first, PacketEntry second) {
        return MessageLoadCallback.circularDistance(first.packet.sequenceNumber, second.packet.sequenceNumber);
    }
}
