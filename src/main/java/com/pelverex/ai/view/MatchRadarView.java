/*
 * Draws an animated match radar from one input, the elapsed time. The time maps to a 0–1 progress
 * over 6.2 s, and each visual stage takes its own eased sub-progress from RING_STOPS.
 * setCandidates, setTarget and onSizeChanged all call layoutDots, which caches dot angles, radii,
 * positions and the target's flight path. onDraw then only reads those caches, so any change to
 * candidates, target or size must go through those methods. setElapsedMs and setWaiting only store
 * a value and invalidate.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.pelverex.ai.R;
import com.pelverex.ai.model.RobotMatch;

import java.util.ArrayList;
import java.util.List;

import app.text.TextTruncator;

/**
 * 匹配雷达：按阶段绘制 扫描 → 环展开 → 标签进场 → 匹配飞线 → 落定脉冲 与文案，
 * 使用 SweepGradient 扇形尾迹、RadialGradient 光晕、Canvas.save()+translate 发光头。
 *
 * <p>外部调用 {@link #setCandidates}、{@link #setTarget}、{@link #setElapsedMs}、{@link #setWaiting}。
 * 目标识别走 {@link RobotMatch#getExternalUserId()}。
 */
public class MatchRadarView extends View {

    /**
     * Caps how many candidates are kept, and sizes every per-dot array.
     */
    private static final int DOT_COUNT = 5;
    /**
     * Elapsed time at which the overall progress reaches 1; for example 3100 ms gives progress
     * 0.5.
     */
    private static final float FULL_CYCLE_MS = 6_200f;
    /**
     * Length of one extra sweep lap once the first 6.2 s have passed.
     */
    private static final float SWEEP_CYCLE_MS = 2_600f;
    private static final float SWEEP_TAIL_DEGREES = 64f;
    private static final float DOT_DIAMETER_DP = 22f;
    private static final float CORE_RADIUS_RATIO = 0.4f;

    /** 各阶段在总进度中的区间：{start, end, isPop}。 */
    public static final Range[] RING_STOPS = {
            new Range(0.00f, 0.10f, false),   // 0 rings
            new Range(0.02f, 0.14f, false),   // 1 core pulse
            new Range(0.00f, 0.06f, false),   // 2 findText
            new Range(0.03f, 0.10f, false),   // 3 scanText
            new Range(0.06f, 0.18f, false),   // 4 labelsIn
            new Range(0.10f, 0.86f, true),    // 5 sweep
            new Range(0.76f, 0.86f, true),    // 6 labelsSettle
            new Range(0.88f, 0.95f, true),    // 7 flight line
            new Range(0.94f, 1.00f, false),   // 8 land pulse
            new Range(0.95f, 1.00f, false),   // 9 match
    };

    /**
     * Radii of the three scale rings, as fractions of radius.
     */
    public static final float[] RING_SCALES = {0.52f, 0.76f, 1.00f};

    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ringRect = new RectF();

    /**
     * At most DOT_COUNT entries, in the order given to setCandidates.
     */
    public final ArrayList<RobotMatch> candidates = new ArrayList<>();
    /**
     * Names cycled through the labels before they settle. When it is empty, each label shows its
     * real candidate throughout.
     */
    public final ArrayList<RobotMatch> pool = new ArrayList<>();

    /**
     * Position of target in candidates, or -1 when there is none. Set only by setTarget.
     */
    public int targetIndex = -1;
    public RobotMatch target;
    public boolean waiting;
    public long elapsedMs;

    public float centerX;
    public float centerY;
    public float radius;

    public final float[] dotX = new float[DOT_COUNT];
    public final float[] dotY = new float[DOT_COUNT];
    public final float[] dotAngles = new float[DOT_COUNT];
    public final float[] baseRadii = new float[DOT_COUNT];
    public final float[] radiusOffsets = new float[DOT_COUNT];

    public final Path orbitPath = new Path();
    public final Path measuredPath = new Path();
    public final PathMeasure pathMeasure = new PathMeasure();

