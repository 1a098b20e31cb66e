/*
 * A node of the emoji trie (the project's own, after emoji2's MetadataRepo.Node): children by
 * code point, and the emoji that ends at this node.
 */
package androidx.emoji2.text;

import android.util.SparseArray;

public final class EmojiTrieNode {

    public final SparseArray a;
    public EmojiMetadataItem b;

    public EmojiTrieNode(int capacity) {
        this.a = new SparseArray(capacity);
    }

    /** Adds metadata under its code points start..end (inclusive), one trie level per code point. */
    public final void a(EmojiMetadataItem metadata, int start, int end) {
        int codePoint = metadata.codepointAt(start);
        EmojiTrieNode node = (EmojiTrieNode) a.get(codePoint);
        if (node == null) {
            node = new EmojiTrieNode(1);
            a.put(codePoint, node);
        }
        if (end > start) {
            node.a(metadata, start + 1, end);
        } else {
            node.b = metadata;
        }
    }
}
