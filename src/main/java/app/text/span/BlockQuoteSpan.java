/*
 * Shows text in a smaller monospace face and fills the whole line band behind it, top to bottom,
 * with a colour from a_2.withAlpha applied to the text colour. The margin width comes from
 * config.quoteMargin. Both update methods apply the same font change, so measurement matches
 * drawing.
 */
package app.text.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;

import theme.ChannelSettings;

/// 以等宽字体显示文本，并在整行宽度上绘制由文字颜色派生的背景。
public final class BlockQuoteSpan extends MetricAffectingSpan
implements LeadingMarginSpan {
	
	public final Rect rect;
	public final ChannelSettings config;
	public final Paint paint;

	public BlockQuoteSpan(ChannelSettings channelSettings) {
		super();
		rect = BannerItem.sharedRect;
		paint = BannerItem.sharedPaint;
		config = channelSettings;
	}

public final void drawLeadingMargin(Canvas canvas, Paint paint1, int x, int dir,
									int top, int baseline, int bottom, CharSequence text,
									int start,int end, boolean first, Layout layout){
	// Unlike the other spans, the shared Paint is not first reset from paint1; only its style and
	// colour are set before filling.
	Paint localPaint1 = paint;
	Paint.Style localStyle = Paint.Style.FILL;
	localPaint1.setStyle(localStyle);
	config.getClass();
	int color = paint1.getColor();
	int color1 = com.google.common.util.concurrent.a_2.withAlpha(color, 25);

	localPaint1.setColor(color1);
	int width2;
	if (dir > 0)
		width2 = canvas.getWidth();
	else {
		// With dir not positive, the fill covers x minus the canvas width up to x; otherwise it
		// covers x up to the canvas width.
		int shiftedX = x - canvas.getWidth();
		width2 = x;
		x = shiftedX;
	}
	Rect localRect1 = rect;
	localRect1.set(x, top, width2, bottom);
	Paint localPaint2 = paint;
	canvas.drawRect(localRect1, localPaint2);
}

public final int getLeadingMargin(boolean first)
{
	return config.quoteMargin;
}

public final void updateDrawState(TextPaint textPaint)
{
	config.getClass();
	textPaint.setTypeface(Typeface.MONOSPACE);
	// Example: 20px text becomes 17.4px.
	textPaint.setTextSize(textPaint.getTextSize() * 0.87f);
}

public final void updateMeasureState(TextPaint textPaint)
{
	config.getClass();
	textPaint.setTypeface(Typeface.MONOSPACE);
	float ts = textPaint.getTextSize();
	textPaint.setTextSize(ts * 0.87f);
}

}
