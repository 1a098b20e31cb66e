/*
 * One emoji of the metadata (the project's own, after emoji2's TypefaceEmojiRasterizer): the
 * index-th item of its repository's metadata list. c caches whether the system font draws it
 * (0 unknown, 1 no, 2 yes).
 */
package androidx.emoji2.text;

import K.FlatBufferTable;
import L4.ComponentHolder;
import androidx.emoji2.text.flatbuffer.EmojiMetadataList;

public final class EmojiMetadataItem {

    public final ComponentHolder a;
    public final int b;
    public volatile int c = 0;

    public EmojiMetadataItem(ComponentHolder repository, int index) {
        this.a = repository;
        this.b = index;
    }

    /** This emoji's metadata item (field 4 id, 8 sdk added, 16 code points). */
    public final FlatBufferTable c() {
        FlatBufferTable item = new FlatBufferTable();
        ((EmojiMetadataList) a.primary).i(item, b);
        return item;
    }

    /** Number of code points of this emoji. */
    public final int b() {
        FlatBufferTable item = c();
        int offset = item.fieldOffset(16);
        return offset != 0 ? item.vectorLength(offset) : 0;
    }

    /** The index-th code point of this emoji. */
    public final int a(int index) {
        FlatBufferTable item = c();
        int offset = item.fieldOffset(16);
        return offset != 0 ? item.buffer.getInt(item.vector(offset) + index * 4) : 0;
    }
}
