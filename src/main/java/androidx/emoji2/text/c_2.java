/*
 * Tells whether the system font draws an emoji (the project's own, after emoji2's
 * DefaultGlyphChecker); b holds one StringBuilder per thread.
 */
package androidx.emoji2.text;

import android.text.TextPaint;

public final class c_2 {

    public static final ThreadLocal b = new ThreadLocal();
    public final TextPaint a;

    public c_2() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(10.0f);
        this.a = paint;
    }
}
