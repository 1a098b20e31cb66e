/*
 * Leading-margin span with two drawings, chosen by kind. Kind 0 fills a narrow block inside a
 * margin as wide as the indent. Any other kind draws a horizontal bar across the line and reserves
 * no margin. Both reuse BannerItem's static Paint and Rect, copying the layout's paint into the
 * shared Paint before each drawing so nothing carries over between spans.
 */
package app.text.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import theme.ChannelSettings;

/// 标准的项目符号外观，带有可自定义的边距。不适合单行段落。
public
final  class BulletSpan implements LeadingMarginSpan {
	
	public final int kind;
	public final ChannelSettings config;
	public final Paint paint1;
	public final Rect rect1;

public BulletSpan(ChannelSettings channelSettings, int i){
	super();
	kind = i;
	rect1 = BannerItem.sharedRect;
	paint1 = BannerItem.sharedPaint;
	config = channelSettings;
}

public final void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout){
	switch (kind){
		case 0 :
			ChannelSettings localChannelSettings = config;
			int bulletWidth = localChannelSettings.bulletWidth;
			if (bulletWidth == 0) {
				// Example: indent 40 with bulletWidth 0 gives (int)(10 + 0.5) = 10.
				bulletWidth = (int) (localChannelSettings.indent * 0.25f + 0.5f);
			}
			Paint localPaint = paint1;
			localPaint.set(paint);

			localChannelSettings.getClass();
			int color = com.google.common.util.concurrent.a_2.withAlpha(localPaint.getColor(), 25);
			localPaint.setStyle(Paint.Style.FILL);
			localPaint.setColor(color);

			// The block spans one to two bullet widths from x in direction dir. With x 0, dir 1
			// and width 10 it covers 10 to 20. With x 500 and dir -1 it covers 480 to 490, once
			// min and max order the ends.
			int offset = dir * bulletWidth;
			int begin = x + offset;
			int width = offset + begin;
			int left = Math.min(begin, width);
			int right = Math.max(begin, width);
			rect1.set(left, top, right, bottom);
			canvas.drawRect(rect1, localPaint);
			break;
		default:
			int bulletY = ((bottom - top) / 2) + top;
			Paint localPaint1 = paint1;
			localPaint1.set(paint);
			ChannelSettings config = this.config;
			config.getClass();
			int color1 = localPaint1.getColor();
			localPaint1.setColor(com.google.common.util.concurrent.a_2.withAlpha(color1, 25));
			localPaint1.setStyle(Paint.Style.FILL);
			// A negative bulletStrokeWidth keeps the stroke width copied from the layout paint.
			int strokeWidth1 = config.bulletStrokeWidth;
			if (strokeWidth1 >= 0)
				localPaint1.setStrokeWidth(strokeWidth1);
			float strokeWidth2 = localPaint1.getStrokeWidth();
			int strokeWidth = (int) (strokeWidth2 + 0.5f);
			// The bar's thickness rounds half the stroke: a stroke of 3 gives strokeY2 of 2, so
			// the bar spans from the centre minus 2 to the centre plus 2.
			float yy2 = (float) strokeWidth / 2.0f + 0.5f;
			int strokeY2 = (int) yy2;
			int surfaceWidth;
			if (dir > 0)
				surfaceWidth = canvas.getWidth();
			else {
				// For negative dir, the bar runs from x minus the canvas width up to x.
				int shiftedX = x - canvas.getWidth();
				surfaceWidth = x;
				x = shiftedX;
			}
			int startY = bulletY - strokeY2;
			int rezvous = bulletY + strokeY2;
			rect1.set(x, startY, surfaceWidth, rezvous);
			canvas.drawRect(rect1, localPaint1);
			break;
	}
}

public final int getLeadingMargin(boolean first){
	switch (kind){
		case 0 :
			return config.indent;
		default:
			return 0;
	}
}

}
