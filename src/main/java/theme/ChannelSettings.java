/*
 * Sizes the markdown text spans of app.text.span read when they lay out and draw: the leading
 * margin indent, the stroke widths of labels and bullets, the bullet width (0 means a quarter of
 * the indent) and the block quote margin, all in pixels.
 */
package theme;

public final class ChannelSettings {
    public int indent;
    public int strokeWidth;
    public int bulletStrokeWidth;
    public int bulletWidth;
    public int quoteMargin;
}
