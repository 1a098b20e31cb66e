/*
 * Draws a round gauge: thin accent arcs on an outer ring, six fixed-color bands on an inner ring,
 * and an accent progress arc on the outer ring whose length follows a progress value clamped to 0
 * to 1. The geometry is recomputed in every onDraw from the current view size, so the gauge scales
 * with layout. setPressureValue maps a reading onto progress by dividing by 220. setAccentColor
 * recolors the ring and the progress arc together, and both setters call invalidate to trigger a
 * redraw.
 */
package com.pelverex.ai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BloodPressureGaugeView extends View {
    public final RectF innerRect;
    public final RectF outerRect;
    /**
     * Kept within 0 to 1 by setProgress; onDraw multiplies it by 270 degrees of sweep.
     */
    public float progress = 0.0f;
    public final Paint progressPaint;
    public final Paint ringPaint;
    public final Paint segmentPaint;

    public BloodPressureGaugeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so all three paints draw smoothed edges.
        Paint paint = new Paint(1);
        this.segmentPaint = paint;
        this.ringPaint = new Paint(1);
        this.progressPaint = new Paint(1);
        this.innerRect = new RectF();
        this.outerRect = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        Paint paint2 = this.ringPaint;
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(dpToPx(5.0f));
        paint2.setColor(-14174732);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        Paint paint3 = this.progressPaint;
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeCap(Paint.Cap.BUTT);
    }

    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public final void drawSegment(Canvas canvas, float startAngle, float sweepAngle, int color) {
        Paint paint = this.segmentPaint;
        paint.setColor(color);
        canvas.drawArc(this.innerRect, startAngle, sweepAngle, false, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        // Example: a 300 by 200 px view at density 2 gives an outer radius of 200 / 2 - 20 = 80 px
        // and an inner radius of 80 - 68 = 12 px.
        float outerRadius = (Math.min(width, height) / 2.0f) - dpToPx(10.0f);
        float innerRadius = outerRadius - dpToPx(34.0f);
        RectF rectF = this.outerRect;
        rectF.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, outerRadius + centerY);
        RectF rectF2 = this.innerRect;
        rectF2.set(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, innerRadius + centerY);
        // Angles are in degrees clockwise from the 3 o'clock position; the first arc runs from 210
        // through 430 (70), and the second, from 300 through 385 (25), lies inside that span.
        canvas.drawArc(rectF, 210.0f, 220.0f, false, this.ringPaint);
        canvas.drawArc(rectF, 300.0f, 85.0f, false, this.ringPaint);
        this.segmentPaint.setStrokeWidth(dpToPx(30.0f));
        // The bands are contiguous, since each start equals the previous start plus its sweep:
        // 150, 184, 228, 268, 298 and 326, ending at 338; each stroke is 30 dp wide, centered on
        // the inner radius.
        drawSegment(canvas, 150.0f, 34.0f, -15300647);
        drawSegment(canvas, 184.0f, 44.0f, -13192387);
        drawSegment(canvas, 228.0f, 40.0f, -804773);
        drawSegment(canvas, 268.0f, 30.0f, -552884);
        drawSegment(canvas, 298.0f, 28.0f, -39356);
        drawSegment(canvas, 326.0f, 12.0f, -2602452);
        Paint paint = this.progressPaint;
        paint.setStrokeWidth(dpToPx(7.0f));
        paint.setColor(this.ringPaint.getColor());
        // The sweep starts at 135 and can reach 270 degrees, so a progress of 0.5 sweeps 135
        // degrees and ends at 270, the top of the circle.
        canvas.drawArc(rectF, 135.0f, this.progress * 270.0f, false, paint);
    }

    public void setAccentColor(int color) {
        this.ringPaint.setColor(color);
        this.progressPaint.setColor(color);
        invalidate();
    }

    public void setPressureValue(int value) {
        // Float division maps 110 to 0.5; readings above 220 clamp to a full arc, and negative
        // readings clamp to an empty one.
        setProgress(value / 220.0f);
    }

    public void setProgress(float progress) {
        if (progress < 0.0f) {
            progress = 0.0f;
        }
        // Values below 0 were raised to 0 above, and values above 1 are capped here, so onDraw
        // never sweeps more than 270 degrees.
        this.progress = progress > 1.0f ? 1.0f : progress;
        invalidate();
    }
}
