/*
 * Look of rendered markdown: heading sizes relative to the text size, code background, quote
 * stripe colour and the list indent, in pixels for the context's screen density.
 */
package config;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public final class RenderConfiguration {
    public final float[] headingSizes = {2.0f, 1.5f, 1.17f, 1.0f, 0.83f, 0.67f};
    public final int codeBackgroundColor = Color.argb(25, 0, 0, 0);
    public final int quoteColor = Color.argb(60, 0, 0, 0);
    public final int breakColor = Color.argb(90, 0, 0, 0);
    public final int listIndent;
    /** Span factories (o3.SpanFactory) by node class, for the class-dispatching visitor (ComponentHolder kind 16). */
    public final Map spanFactories = new HashMap();

    public RenderConfiguration(Context context) {
        float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        this.listIndent = (int) (16 * density + 0.5f);
    }
}
