/*
 * Spirit-level overlay of the test-strip camera screen. It draws a cross through (centerX,
 * centerY), a fixed ring of the allowed tilt, and a bubble moved from the centre by the device's
 * tilt (offsetX, offsetY in degrees): half of getMaxAngle() reaches the ring. The bubble's colour
 * is set by the sensor callback (blue when level enough, orange when not).
 */
package com.kangyun.camera.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SpiritView extends View {
    public int centerX;
    public int centerY;
    public float offsetX;
    public float offsetY;
    public final float maxAngle = 20.0f;
    public int circleColor = 0xFF2094FF;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpiritView(Context context) {
        this(context, null);
    }

    public SpiritView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xFFFFFFFF);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public void setCircleColor(int color) {
        circleColor = color;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the layout listener has set a centre, the middle of this view is used.
        float cx = centerX > 0 ? centerX : getWidth() / 2f;
        float cy = centerY > 0 ? centerY : getHeight() / 2f;
        float ring = Math.min(getWidth(), getHeight()) / 6f;
        canvas.drawLine(cx - ring * 1.5f, cy, cx + ring * 1.5f, cy, linePaint);
        canvas.drawLine(cx, cy - ring * 1.5f, cx, cy + ring * 1.5f, linePaint);
        canvas.drawCircle(cx, cy, ring, linePaint);
        // One degree of tilt moves the bubble ring / (maxAngle / 2) pixels.
        float scale = ring / (maxAngle / 2f);
        circlePaint.setColor(circleColor);
        canvas.drawCircle(cx + offsetX * scale, cy + offsetY * scale, ring / 4f, circlePaint);
    }
}
