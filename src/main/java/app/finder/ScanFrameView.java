/*
 * The scan frame drawn over the camera preview: a dimmed mask outside a centred frame, corner
 * borders (square or rounded) and an optional blinking laser line through the middle.
 */
package app.finder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

public class ScanFrameView extends View {
    /**
     * The alpha steps of one laser blink, rising to full and falling back over eight draws;
     * laserPosition indexes this table.
     */
    private static final int[] LASER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

    public Paint laserPaint;
    public Paint maskPaint;
    public Paint borderPaint;
    /**
     * Length in pixels of each of the two legs drawn at every corner of the frame.
     */
    public int borderLineLength;
    /**
     * Must stay within 0..7 when onDraw runs, because it indexes LASER_ALPHA directly; onDraw
     * itself wraps it with the modulo.
     */
    public int laserPosition;
    public boolean laserEnabled = true;
    public boolean squareViewFinder;
    /**
     * Pixels the frame is pulled in on every side; it only takes effect when setupLayout next
     * runs.
     */
    public int viewFinderOffset;
    public boolean cornerRounded;
    /** The frame in view coordinates; set by setupLayout. */
    public Rect framingRect;

    public ScanFrameView(Context context) {
        super(context);
        laserPaint = new Paint();
        maskPaint = new Paint();
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * None of these setters invalidates the view, so a change shows on the next draw, and square
     * mode and offset only after the next setupLayout.
     */
    public void setLaserColor(int color) {
        laserPaint.setColor(color);
    }

    public void setMaskColor(int color) {
        maskPaint.setColor(color);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setBorderStrokeWidth(int width) {
        borderPaint.setStrokeWidth(width);
    }

    public void setBorderLineLength(int length) {
        borderLineLength = length;
    }

    public void setLaserEnabled(boolean enabled) {
        laserEnabled = enabled;
    }

    public void setBorderCornerRounded(boolean rounded) {
        cornerRounded = rounded;
        // ROUND or BEVEL decides how the two legs meet at each corner vertex; the radius from
        // setBorderCornerRadius rounds the same vertex through the path effect.
        borderPaint.setStrokeJoin(rounded ? Paint.Join.ROUND : Paint.Join.BEVEL);
    }

    public void setBorderCornerRadius(int radius) {
        // Replaces any path effect set before; a radius of 0 leaves corners sharp.
        borderPaint.setPathEffect(new CornerPathEffect(radius));
    }

    public void setSquareViewFinder(boolean square) {
        squareViewFinder = square;
    }

    public void setViewFinderOffset(int offset) {
        viewFinderOffset = offset;
    }

    /** Centres the frame: 5/8 of the width (square or 1.4:1), inset by the offset. */
    public void setupLayout() {
        int width = getWidth();
        int height = getHeight();
        int frameWidth = width * 5 / 8;
        // For example, a width of 800 gives frameWidth 500, and a non-square height of (int)(500 /
        // 1.4) = 357.
        int frameHeight = squareViewFinder ? frameWidth : (int) (frameWidth / 1.4f);
        // Only the height is clamped, so on a short view the frame loses its 1.4:1 shape rather
        // than its width.
        if (frameHeight > height - 2 * viewFinderOffset) {
            frameHeight = height - 2 * viewFinderOffset;
        }
        int left = (width - frameWidth) / 2 + viewFinderOffset;
        int top = (height - frameHeight) / 2 + viewFinderOffset;
        // With width 800, height 1200 and offset 20 this yields (170, 441, 630, 758): the centred
        // 500x357 box shrunk by 20 on each side.
        framingRect = new Rect(left, top, left + frameWidth - 2 * viewFinderOffset, top + frameHeight - 2 * viewFinderOffset);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Until the first size change framingRect is null and onDraw draws nothing.
        setupLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = framingRect;
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        // The side and bottom strips start one pixel past frame.right and frame.bottom, so the
        // frame's own edge column and row stay unmasked.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, maskPaint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, maskPaint);
        canvas.drawRect(0, frame.bottom + 1, width, height, maskPaint);

        Path path = new Path();
        // Each moveTo starts a new subpath, so the four L-shaped corners are stroked separately
        // and never joined along the sides.
        path.moveTo(frame.left, frame.top + borderLineLength);
        path.lineTo(frame.left, frame.top);
        path.lineTo(frame.left + borderLineLength, frame.top);
        path.moveTo(frame.right, frame.top + borderLineLength);
        path.lineTo(frame.right, frame.top);
        path.lineTo(frame.right - borderLineLength, frame.top);
        path.moveTo(frame.right, frame.bottom - borderLineLength);
        path.lineTo(frame.right, frame.bottom);
        path.lineTo(frame.right - borderLineLength, frame.bottom);
        path.moveTo(frame.left, frame.bottom - borderLineLength);
        path.lineTo(frame.left, frame.bottom);
        path.lineTo(frame.left + borderLineLength, frame.bottom);
        canvas.drawPath(path, borderPaint);

        if (laserEnabled) {
            laserPaint.setAlpha(LASER_ALPHA[laserPosition]);
            // Each draw advances one step, so a full blink takes eight redraws.
            laserPosition = (laserPosition + 1) % LASER_ALPHA.length;
            int middle = frame.height() / 2 + frame.top;
            canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, laserPaint);
            // Schedules only the frame area plus a 10-pixel margin for a redraw 80 ms later, so
            // one blink cycle lasts about 640 ms while the laser is enabled.
            postInvalidateDelayed(80L, frame.left - 10, frame.top - 10, frame.right + 10, frame.bottom + 10);
        }
    }
}
