/*
 * Inline span that switches text to monospace at 0.87 times its size, with a background colour
 * from a_2.withAlpha applied to the text colour. Measuring and drawing apply the same typeface and size.
 */
package app.text.span;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import theme.ChannelSettings;

/// 等宽字体的行内文本，背景色由文字颜色派生。
public
final  class MonospaceSpan extends MetricAffectingSpan {

	public final ChannelSettings config;

	public MonospaceSpan(ChannelSettings channelSettings)
	{
		super();
		config = channelSettings;
	}

public final void updateDrawState(TextPaint textPaint)
{
	ChannelSettings config = this.config;
	config.getClass();
	textPaint.setTypeface(Typeface.MONOSPACE);
	textPaint.setTextSize(textPaint.getTextSize() * 0.87f);
	config.getClass();
	int color = textPaint.getColor();
	// Only the draw state sets bgColor, because a background colour does not change text metrics.
	textPaint.bgColor = com.google.common.util.concurrent.a_2.withAlpha(color, 25);
}

public final void updateMeasureState(TextPaint textPaint)
{
	config.getClass();
	textPaint.setTypeface(Typeface.MONOSPACE);
	float ts = textPaint.getTextSize();
	textPaint.setTextSize(ts * 0.87f);
}

}
