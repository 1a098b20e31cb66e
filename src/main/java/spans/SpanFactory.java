/*
 * Creates the span that draws one emoji from its metadata.
 */
package spans;

import androidx.emoji2.text.EmojiMetadataItem;
import androidx.emoji2.text.s_2;

public interface SpanFactory {

    s_2 createSpan(EmojiMetadataItem metadata);
}
