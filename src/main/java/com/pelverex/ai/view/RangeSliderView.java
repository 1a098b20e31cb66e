/*
 * Horizontal bar view that draws a rounded track, a reference band for rangeMin..rangeMax, a
 * selected band for selectedMin..selectedMax and an optional vertical marker. Every value goes
 * through normalize before being scaled to the view width. The fields are public and read only in
 * onDraw, so new values appear at the next draw.
 */
package com.pelverex.ai.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.pelverex.ai.AiDiagnosisActivity;

public final class RangeSliderView extends View {
    /**
     * NaN means no marker is drawn.
     */
    public double markerValue = Double.NaN;
    public int markerColor = -13726889;
    public double rangeMax = 1.0d;
    public double rangeMin = 0.0d;
    public double selectedMax = 1.0d;
    public double selectedMin = 0.0d;
    /**
     * Paint flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint trackPaint = new Paint(1);
    public final Paint rangePaint = new Paint(1);
    public final Paint selectionPaint = new Paint(1);
    public final Paint markerPaint = new Paint(1);

    public RangeSliderView(AiDiagnosisActivity aiDiagnosisActivity) {
        super(aiDiagnosisActivity);
        this.trackPaint.setStyle(Paint.Style.FILL);
        this.rangePaint.setStyle(Paint.Style.FILL);
        this.selectionPaint.setStyle(Paint.Style.FILL);
        this.markerPaint.setStyle(Paint.Style.FILL);
    }

    // Maps a value to 0..1 across the range widened by its own span on each side
    public final float normalize(double d) {
        // Example: rangeMin 0 and rangeMax 1 give a lower bound of -1 and a divisor of 3. So 0
        // maps to 1/3, 0.5 to 0.5 and 1 to 2/3, while values below -1 or above 2 clamp to the
        // edges.
        double d2 = this.rangeMax - this.rangeMin;
        double d3 = this.rangeMin - d2;
        return Math.max(0.0f, Math.min(1.0f, (float) ((d - d3) / ((this.rangeMax + d2) - d3))));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float top = 0.2f * height;
        float bottom = height * 0.8f;
        this.trackPaint.setColor(-1183241);
        // The track spans the full width and the middle 60% of the height, with a corner radius of
        // half the height.
        canvas.drawRoundRect(new RectF(0.0f, top, width, bottom), height / 2.0f, height / 2.0f, this.trackPaint);
        float rangeStart = normalize(this.rangeMin) * width;
        float rangeEnd = normalize(this.rangeMax) * width;
        // A band narrower than one pixel is skipped. Because of the widening in normalize, the
        // reference band covers the middle third of the width whenever rangeMax exceeds rangeMin.
        if (rangeEnd - rangeStart > 1.0f) {
            this.rangePaint.setColor(-3151652);
            canvas.drawRoundRect(new RectF(rangeStart, top, rangeEnd, bottom), height / 2.0f, height / 2.0f, this.rangePaint);
        }
        float selectionStart = normalize(this.selectedMin) * width;
        float selectionEnd = normalize(this.selectedMax) * width;
        if (selectionEnd - selectionStart > 1.0f) {
            this.selectionPaint.setColor(-11751555);
            canvas.drawRoundRect(new RectF(selectionStart, top, selectionEnd, bottom), height / 2.0f, height / 2.0f, this.selectionPaint);
        }
        if (!Double.isNaN(this.markerValue)) {
            float markerX = normalize(this.markerValue) * width;
            // The marker extends past the track, from 5% to 95% of the height. Its half-width has
            // a floor: a width of 200 gives 2.8, which is raised to 3 pixels.
            float halfWidth = Math.max(width * 0.014f, 3.0f);
            this.markerPaint.setColor(this.markerColor);
            canvas.drawRoundRect(new RectF(markerX - halfWidth, height * 0.05f, markerX + halfWidth, height * 0.95f), halfWidth, halfWidth, this.markerPaint);
        }
    }
}
