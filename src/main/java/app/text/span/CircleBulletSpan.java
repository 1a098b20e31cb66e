/*
 * Draws a filled circle, a ring or a filled square in a leading margin as wide as the indent. It
 * draws once per paragraph and sizes the mark to fit both the indent and the text height. Shape 0
 * fills an oval, shape 1 strokes one, and any other value fills a rectangle. The config's
 * strokeWidth is used when it is nonzero.
 */
package app.text.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import theme.ChannelSettings;

/// 带有可自定义边距的圆圈或正方形项目符号外观。不适合单行段落。
public
final class CircleBulletSpan implements LeadingMarginSpan{

	public final int shape;
	public final ChannelSettings config;
	public final RectF ovalRect;
	public final Paint paint;
	public final Rect rect;

public CircleBulletSpan(ChannelSettings channelSettings, int shape)
{
	super();
	Paint localPaint = BannerItem.sharedPaint;
	ovalRect = BannerItem.sharedRectF;
	rect = BannerItem.sharedRect;
	paint = localPaint;
	config = channelSettings;
	this.shape = shape;
}

public final void drawLeadingMargin(Canvas canvas, Paint paint, final int x, final int dir, final int top, int baseline, final int bottom, CharSequence text, final int start, final int end, boolean first, final Layout layout)
{
	Rect localRect = rect;
	// Drawing happens only on the first line of the paragraph whose start matches this span's
	// start, so wrapped lines get no marker.
	if (first && text instanceof Spanned && ((Spanned) text).getSpanStart(this) == start)
	{
		final Paint p = this.paint;
		p.set(paint);
		final ChannelSettings config = this.config;
		config.getClass();
		int indent = config.indent;
		p.setColor(p.getColor());
		int strokeWidth = config.strokeWidth;
		if (strokeWidth != 0)
			p.setStrokeWidth(strokeWidth);
		// restoreToCount in the finally block returns the canvas to its saved state even if
		// drawing throws.
		final int savedCount = canvas.save();
		try
		{
			float ascent = p.ascent();
			float descent = p.descent();
			// Example: indent 40, ascent -30 and descent 8 give (int)38.5 = 38, then min 38,
			// halved to 19. Then left is begin + (40 - 19) / 2 = begin + 10.
			int size = Math.min(indent, (int) (descent - ascent + 0.5f)) / 2;
			int begin;
			if (dir > 0)
				begin = x;
			else
				begin = x - indent;
			int left = (begin + ((indent - size) / 2));
			int right = size + left;
			// The marker is centred on the text's midline. Ascent -30 and descent 8 give
			// (int)(-10.5) = -10, because the cast truncates toward zero, so the centre is
			// baseline - 10.
			int centerY = baseline + (int) ((p.descent() + p.ascent()) / 2.0f + 0.5f);
			int shapeTop = centerY - size / 2;
			int shapeBottom = size + shapeTop;
			int shape = this.shape;
			if (shape != 0 && shape != 1)
			{
				localRect.set(left, shapeTop, right, shapeBottom);
				p.setStyle(Paint.Style.FILL);
				canvas.drawRect(localRect, p);
			}
			else
			{
				final RectF localRectF = ovalRect;
				localRectF.set(left, shapeTop, right, shapeBottom);
				p.setStyle(shape == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawOval(localRectF, p);
			}
		}
		finally
		{
			canvas.restoreToCount(savedCount);
		}
	}
}

public final int getLeadingMargin(boolean first)
{
	return config.indent;
}

}
