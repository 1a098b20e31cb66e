/*
 * Creates the span that draws one emoji from its metadata.
 */
package spans;

import androidx.emoji2.text.EmojiMetadataItem;
import androidx.emoji2.text.MetadataEmojiSpan;

public interface SpanFactory {

    MetadataEmojiSpan createSpan(EmojiMetadataItem metadata);
}
