/*
 * Slants text by -0.25 when mode is 0 and fakes bold for any other mode; drawing and measuring
 * apply the same change, so widths agree.
 */
package app.text.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public
final class TextStyleSpan extends MetricAffectingSpan{
	public final int mode;

	public TextStyleSpan(int mode)
{
	super();
	this.mode = mode;
}

public final void updateDrawState(TextPaint textPaint)
{
	switch (mode){
		case 0 :
			textPaint.setTextSkewX(-0.25f);
			break;
		default:
			textPaint.setFakeBoldText(true);
			break;
	}
}

public final void updateMeasureState(TextPaint textPaint)
{
	switch (mode){
		case 0 :
			textPaint.setTextSkewX(-0.25f);
			break;
		default:
			textPaint.setFakeBoldText(true);
			break;
	}
}

}
