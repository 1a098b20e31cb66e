/*
 * One emoji of the metadata (the project's own, after emoji2's TypefaceEmojiRasterizer): the
 * index-th item of its repository's metadata list. hasGlyph caches whether the system font draws it
 * (0 unknown, 1 no, 2 yes).
 */
package androidx.emoji2.text;

import K.FlatBufferTable;
import L4.ComponentHolder;
import androidx.emoji2.text.flatbuffer.EmojiMetadataList;

public final class EmojiMetadataItem {

    public final ComponentHolder repository;
    public final int index;
    public volatile int hasGlyph = 0;

    public EmojiMetadataItem(ComponentHolder repository, int index) {
        this.repository = repository;
        this.index = index;
    }

    /** This emoji's metadata item (field 4 id, 8 sdk added, 16 code points). */
    public final FlatBufferTable metadataItem() {
        FlatBufferTable item = new FlatBufferTable();
        ((EmojiMetadataList) repository.primary).i(item, index);
        return item;
    }

    /** Number of code points of this emoji. */
    public final int codepointsLength() {
        FlatBufferTable item = metadataItem();
        int offset = item.fieldOffset(16);
        return offset != 0 ? item.vectorLength(offset) : 0;
    }

    /** The index-th code point of this emoji. */
    public final int codepointAt(int index) {
        FlatBufferTable item = metadataItem();
        int offset = item.fieldOffset(16);
        return offset != 0 ? item.buffer.getInt(item.vector(offset) + index * 4) : 0;
    }
}
