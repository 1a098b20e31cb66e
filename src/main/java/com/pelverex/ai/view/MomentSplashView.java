/*
 * Draws a timed splash animation: two drifting radial glows, a diagonal light sweep, a progress
 * ring with a glowing tip that fades out while an outline expands from it, a three-character label
 * whose characters rise in one after another, a divider with subtitle, a footer and a bottom
 * progress bar. Nothing in the class advances time itself; setElapsedMs stores a clamped time,
 * maps it to overall progress in [0,1] and invalidates, and onDraw turns that progress into each
 * element's local progress through a KEYFRAMES entry and easedProgress. onSizeChanged must run
 * before any frame is drawn, because it derives every position, radius and shader from the view
 * size and display density. The Paint objects are shared by all elements, so each drawing step
 * resets shader and alpha after use.
 */
package com.pelverex.ai.view;

import com.pelverex.ai.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class MomentSplashView extends View {

    /**
     * Upper bound for elapsedMs; progress already reaches 1 at 1200 ms, so between 1200 and 1960
     * ms only the glow drift moves, since drawGlow reads elapsedMs directly.
     */
    private static final long DURATION_MS = 1960L;

    /**
     * Shared by the glows, sweep, tip halo and dot, divider and bar; every user that sets a shader
     * sets it back to null and restores alpha 255 so the next element starts from a known state.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Round-capped stroke paint for the ring track, the progress arc and the expanding outline;
     * color, width and alpha are set before each use.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Ring bounds for drawArc, refilled every frame rather than allocated inside onDraw.
     */
    public final RectF ringRect = new RectF();
    /**
     * Raw glyph width of each label character, measured in onSizeChanged and used in onDraw to
     * step the x position from one character to the next.
     */
    public final float[] labelWidths = new float[3];

    public int viewWidth;
    public int viewHeight;

    /**
     * Overall animation position in [0,1]; only setElapsedMs writes it.
     */
    public float progress;
    /**
     * Clamped time in milliseconds; feeds the glow drift independently of progress.
     */
    public long elapsedMs;

    /**
     * Glow centres are stored separately because both glow gradients are built around the origin
     * and drawGlow translates the canvas to the centre before drawing.
     */
    public float glowAX;
    public float glowAY;
    public float glowARadius;
    public float glowBX;
    public float glowBY;
    public float glowBRadius;
    public float sweepCenterX;
    public float sweepCenterY;
    public float sweepLeft;
    public float sweepTop;
    public float sweepRight;
    public float sweepBottom;
    /**
     * Ring geometry, with ringCenterX always at the horizontal middle of the view; the label,
     * divider, subtitle and footer are all centred on it too.
     */
    public float ringCenterX;
    public float ringCenterY;
    public float ringRadius;
    public float ringStrokeWidth;
    public float labelBaselineY;
    public float letteringGap;
    public float labelsWidth;
    public float dividerTop;
    public float subtitleBaselineY;
    public float footerBaselineY;

    /**
     * Read once from color resources in the constructor.
     */
    public final int accentColor;
    public final int glowColor;
    public final int trackColor;
    public final int barColor;

    /**
     * Built in onSizeChanged; null until the first size change, which is why onDraw returns early
     * while the size is zero.
     */
    public RadialGradient glowGradientA;
    public RadialGradient glowGradientB;
    public LinearGradient sweepGradient;
    public RadialGradient dotGradient;

    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One window per animated element, indexed by onDraw as 0 glows, 1 sweep, 2 ring arc, 3 ring
     * fade and expanding outline, 4 label, 5 divider and subtitle, 6 footer, 7 bottom bar. start
     * and end bound the element's span of overall progress and easeInOut picks the curve in
     * easedProgress; windows overlap so later elements begin before earlier ones finish.
     */
    public static final Range[] KEYFRAMES = new Range[] {
            new Range(0.000f, 0.260f, false),
            new Range(0.140f, 0.640f, true),
            new Range(0.120f, 0.520f, false),
            new Range(0.520f, 0.800f, true),
            new Range(0.340f, 0.780f, false),
            new Range(0.500f, 0.760f, false),
            new Range(0.700f, 0.960f, false),
            new Range(0.500f, 1.000f, false),
    };

    /**
     * Centres text drawn with letter spacing: it measures each character on its own with spacing
     * off, adds tracking times text size for each of the length−1 gaps (letter spacing is in ems),
     * and starts drawing at centerX minus half that total. Spacing and alpha go back to 0 and 255
     * afterwards because the paint is reused every frame.
     */
    public static void drawSpacedText(Canvas canvas, String text, Paint paint, float tracking, float centerX, float baselineY, float alpha) {
        float textSizePx = paint.getTextSize();
        paint.setLetterSpacing(0f);
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            width += paint.measureText(text, i, i + 1);
        }
        // Example: four characters of 10 px each, text size 20 px, tracking 0.25 give 40 + 0.25 ×
        // 20 × 3 = 55 px, so drawing starts at centerX − 27.5.
        width += tracking * textSizePx * (text.length() - 1);
        float left = centerX - width / 2f;
        paint.setLetterSpacing(tracking);
        paint.setAlpha(Math.round(MomentSplashView.clamp01(alpha) * 255));
        canvas.drawText(text, left, baselineY, paint);
        paint.setLetterSpacing(0f);
        paint.setAlpha(255);
    }

    /**
     * Text sizes go through dp, so they follow display density and are set once here.
     */
    public MomentSplashView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        accentColor = context.getColor(R.color.brand_accent);
        glowColor = context.getColor(R.color.splash_glow);
        trackColor = context.getColor(R.color.divider_color);
        barColor = context.getColor(R.color.splash_bar);

        int labelColor = context.getColor(R.color.text_strong);
        int subtitleColor = context.getColor(R.color.text_normal);
        int footerColor = context.getColor(R.color.text_footer);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setTextSize(dp(44f));
        labelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        labelPaint.setColor(labelColor);

        subtitlePaint.setTextSize(dp(13f));
        subtitlePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        subtitlePaint.setColor(subtitleColor);

        footerPaint.setTextSize(dp(10f));
        footerPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        footerPaint.setColor(footerColor);
    }

    /**
     * Recomputes all layout from the new size: both glows and their gradients, the sweep band, the
     * ring, the vertical stack of ring, label, divider and subtitle, the footer baseline and the
     * label widths.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;

        float sizeA = dp(460f);
        glowARadius = sizeA / 2f;
        // Places glow A as if a 460 dp square sat at (−130 dp, −170 dp) from the top-left, so its
        // centre is at 100 dp, 60 dp and most of it lies off screen.
        glowAX = dp(-130f) + glowARadius;
        glowAY = dp(-170f) + glowARadius;
        // The gradient reaches full transparency at 72% of the radius (about 165.6 dp), and CLAMP
        // keeps it transparent out to the drawn circle's edge.
        glowGradientA = new RadialGradient(
                0f, 0f,
                glowARadius * 0.72f,
                colorWithAlpha(0.20f, accentColor),
                colorWithAlpha(0f, accentColor),
                Shader.TileMode.CLAMP);

        float sizeB = dp(420f);
        glowBRadius = sizeB / 2f;
        // Mirrors glow A at the bottom-right corner: the 420 dp square overhangs the right edge by
        // 150 dp and the bottom by 160 dp, so the centre lands at width − 60 dp, height − 50 dp.
        glowBX = width - dp(-150f) - glowBRadius;
        glowBY = height - dp(-160f) - glowBRadius;
        glowGradientB = new RadialGradient(
                0f, 0f,
                glowBRadius * 0.72f,
                colorWithAlpha(0.26f, glowColor),
                colorWithAlpha(0f, glowColor),
                Shader.TileMode.CLAMP);

        // The band starts 40% of the width left of the view, is 70% of the width wide, and runs
        // from 30% above the top to 130% of the height, so it still spans the screen after the 16°
        // rotation in onDraw; for width 1000 it covers −400 to 300 with centre −50.
        sweepLeft = width * -0.4f;
        sweepTop = height * -0.3f;
        sweepRight = sweepLeft + width * 0.7f;
        sweepBottom = sweepTop + height * 1.6f;
        sweepCenterX = (sweepLeft + sweepRight) / 2f;
        sweepCenterY = (sweepTop + sweepBottom) / 2f;
        // Horizontal gradient across the band's width: transparent at both edges, alpha 0.09 at
        // 42% and 58%, peaking at 0.14 in the middle.
        sweepGradient = new LinearGradient(
                sweepLeft, 0f,
                sweepRight, 0f,
                new int[] {
                        colorWithAlpha(0f, accentColor),
                        colorWithAlpha(0.09f, accentColor),
                        colorWithAlpha(0.14f, accentColor),
                        colorWithAlpha(0.09f, accentColor),
                        colorWithAlpha(0f, accentColor),
                },
                new float[] { 0f, 0.42f, 0.5f, 0.58f, 1f },
                Shader.TileMode.CLAMP);

        // Ring proportions follow a 64-unit grid over 76 dp: stroke 76/64 ≈ 1.19 dp and radius 27
        // units ≈ 32.06 dp.
        float ringSize = dp(76f);
        ringStrokeWidth = ringSize / 64f;
        ringCenterX = width / 2f;
        ringRadius = ringSize / 64f * 27f;

        // Halo around the arc tip, fading from 0.7 alpha at the centre to transparent at 5 dp.
        dotGradient = new RadialGradient(
                0f, 0f,
                dp(5f),
                colorWithAlpha(0.7f, accentColor),
                colorWithAlpha(0f, accentColor),
                Shader.TileMode.CLAMP);

        Paint.FontMetrics labelMetrics = labelPaint.getFontMetrics();
        Paint.FontMetrics subtitleMetrics = subtitlePaint.getFontMetrics();
        Paint.FontMetrics footerMetrics = footerPaint.getFontMetrics();
        float labelHeight = labelMetrics.descent - labelMetrics.ascent;
        float subtitleHeight = subtitleMetrics.descent - subtitleMetrics.ascent;
        float divH = dp(1f);
        // Total stack height: ring, 34 dp gap, label line, 24 dp gap, 1 dp divider, 18 dp gap,
        // subtitle line; stackY centres that stack 38 dp above the view's vertical middle.
        float stackH = dp(18f) + (dp(24f) + (dp(34f) + ringSize + labelHeight) + divH) + subtitleHeight;
        float stackY = height / 2f - dp(38f) - stackH / 2f;
        ringCenterY = stackY + ringSize / 2f;
        float labelTop = stackY + ringSize + dp(34f);
        // Font ascent is negative, so subtracting it moves from the line top down to the baseline.
        labelBaselineY = labelTop - labelMetrics.ascent;
        // Gap between label characters is 0.32 of the 44 dp label size, about 14.08 dp.
        float letterSize = dp(44f);
        letteringGap = letterSize * 0.32f;
        dividerTop = dp(24f) + labelHeight + labelTop;
        subtitleBaselineY = dp(18f) + divH + dividerTop - subtitleMetrics.ascent;
        // Puts the footer so its descent ends 42 dp above the bottom edge.
        footerBaselineY = height - dp(42f) - footerMetrics.descent;


        // Spacing is forced to zero so the measurements are plain glyph widths; labelsWidth is the
        // three widths plus two gaps and is used to centre the row on the ring.
        labelPaint.setLetterSpacing(0f);
        float totalMeasured = letteringGap * 2;
        for (int i = 0; i < 3; i++) {
            float w = labelPaint.measureText("\u670b\u53cb\u5708", i, i + 1);
            labelWidths[i] = w;
            totalMeasured += w;
        }
        labelsWidth = totalMeasured;
    }

    /**
     * Renders one frame from progress in painter's order: glows, sweep, ring with tip, expanding
     * outline, label, divider and subtitle, footer, bar.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float t = progress;

        // Both glows share keyframe 0; the primary flag alone picks their fade, offsets and drift.
        drawGlow(canvas, glowGradientA, glowAX, glowAY, glowARadius, easedProgress(t, 0), true);
        drawGlow(canvas, glowGradientB, glowBX, glowBY, glowBRadius, easedProgress(t, 0), false);

        float sweepP = easedProgress(t, 1);
        // 4p(1−p) rises from 0 to a peak of 1 at p = 0.5 and back to 0, so the band is invisible
        // at both ends of its travel; p = 0.25 gives 0.75.
        float sweepOpacity = sweepP * (1f - sweepP) * 4f;
        if (sweepOpacity > 0.001f) {
            fillPaint.setShader(sweepGradient);
            fillPaint.setAlpha(Math.round(clamp01(sweepOpacity) * 255));
            canvas.save();
            canvas.rotate(16f, sweepCenterX, sweepCenterY);
            // Shifts the band by (p − 0.35) × 3 band widths along the rotated axis, since the
            // translate follows the rotate; with a 700 px band it moves from −735 px at p = 0 to
            // +1365 px at p = 1.
            float sweepTx = (sweepRight - sweepLeft) * (sweepP - 0.35f) * 3f;
            canvas.translate(sweepTx, 0);
            canvas.drawRect(sweepLeft, sweepTop, sweepRight, sweepBottom, fillPaint);
            canvas.restore();
            fillPaint.setShader(null);
            fillPaint.setAlpha(255);
        }

        float ringP = easedProgress(t, 2);
        float fadeProgress = easedProgress(t, 3);
        float ringR = ringRadius;
        ringRect.set(ringCenterX - ringR, ringCenterY - ringR, ringCenterX + ringR, ringCenterY + ringR);
        // The ring, arc and tip fade out together as keyframe 3 completes.
        float ringFade = 1f - fadeProgress;

        if (ringFade > 0.001f) {
            strokePaint.setColor(trackColor);
            strokePaint.setStrokeWidth(dp(1f));
            strokePaint.setAlpha(Math.round(clamp01(ringFade) * 255));
            canvas.drawCircle(ringCenterX, ringCenterY, ringRadius, strokePaint);

            // The arc starts at the top (−90°) and grows clockwise; the threshold skips a
            // near-zero arc.
            float sweepAngle = 360f * ringP;
            if (sweepAngle > 0.05f) {
                strokePaint.setColor(accentColor);
                strokePaint.setStrokeWidth(ringStrokeWidth * 1.4f);
                strokePaint.setAlpha(Math.round(clamp01(ringFade) * 255));
                canvas.drawArc(ringRect, -90f, sweepAngle, false, strokePaint);
            }


            // Tip position on the circle at angle −90° + sweep; at ringP 0.25 the angle is 0°,
            // giving (ringCenterX + ringRadius, ringCenterY). The tip is drawn even before the arc
            // appears, sitting at the top.
            double arcTheta = Math.toRadians(-90.0 + sweepAngle);
            float tipX = ringCenterX + ringRadius * (float) Math.cos(arcTheta);
            float tipY = ringCenterY + ringRadius * (float) Math.sin(arcTheta);
            float tipHaloR = dp(5f);
            // dotGradient is centred on the origin, so the canvas is translated to the tip for the
            // halo; the solid dot is then drawn directly at the tip with radius 2.4 × stroke
            // width.
            fillPaint.setShader(dotGradient);
            fillPaint.setAlpha(Math.round(clamp01(ringFade) * 255));
            canvas.save();
            canvas.translate(tipX, tipY);
            canvas.drawCircle(0f, 0f, tipHaloR, fillPaint);
            canvas.restore();
            fillPaint.setShader(null);
            fillPaint.setColor(accentColor);
            fillPaint.setAlpha(Math.round(clamp01(ringFade) * 255));
            float tipDotR = ringStrokeWidth * 2.4f;
            canvas.drawCircle(tipX, tipY, tipDotR, fillPaint);
            fillPaint.setAlpha(255);
        }
        if (fadeProgress > 0.001f) {
            strokePaint.setColor(accentColor);
            strokePaint.setStrokeWidth(dp(1f));
            // The outline grows from 1× to 1.85× the ring radius; its alpha fade × (1 − fade) ×
            // 2.2 is 0 at both ends and, for example, 0.55 at fade 0.5.
            float expand = 1f + fadeProgress * 0.85f;
            strokePaint.setAlpha(Math.round(clamp01(fadeProgress * ringFade * 2.2f) * 255));
            canvas.drawCircle(ringCenterX, ringCenterY, ringR * expand, strokePaint);
        }
        strokePaint.setAlpha(255);

        float letterT = easedProgress(t, 4);
        if (letterT > 0f) {
            // Left edge of the character row, chosen so the row is centred on ringCenterX.
            float startX = ringCenterX - labelsWidth / 2f;
            float dx = startX;
            for (int i = 0; i < 3; i++) {
                // Each character starts 0.075 of progress after the previous one, from keyframe
                // 4's start, and eases out over 0.24 of progress using t directly. Example: second
                // character at t = 0.46 gives (0.46 − 0.415)/0.24 = 0.1875, inv 0.8125, charIn ≈
                // 0.464, so alpha 118 and about 8.58 dp below its baseline.
                float charStart = KEYFRAMES[4].first + i * 0.075f;
                float inv = 1f - clamp01((t - charStart) / 0.24f);
                float charIn = 1f - inv * inv * inv;
                if (charIn > 0f) {
                    labelPaint.setAlpha(Math.round(charIn * 255));
                    float charDy = dp(16f) * (1f - charIn);
                    canvas.drawText("\u670b\u53cb\u5708", i, i + 1, dx, labelBaselineY + charDy, labelPaint);
                }
                // The position advances even for characters not yet visible, so each character
                // always lands in the same slot.
                dx += labelWidths[i] + letteringGap;
            }
            labelPaint.setAlpha(255);
        }

        float dividerT = easedProgress(t, 5);
        if (dividerT > 0f) {
            // The divider grows outward from the centre to a full 44 dp width.
            float dw = dp(44f) * dividerT;
            fillPaint.setColor(colorWithAlpha(0.55f, accentColor));
            fillPaint.setAlpha(Math.round(255 * 0.55f * dividerT));
            canvas.drawRect(
                    ringCenterX - dw / 2f,
                    dividerTop,
                    ringCenterX + dw / 2f,
                    dividerTop + dp(1f),
                    fillPaint);
            fillPaint.setAlpha(255);

            // The subtitle fades in with dividerT and rises from 8 dp below its baseline into
            // place.
            drawSpacedText(canvas, "\u770b\u89c1\u4ec0\u4e48 \u00b7 \u5c31\u8bb0\u4e0b\u4ec0\u4e48", subtitlePaint, 0.22f,
                    ringCenterX,
                    subtitleBaselineY + dp(8f) * (1f - dividerT),
                    dividerT);
        }

        float footerT = easedProgress(t, 6);
        if (footerT > 0f) {
            drawSpacedText(canvas, "\u6708\u8dc3 AI", footerPaint, 0.36f, ringCenterX, footerBaselineY, footerT);
        }

        // The track is drawn full width every frame; the accent fill covers viewWidth × barT of it
        // from the left.
        float barT = easedProgress(t, 7);
        float barH = dp(2f);
        fillPaint.setColor(barColor);
        canvas.drawRect(0f, viewHeight - barH, viewWidth, viewHeight, fillPaint);
        if (barT > 0f) {
            fillPaint.setColor(accentColor);
            canvas.drawRect(0f, viewHeight - barH, viewWidth * barT, viewHeight, fillPaint);
        }
    }

    /**
     * Maps overall progress into the keyframe's window, clamped to [0,1], then applies a cubic:
     * ease-in-out for easeInOut entries, ease-out otherwise. Example: index 1 (0.14 to 0.64) at t
     * = 0.265 gives n = 0.25 and 4n³ = 0.0625; index 0 at t = 0.13 gives n = 0.5 and 1 − 0.5³ =
     * 0.875.
     */
    public static float easedProgress(float t, int index) {
        Range r = KEYFRAMES[index];
        float n = clamp01((t - r.first) / (r.second - r.first));
        if (r.enabled) {
            if (n < 0.5f) {
                return 4f * n * n * n;
            }
            // Second half of the ease-in-out: n = 0.75 gives v = 0.5 and 1 − 0.125/2 = 0.9375.
            float v = -2f * n + 2f;
            return 1f - v * v * v / 2f;
        }
        float v = 1f - n;
        return 1f - v * v * v;
    }

    /**
     * As p goes 0 to 1 the glow fades in to 0.62 (primary) or 0.5 alpha, scales from 0.82 to 1,
     * and slides home from an offset: the primary starts up-left by (34, 26) dp and the other
     * down-right by (30, 22) dp. Both axes share one sine, so the drift moves along a straight
     * line.
     */
    public final void drawGlow(Canvas canvas, RadialGradient gradient, float cx, float cy, float radius, float p, boolean primary) {
        if (p <= 0f) {
            return;
        }
        float fadeIn = primary ? 0.62f : 0.5f;
        float alpha = fadeIn * p;
        float scale = 0.82f + 0.18f * p;
        float initTx;
        float initTy;
        float ampX;
        float ampY;
        long periodMs;
        if (primary) {
            initTx = dp(34f) * (p - 1f);
            initTy = dp(26f) * (p - 1f);
            ampX = dp(22f);
            ampY = dp(-16f);
            periodMs = 13000L;
        } else {
            initTx = dp(30f) * (1f - p);
            initTy = dp(22f) * (1f - p);
            ampX = dp(-18f);
            ampY = dp(14f);
            periodMs = 17000L;
        }
        // Drift phase from elapsedMs over a 13 s or 17 s period; with elapsedMs capped at 1960 the
        // primary glow's phase never passes about 0.95 rad.
        double theta = elapsedMs * 2.0 * Math.PI / periodMs;
        float driftX = ampX * (float) Math.sin(theta);
        float driftY = ampY * (float) Math.sin(theta);

        fillPaint.setShader(gradient);
        fillPaint.setAlpha(Math.round(clamp01(alpha) * 255));
        canvas.save();
        canvas.translate(cx + initTx + driftX, cy + initTy + driftY);
        canvas.scale(scale, scale);
        canvas.drawCircle(0f, 0f, radius, fillPaint);
        canvas.restore();
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
    }

    /**
     * NaN fails both comparisons and passes through unchanged.
     */
    public static float clamp01(float v) {
        if (v < 0f) {
            return 0f;
        }
        if (v > 1f) {
            return 1f;
        }
        return v;
    }

    /**
     * Keeps the color's RGB and replaces its alpha with the clamped fraction scaled to 0–255, so
     * 0.2 becomes 51.
     */
    public static int colorWithAlpha(float alpha, int color) {
        return Color.argb(
                Math.round(clamp01(alpha) * 255),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    /**
     * Converts dp to pixels with the current display density, read from resources on every call.
     */
    public final float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Negative times become 0 and times past DURATION_MS become DURATION_MS before progress is
     * derived; invalidate then schedules onDraw.
     */
    public void setElapsedMs(long value) {
        elapsedMs = Math.max(0L, Math.min(value, DURATION_MS));
        // The animation completes after 1200 ms; later times hold the final frame.
        progress = clamp01(elapsedMs / 1200f);
        invalidate();
    }
}