    public float curveControlX;
    public float curveControlY;
    public SweepGradient sweepShader;
    public RadialGradient glowShader;

    public int viewWidth;
    public int viewHeight;

    public final int colorAccent;
    public final int colorRing;
    public final int colorMatch;
    public final int colorText;
    public final int colorHint;
    public final int colorMuted;
    public final int colorBackground;

    public MatchRadarView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        colorAccent = context.getColor(R.color.radar_accent);
        colorRing = context.getColor(R.color.radar_ring);
        colorMatch = context.getColor(R.color.radar_match);
        colorText = context.getColor(R.color.radar_text);
        colorHint = context.getColor(R.color.radar_text_hint);
        colorMuted = context.getColor(R.color.radar_muted);
        colorBackground = context.getColor(R.color.app_bg);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        centerX = w / 2f;
        centerY = h * 0.5f;
        float density = getResources().getDisplayMetrics().density;
        radius = computeRadius(w, density, h);

        // Stays transparent until stop 0.82222223, which is 296/360. The visible part of the
        // gradient is therefore exactly the last 64 degrees, matching the SWEEP_TAIL_DEGREES arc
        // that onDraw rotates so that it ends at the sweep head.
        sweepShader = new SweepGradient(
                centerX,
                centerY,
                new int[]{
                        alphaColor(0f),
                        alphaColor(0f),
                        alphaColor(0.13f),
                },
                new float[]{0f, 0.82222223f, 1f});

        // Centered at the origin, so onDraw translates the canvas to a head position before
        // drawing the glow at (0, 0).
        glowShader = new RadialGradient(
                0f,
                0f,
                dpToPx(6f),
                alphaColor(0.7f),
                alphaColor(0f),
                Shader.TileMode.CLAMP);

