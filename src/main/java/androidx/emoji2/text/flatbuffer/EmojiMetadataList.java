/*
 * Root table of the emoji metadata flatbuffer (the project's own, after emoji2's MetadataList):
 * field 6 is the vector of metadata items.
 */
package androidx.emoji2.text.flatbuffer;

import K.FlatBufferTable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class EmojiMetadataList extends FlatBufferTable {

    /** Reads the root table at the buffer's position. */
    public EmojiMetadataList(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        reset(buffer.getInt(buffer.position()) + buffer.position(), buffer);
    }

    /** Points item at the index-th metadata item and returns it, or null when there is no list. */
    public FlatBufferTable i(FlatBufferTable item, int index) {
        int offset = fieldOffset(6);
        if (offset == 0) {
            return null;
        }
        item.reset(indirect(vector(offset) + index * 4), buffer);
        return item;
    }
}
