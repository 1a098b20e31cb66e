/*
 * An image button whose art is missing: the placeholder background (a solid shape whose colour
 * tells the button's states apart) carries the button's word, its content description, drawn
 * centred in white, so the control says what it does.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

public class WordImageButton extends AppCompatImageButton {
    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordPaint.setColor(Color.WHITE);
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null) {
            canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - wordPaint.ascent() - wordPaint.descent()) / 2f, wordPaint);
        }
    }
}
