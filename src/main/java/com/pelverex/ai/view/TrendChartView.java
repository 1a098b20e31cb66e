/*
 * Draws the recent score trend as a line chart: one point per score, spread evenly across the
 * width, each labelled with its score above and its date below. AiDiagnosisActivity sets scores
 * and dates directly and then calls invalidate; a date list shorter than the scores leaves the
 * extra points without a date.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近趋势折线图：分数 0..100 映射到纵轴，点上标分数，点下标日期。
 */
public class TrendChartView extends View {

    /** 按时间顺序的分数。 */
    public List<Integer> scores = new ArrayList<>();
    /** 与分数一一对应的日期文字。 */
    public List<String> dates = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TrendChartView(Context context) {
        this(context, null);
    }

    public TrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xFF4A7DFF);
        dotPaint.setColor(0xFF4A7DFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scores == null || scores.isEmpty()) {
            return;
        }
        int n = scores.size();
        float padX = dp(18);
        float top = dp(18);
        float bottom = getHeight() - dp(20);
        float span = getWidth() - padX * 2;
        linePaint.setStrokeWidth(dp(2));
        textPaint.setTextSize(dp(10));

        path.reset();
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            Integer v = scores.get(i);
            int s = v == null ? 0 : Math.max(0, Math.min(100, v));
            xs[i] = n == 1 ? getWidth() / 2f : padX + span * i / (n - 1);
            ys[i] = bottom - (bottom - top) * s / 100f;
            if (i == 0) {
                path.moveTo(xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        canvas.drawPath(path, linePaint);

        for (int i = 0; i < n; i++) {
            canvas.drawCircle(xs[i], ys[i], dp(3.5f), dotPaint);
            textPaint.setColor(0xFF41506B);
            canvas.drawText(String.valueOf(scores.get(i)), xs[i], ys[i] - dp(6), textPaint);
            if (dates != null && i < dates.size() && dates.get(i) != null) {
                textPaint.setColor(0xFF9AA7BA);
                canvas.drawText(dates.get(i), xs[i], getHeight() - dp(4), textPaint);
            }
        }
    }
}
