/*
 * Text of a markdown render as it is built: the plain text, and the spans recorded against it in
 * the order they were set, applied together once the text is final.
 */
package render;

import android.text.Spanned;

import java.util.ArrayDeque;

public final class SpanTextBuilder {
    public final StringBuilder text = new StringBuilder();
    public final ArrayDeque<SpanEntry> spans = new ArrayDeque<>();

    public final int length() {
        return text.length();
    }

    public final SpanTextBuilder append(CharSequence value) {
        text.append(value);
        return this;
    }

    /** Starts a new line unless the text is empty or already ends with one. */
    public final void ensureNewLine() {
        int length = text.length();
        if (length > 0 && text.charAt(length - 1) != '\n') {
            text.append('\n');
        }
    }

    public final void setSpan(Object what, int start, int end) {
        if (end > start) {
            spans.add(new SpanEntry(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
        }
    }
}
