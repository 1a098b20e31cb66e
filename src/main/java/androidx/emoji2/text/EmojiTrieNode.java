/*
 * A node of the emoji trie (the project's own, after emoji2's MetadataRepo.Node): children by
 * code point, and the emoji that ends at this node.
 */
package androidx.emoji2.text;

import android.util.SparseArray;

public final class EmojiTrieNode {

    public final SparseArray children;
    public EmojiMetadataItem data;

    public EmojiTrieNode(int capacity) {
        this.children = new SparseArray(capacity);
    }

    /** Adds metadata under its code points start..end (inclusive), one trie level per code point. */
    public final void put(EmojiMetadataItem metadata, int start, int end) {
        int codePoint = metadata.codepointAt(start);
        EmojiTrieNode node = (EmojiTrieNode) children.get(codePoint);
        if (node == null) {
            node = new EmojiTrieNode(1);
            children.put(codePoint, node);
        }
        if (end > start) {
            node.put(metadata, start + 1, end);
        } else {
            node.data = metadata;
        }
    }
}
