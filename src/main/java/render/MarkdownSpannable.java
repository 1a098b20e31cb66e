/*
 * The spannable text a markdown render hands to the TextView.
 */
package render;

import android.text.SpannableStringBuilder;

public final class MarkdownSpannable extends SpannableStringBuilder {
    public MarkdownSpannable(CharSequence text) {
        super(text);
    }
}