        // Runs again here because radius and center have just changed, and any layoutDots call
        // before the first size was a no-op.
        layoutDots();
    }

    /** 雷达半径按宽高自适应，最小 96 dp。 */
    public static float computeRadius(int width, float density, int height) {
        // Example: width 1080, height 2000, density 3 gives 453.6, 600 and 1000 − 192 = 808. The
        // smallest is 453.6, which is above the 288 px floor, so it is returned.
        float widthRatio = 0.42f * width;
        float heightRatio = 0.30f * height;
        float safeMargin = 0.50f * height - 64f * density;
        float candidate = Math.min(widthRatio, Math.min(heightRatio, safeMargin));
        float minSpan = 96f * density; // 最小 96 dp
        return Math.max(candidate, minSpan);
    }

    public void setCandidates(List<RobotMatch> configured) {
        candidates.clear();
        if (configured != null) {
            for (RobotMatch match : configured) {
                // Extra entries are dropped, not rejected.
                if (candidates.size() >= DOT_COUNT) {
                    break;
                }
                candidates.add(match);
            }
        }
        setTarget(target);
    }

    public void setPool(List<RobotMatch> fullList) {
        pool.clear();
        if (fullList != null) {
            pool.addAll(fullList);
        }
    }

    public void setTarget(RobotMatch match) {
        target = match;
        // Reset first, so a failed lookup leaves no stale index.
        targetIndex = -1;
        if (match != null) {
            for (int i = 0; i < candidates.size(); i++) {
                // 按 externalUserId 识别目标
                if (match.getExternalUserId() != null
                        && match.getExternalUserId().equals(candidates.get(i).getExternalUserId())) {
                    targetIndex = i;
                    break;
                }
            }
            if (targetIndex < 0) {
                // 候选中没有目标时清除目标
                target = null;
            }
        }
        layoutDots();
        invalidate();
    }

    public void setElapsedMs(long elapsed) {
        // Negative values become 0, so progress never runs backwards past the start.
        elapsedMs = Math.max(0, elapsed);
        invalidate();
    }

    public void setWaiting(boolean value) {
        waiting = value;
        invalidate();
    }

    public final void layoutDots() {
        // Before the first onSizeChanged, radius and center are still zero, so nothing is cached
        // yet.
        if (viewWidth == 0 || dotX.length == 0) {
            return;
        }
        int dotCount = candidates.size();
        for (int i = 0; i < dotCount; i++) {
            // Spreads dots evenly, starting at the top; with five candidates the angles are -90,
            // -18, 54, 126 and 198 degrees. An empty list skips the loop, so 360/0 is never
            // evaluated.
            dotAngles[i] = -90f + (360f / dotCount) * i;
            RobotMatch m = candidates.get(i);
            float score = (float) m.getScore();
            // Higher scores start closer to the center: a score of 0.9 gives 0.57 + 0.1 × 0.35 =
            // 0.605 × radius. Scores outside 0–1 are clamped.
            baseRadii[i] = (0.57f + (1f - clamp01(score)) * 0.35000002f) * radius;
            // Staggers the settled orbit radii: for i = 0 to 4 they come out as 0.685, 0.74,
            // 0.795, 0.7125 and 0.7675 times radius.
            radiusOffsets[i] = (0.74f + ((i * 2 % 5) - 2) / 2f * 0.055f) * radius;
        }
        for (int i = 0; i < candidates.size(); i++) {
            float orbitRadius = radiusOffsets[i];
            // Same call as the label code in onDraw, with the settle factor fixed at 1. The cached
            // dot positions therefore match where labels rest once settled, which the flight path
            // and land pulse target.
            float landRadius = TextTruncator.interpolate(baseRadii[i], orbitRadius, 1f, orbitRadius);
            double angleRad = Math.toRadians(dotAngles[i]);
            dotX[i] = centerX + (float) Math.cos(angleRad) * landRadius;
            dotY[i] = centerY + landRadius * (float) Math.sin(angleRad);
        }

        // 目标飞线（二次贝塞尔）
        orbitPath.reset();
        if (targetIndex >= 0 && targetIndex < dotCount) {
            float tx = dotX[targetIndex];
            float ty = dotY[targetIndex];
            float midX = (centerX + tx) / 2f;
            float midY = (centerY + ty) / 2f;
            float dx = tx - centerX;
            float dy = ty - centerY;
            float span = (float) Math.hypot(dx, dy);
            float bend = span * 0.16f;
            // The control point sits off the midpoint, perpendicular to the center–target line, at
            // 16% of that line's length. The 1 px floor avoids dividing by zero when the target
            // lies on the center.
            curveControlX = midX - (dy / Math.max(span, 1f)) * bend;
            curveControlY = midY + (dx / Math.max(span, 1f)) * bend;

            double startAngle = Math.atan2(ty - centerY, tx - centerX);
            // The path starts just inside the core circle's edge, in the target's direction.
            // onDraw clips the core out anyway.
            float startR = radius * CORE_RADIUS_RATIO * 0.92f;
            float sx = centerX + (float) Math.cos(startAngle) * startR;
            float sy = centerY + startR * (float) Math.sin(startAngle);
            orbitPath.moveTo(sx, sy);
            orbitPath.quadTo(curveControlX, curveControlY, tx, ty);

            // PathMeasure 缓存以支持进度分段
            pathMeasure.setPath(orbitPath, false);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // Every stage below reads this single value, so all stages stay in sync with setElapsedMs.
        float progress = clamp01(elapsedMs / FULL_CYCLE_MS);

        // 用背景色填充核心圆外的方框区域
        if (viewWidth != 0 && viewHeight != 0) {
            // Fills a square slightly larger than the core, minus the core circle, with the
            // background color. The core area itself is left untouched.
            float clearR = radius * 0.86f / 2f + dpToPx(2f);
            Path clearBand = ringPath;
            clearBand.reset();
            clearBand.addRect(centerX - clearR, centerY - clearR,
                    centerX + clearR, centerY + clearR, Path.Direction.CW);
            Path holePath = clipPath;
            holePath.reset();
            holePath.addCircle(centerX, centerY, radius * CORE_RADIUS_RATIO,
                    Path.Direction.CW);
            clearBand.op(holePath, Path.Op.DIFFERENCE);
            ringPaint.setShader(null);
            ringPaint.setColor(colorBackground);
            canvas.drawPath(clearBand, ringPaint);
        }

        // 三圈雷达刻度环（过渡期 < 0.001 跳绘）
        strokePaint.setColor(colorRing);
        strokePaint.setStrokeWidth(dpToPx(1f));
        for (int i = 0; i < RING_SCALES.length; i++) {
            float start = RING_STOPS[0].first;
            // Each ring starts 0.022 later and grows over 0.07 of progress, about 434 ms; ring 2
            // begins at progress 0.044, about 273 ms.
            float p = clamp01((progress - start - i * 0.022f) / 0.07f);
            float eased = easeOutCubic(p);
            if (eased <= 0.001f) {
                continue;
            }
            strokePaint.setAlpha(Math.round(eased * 255f));
            float r = radius * RING_SCALES[i] * eased;
            canvas.drawCircle(centerX, centerY, r, strokePaint);
        }
        strokePaint.setAlpha(255);

        // 扫描扇形
        float sweepProgress = clamp01((progress - RING_STOPS[5].first) / 0.03f);
        if (sweepProgress > 0.001f) {
            float angle;
            // During the first cycle the angle follows stage 5's eased progress, from 0 to 360.
            // Afterwards it keeps turning one lap per 2.6 s from 360, so there is no jump at 6200
            // ms.
            if (elapsedMs <= 6_200L) {
                float t = clamp01(elapsedMs / FULL_CYCLE_MS);
                angle = stageProgress(t, 5) * 360f;
            } else {
                float tail = (elapsedMs - 6_200L) % 2_600L;
                angle = 360f + tail * 360f / SWEEP_CYCLE_MS;
            }
            double headRad = Math.toRadians(angle - 90.0);
            float headX = centerX + (float) Math.cos(headRad) * radius;
            float headY = centerY + (float) Math.sin(headRad) * radius;
            int sweepAlpha = Math.round(sweepProgress * 255f);
            canvas.save();
            Path corePath = clipPath;
            corePath.reset();
            corePath.addCircle(centerX, centerY, radius * CORE_RADIUS_RATIO,
                    Path.Direction.CW);
            canvas.clipOutPath(corePath);
            // Rotating by angle − 90 puts the arc's end at the head, which is computed with the
            // same −90 offset so that 0 degrees points up.
            canvas.rotate(angle - 90f, centerX, centerY);
            ringRect.set(centerX - radius, centerY - radius,
                    centerX + radius, centerY + radius);
            ringPaint.setShader(sweepShader);
            ringPaint.setAlpha(sweepAlpha);
            canvas.drawArc(ringRect, -SWEEP_TAIL_DEGREES, SWEEP_TAIL_DEGREES,
                    true, ringPaint);
            canvas.restore();

            ringPaint.setShader(null);
            // At the very start of the sweep no head glow is drawn.
            if (angle <= 0.05f) {
                ringPaint.setAlpha(255);
            } else {
                ringPaint.setShader(glowShader);
                ringPaint.setAlpha(sweepAlpha);
                canvas.save();
                canvas.translate(headX, headY);
                canvas.drawCircle(0, 0, dpToPx(6f), ringPaint);
                canvas.restore();
                ringPaint.setShader(null);
                ringPaint.setColor(colorAccent);
                ringPaint.setAlpha(sweepAlpha);
                canvas.drawCircle(headX, headY, dpToPx(2.4f), ringPaint);
                ringPaint.setAlpha(255);
            }
        }

        // 候选标签：进场时轮换显示候选池中的名字，落定后显示真实候选
        float landProgress = stageProgress(progress, 8);
        boolean hasTarget = target != null;
        float shuffleSpan = Math.max(RING_STOPS[6].first - RING_STOPS[4].first, 0.001f);
        // Counts from 0 up to 26 as progress moves from the labelsIn start to the labelsSettle
        // start, so pool names change quickly at first and then slow down.
        int shuffleStep = (int) (easeOutCubic(clamp01((progress - RING_STOPS[4].first) / shuffleSpan)) * 26f);
        for (int i = 0; i < candidates.size(); i++) {
            float index = i;
            // Labels pop in one after another, each 0.022 later, over 0.1 of progress.
            float appear = easeOutCubic(clamp01((progress - RING_STOPS[4].first - index * 0.022f) / 0.1f));
            if (appear <= 0.001f) {
                continue;
            }
            float settle = easeOutCubic(clamp01((progress - (index * 0.008f + RING_STOPS[6].first)) / 0.05f));
            boolean settled = settle >= 1f;
            float orbitRadius = radiusOffsets[i];
            float labelRadius = TextTruncator.interpolate(baseRadii[i], orbitRadius, settle, orbitRadius);
            double angleRad = Math.toRadians(dotAngles[i]);
            float labelX = (float) Math.cos(angleRad) * labelRadius + centerX;
            float labelY = labelRadius * (float) Math.sin(angleRad) + centerY;
            RobotMatch match;
            if (settled) {
                match = candidates.get(i);
            } else if (pool.isEmpty()) {
                match = candidates.get(i);
            } else {
                // i − i × 2 is −i, so this is floorMod(shuffleStep − i, pool size), kept
                // non-negative; with a pool of 10, i = 3 and step 1 it picks index 8.
                match = pool.get(Math.floorMod(i + shuffleStep - i * 2, pool.size()));
            }
            // Labels still shuffling always use the active colors. Only settled labels are greyed
            // out when their candidate cannot reply.
            boolean active = !settled || match.isHasRobot();
            float labelAlphaF = appear * 255f;
            int labelAlpha = Math.round(labelAlphaF);
            // The circle grows from 0.72 to 1.0 of the 22 dp size as it appears.
            float labelR = (appear * 0.27999997f + 0.72f) * dpToPx(DOT_DIAMETER_DP);
            ringPaint.setColor(active ? colorMatch : colorRing);
            ringPaint.setAlpha(labelAlpha);
            canvas.drawCircle(labelX, labelY, labelR, ringPaint);
            strokePaint.setColor(colorRing);
            strokePaint.setStrokeWidth(dpToPx(1.4f));
            strokePaint.setAlpha(labelAlpha);
            canvas.drawCircle(labelX, labelY, labelR, strokePaint);
            textPaint.setTextSize(dpToPx(16f));
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textPaint.setColor(active ? colorText : colorMuted);
            textPaint.setAlpha(labelAlpha);
            String name = match.getName();
            // Takes the first code point, keeping both chars of a surrogate pair. A null or empty
            // name falls back to a fixed character.
            String initial = name != null && !name.isEmpty()
                    ? name.length() >= 2 && Character.isHighSurrogate(name.charAt(0))
                            ? name.substring(0, 2) : name.substring(0, 1)
                    : "神";
            float descent = textPaint.descent();
            // Shifts the baseline by half of ascent plus descent so the glyph is vertically
            // centered on the circle.
            canvas.drawText(initial, labelX, labelY - (textPaint.ascent() + descent) / 2f, textPaint);
            textPaint.setAlpha(255);
            if (i == targetIndex && landProgress > 0.001f) {
                strokePaint.setColor(colorAccent);
                strokePaint.setStrokeWidth(dpToPx(2f));
                strokePaint.setAlpha(Math.round(landProgress * 255f));
                canvas.drawCircle(labelX, labelY, labelR, strokePaint);
            }
            if (!active && hasTarget) {
                textPaint.setTextSize(dpToPx(9.5f));
                textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                textPaint.setColor(colorMuted);
                textPaint.setAlpha(Math.round(labelAlphaF));
                canvas.drawText("暂时不会回复", labelX, dpToPx(14f) + (labelY + labelR), textPaint);
                textPaint.setAlpha(255);
            }
        }
        ringPaint.setAlpha(255);
        strokePaint.setAlpha(255);

        // 中心涟漪
        float coreProgress = stageProgress(progress, 1);
        if (coreProgress > 0.001f) {
            float innerR = radius * CORE_RADIUS_RATIO;
            // The breath factor swings between 0.55 and 0.85, with a period of about 3.9 s (2π ×
            // 620 ms).
            float breath = 0.7f + 0.15f * (float) Math.sin(elapsedMs / 620.0);
            strokePaint.setColor(alphaColor(0.30f * breath * coreProgress));
            strokePaint.setStrokeWidth(dpToPx(1f));
            canvas.drawCircle(centerX, centerY, innerR, strokePaint);
            strokePaint.setColor(alphaColor(breath * 0.12f * coreProgress));
            strokePaint.setStrokeWidth(dpToPx(7f));
            canvas.drawCircle(centerX, centerY, innerR + dpToPx(4f), strokePaint);
            strokePaint.setAlpha(255);
        }

        // 目标飞线
        float orbitProgress = stageProgress(progress, 7);
        if (targetIndex >= 0 && orbitProgress > 0.001f) {
            measuredPath.reset();
            // Relies on pathMeasure having been set by layoutDots for the current target. Only the
            // first orbitProgress fraction of the curve is drawn.
            pathMeasure.getSegment(0f, pathMeasure.getLength() * orbitProgress,
                    measuredPath, true);
            canvas.save();
            Path corePath = clipPath;
            corePath.reset();
            corePath.addCircle(centerX, centerY, radius * CORE_RADIUS_RATIO,
                    Path.Direction.CW);
            canvas.clipOutPath(corePath);
            strokePaint.setColor(alphaColor(0.20f));
            strokePaint.setStrokeWidth(dpToPx(1.5f));
            canvas.drawPath(measuredPath, strokePaint);
            strokePaint.setAlpha(255);
            float dotT = easeInOutCubic(orbitProgress);
            float inv = 1f - dotT;
            // Evaluates the quadratic Bézier from the center through the cached control point to
            // the target dot. Eased in and out, it gives the moving head position.
            float headDotX = inv * inv * centerX
                    + 2f * inv * dotT * curveControlX
                    + dotT * dotT * dotX[targetIndex];
            float headDotY = inv * inv * centerY
                    + 2f * inv * dotT * curveControlY
                    + dotT * dotT * dotY[targetIndex];
            ringPaint.setShader(glowShader);
            canvas.translate(headDotX, headDotY);
            canvas.drawCircle(0, 0, dpToPx(6f), ringPaint);
            ringPaint.setShader(null);
            canvas.restore();
            ringPaint.setColor(colorAccent);
            canvas.drawCircle(headDotX, headDotY, dpToPx(2.4f), ringPaint);
        }

        // 落定脉冲
        float matchProgress = stageProgress(progress, 8);
        if (targetIndex >= 0 && matchProgress > 0.001f) {
            // The pulse ring grows from 22 dp to 2.4 times that size.
            float pulseR = dpToPx(DOT_DIAMETER_DP)
                    * (1f + matchProgress * 1.4f);
            // Rises and falls: (1 − p) × p × 2.2 peaks at 0.55 when p = 0.5, and is 0 at both
            // ends.
            float alpha = clamp01((1f - matchProgress) * matchProgress * 2.2f);
            strokePaint.setColor(colorAccent);
            strokePaint.setStrokeWidth(dpToPx(1f));
            strokePaint.setAlpha(Math.round(alpha * 255f));
            canvas.drawCircle(dotX[targetIndex], dotY[targetIndex], pulseR, strokePaint);
            strokePaint.setAlpha(255);
        }

        // 标签标题（找朋友 / 扫描文案）
        float findProgress = stageProgress(progress, 2);
        float scanProgress = stageProgress(progress, 3);
        float matchProgressText = stageProgress(progress, 9);
        if (findProgress > 0.001f || scanProgress > 0.001f || matchProgressText > 0.001f) {
            float labelY = centerY - radius - dpToPx(44f);
            if (findProgress > 0.001f) {
                textPaint.setTextSize(dpToPx(15f));
                textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textPaint.setColor(colorText);
                textPaint.setAlpha(Math.round(findProgress * 255f));
                canvas.drawText("找朋友", centerX,
                        labelY + dpToPx(14f) * (1f - findProgress),
                        textPaint);
                textPaint.setAlpha(255);
            }
            float subY = labelY + dpToPx(24f);
            // When waiting, once elapsed passes 6.6 s this fades in over 320 ms and cross-fades
            // the scan text into the greeting text at the same position.
            float aiIntro = waiting
                    ? easeOutCubic(clamp01((elapsedMs - 6_600L) / 320f))
                    : 0f;
            if (scanProgress > 0.001f && (1f - aiIntro) * scanProgress > 0.001f) {
                textPaint.setTextSize(dpToPx(13f));
                textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                textPaint.setColor(colorHint);
                textPaint.setAlpha(Math.round((1f - aiIntro) * scanProgress * 255f));
                // The hint text differs depending on whether a target is set.
                String label = target == null ? "AI 助手正在附近寻找…" : "正在为你寻找可能的朋友…";
                canvas.drawText(label, centerX, subY, textPaint);
                textPaint.setAlpha(255);
            }
            if (aiIntro > 0.001f) {
                textPaint.setTextSize(dpToPx(13f));
                textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                textPaint.setColor(colorHint);
                textPaint.setAlpha(Math.round(aiIntro * 255f));
                canvas.drawText("AI 助手正在打招呼…", centerX, subY, textPaint);
                textPaint.setAlpha(255);
            }
            if (target != null && matchProgressText > 0.001f) {
                float nameY = centerY + radius + dpToPx(52f)
                        + dpToPx(10f) * (1f - matchProgressText);
                textPaint.setTextSize(dpToPx(17f));
                textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textPaint.setColor(colorText);
                textPaint.setAlpha(Math.round(matchProgressText * 255f));
                String name = target.getName();
                String targetName = name == null || name.isEmpty()
                        ? "神秘的朋友" : name;
                canvas.drawText(targetName, centerX, nameY, textPaint);
                textPaint.setTextSize(dpToPx(12f));
                textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                textPaint.setColor(colorAccent);
                textPaint.setAlpha(Math.round(matchProgressText * 255f));
                // The score is shown as a rounded percentage; for example 0.87 shows 87%.
                canvas.drawText("匹配 " + Math.round(target.getScore() * 100) + "%",
                        centerX, nameY + dpToPx(20f), textPaint);
                textPaint.setAlpha(255);
            }
        }
    }

    /** 取阶段进度。RING_STOPS[i].enabled 决定走 easeInOutCubic 或 easeOutCubic。 */
    public static float stageProgress(float progress, int index) {
        Range r = RING_STOPS[index];
        // Maps progress onto the stage's own range. For stage 7 (0.88–0.95), progress 0.915 gives
        // 0.5, which ease-in-out keeps at 0.5.
        float value = clamp01((progress - r.first) / (r.second - r.first));
        return r.enabled ? easeInOutCubic(value) : easeOutCubic(value);
    }

    public static float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    public static float easeOutCubic(float t) {
        // At t = 0.5 this returns 0.875: fast start, soft finish.
        float clamped = 1f - t;
        return 1f - clamped * clamped * clamped;
    }

    public static float easeInOutCubic(float t) {
        // At t = 0.25 this returns 0.0625, and at t = 0.75 it returns 0.9375.
        return t < 0.5f
                ? 4f * t * t * t
                : 1f - ((-2f * t + 2f) * (-2f * t + 2f) * (-2f * t + 2f)) / 2f;
    }

    public final int alphaColor(float alpha) {
        // Always uses the accent RGB; only the alpha varies. For example, 0.13 gives alpha 33.
        int a = Math.round(clamp01(alpha) * 255f);
        int rgb = colorAccent;
        return Color.argb(a, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Scratch paths shared by the onDraw stages. Each use resets them before adding shapes, which
     * avoids allocating in onDraw.
     */
    public final Path clipPath = new Path();
    public final Path ringPath = new Path();
}
