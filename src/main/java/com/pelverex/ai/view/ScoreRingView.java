/*
 * Draws the overall health score as a ring: a light track, an arc in ringColor covering
 * score/100 of the circle from the top, the score in the centre and the tier label below it.
 * AiDiagnosisActivity sets score, label and ringColor directly and then calls invalidate.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 综合评分圆环：轨道 + 按分数比例的彩色圆弧 + 中心分数与档位文字。
 */
public class ScoreRingView extends View {

    /** 分数，0..100。 */
    public int score = 0;
    /** 分数下方的档位文字。 */
    public String label = "";
    /** 圆弧与分数的颜色。 */
    public int ringColor = 0xFF2E8B57;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ScoreRingView(Context context) {
        this(context, null);
    }

    public ScoreRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0xFFEEF1F6);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float stroke = dp(12);
        float radius = Math.min(w, h) / 2f - stroke / 2f;
        float cx = w / 2f;
        float cy = h / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        trackPaint.setStrokeWidth(stroke);
        canvas.drawArc(oval, 0f, 360f, false, trackPaint);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(ringColor);
        canvas.drawArc(oval, -90f, 360f * Math.max(0, Math.min(100, score)) / 100f, false, arcPaint);

        // 分数
        textPaint.setColor(ringColor);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(40));
        canvas.drawText(String.valueOf(score), cx, cy + dp(8), textPaint);

        // 档位
        if (label != null && !label.isEmpty()) {
            textPaint.setColor(0xFF9AA7BA);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(dp(13));
            canvas.drawText(label, cx, cy + dp(32), textPaint);
        }
    }
}
