/*
 * Tells whether the system font draws an emoji (the project's own, after emoji2's
 * DefaultGlyphChecker); stringBuilders holds one StringBuilder per thread.
 */
package androidx.emoji2.text;

import android.text.TextPaint;

public final class EmojiGlyphChecker {

    public static final ThreadLocal stringBuilders = new ThreadLocal();
    public final TextPaint textPaint;

    public EmojiGlyphChecker() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(10.0f);
        this.textPaint = paint;
    }
}
