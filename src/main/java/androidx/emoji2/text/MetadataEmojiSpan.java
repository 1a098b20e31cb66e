/*
 * Span that draws one emoji in place of its characters (the project's own, after emoji2's
 * EmojiSpan); metadata is the emoji's metadata.
 */
package androidx.emoji2.text;

import android.text.style.ReplacementSpan;

public abstract class MetadataEmojiSpan extends ReplacementSpan {

    public final EmojiMetadataItem metadata;

    public MetadataEmojiSpan(EmojiMetadataItem metadata) {
        this.metadata = metadata;
    }
}
