/*
 * Draws a text label in the leading margin on a paragraph's first line, widening the margin when
 * the measured label is wider than config.indent. labelWidth is written while drawing and read by
 * getLeadingMargin, so the wider margin applies only after the label has been drawn once.
 */
package app.text.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import theme.ChannelSettings;

/// 此标签具有基于字符串内容的自动尺寸调整功能。如果标签比用户请求的尺寸小，则会调整到最小尺寸，
/// 这样它就不会挡住后面的文字。不适合单行段落。
public
final  class LabelSpan implements LeadingMarginSpan {
	
	public final String text;
	public final ChannelSettings config;
	public final Paint paint;
	public int labelWidth;

	public LabelSpan(ChannelSettings channelSettings, String s) {
		super();
		paint = BannerItem.sharedPaint;
		config = channelSettings;
		text = s;
	}

public final void drawLeadingMargin(Canvas canvas, Paint basePaint, int xcor, int ycor, int position, int x, int y, CharSequence sequence, int start, int end, boolean first, Layout layout)
{
	ChannelSettings channelSettings = config;
	if (first && (sequence instanceof Spanned) && ((Spanned) sequence).getSpanStart(this) == start)
	{
		Paint labelPaint = paint;
		labelPaint.set(basePaint);
		channelSettings.getClass();
		int color = labelPaint.getColor();
		labelPaint.setColor(color);
		int strokeWidth = channelSettings.strokeWidth;
		if (strokeWidth != 0)
			labelPaint.setStrokeWidth(strokeWidth);
		// Example: a label measuring 55.3px gives (int)55.8 = 55. With indent 40 the margin
		// becomes 55; with indent 60, labelWidth is reset to 0.
		float yy = labelPaint.measureText(text) + 0.5f;
		int ascent = (int) yy;
		int indent = channelSettings.indent;
		if (ascent > indent)
		{
			indent = ascent;
			labelWidth = ascent;
		}
		else
			labelWidth = 0;
		// A ycor of 1 keeps indent unchanged, while a ycor of -1 gives indent - indent = 0. The
		// label's right edge therefore sits at xcor + indent, or at xcor when ycor is -1.
		if (ycor > 0)
			indent *= ycor;
		else
			indent = indent + indent * ycor;
		xcor += indent;
		canvas.drawText(text, xcor - ascent, x, labelPaint);
	}
}

public final int getLeadingMargin(boolean first)
{
	return Math.max(labelWidth, config.indent);
}

}
