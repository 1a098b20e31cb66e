/*
 * Builds one cue (ExoPlayer's Cue.Builder in the project's form): text or bitmap and its placement;
 * values left unset keep the cue's "unset" markers.
 */
package captions;

import android.graphics.Bitmap;
import android.text.Layout;

/**
 * Collects a cue's settings through plain field assignment; build passes all seventeen fields to
 * the C1.SubtitleCue constructor without checking them. Each call makes a new cue from the fields'
 * current values, so one builder can produce several cues.
 */
public final class SubtitleCueBuilder {
    public CharSequence text;
    public Bitmap bitmap;
    public Layout.Alignment textAlignment;
    public Layout.Alignment multiRowAlignment;
    /**
     * -3.4028235E38f is -Float.MAX_VALUE, the float marker for an unset value; line, position,
     * textSize, size and bitmapHeight all start at it.
     */
    public float line = -3.4028235E38f;
    /**
     * Integer.MIN_VALUE plays the same role for the int settings.
     */
    public int lineType = Integer.MIN_VALUE;
    public int lineAnchor = Integer.MIN_VALUE;
    public float position = -3.4028235E38f;
    public int positionAnchor = Integer.MIN_VALUE;
    public int textSizeType = Integer.MIN_VALUE;
    public float textSize = -3.4028235E38f;
    public float size = -3.4028235E38f;
    public float bitmapHeight = -3.4028235E38f;
    public boolean windowColorSet;
    public int windowColor = -16777216;
    public int verticalType = Integer.MIN_VALUE;
    public float shearDegrees;

    public C1.SubtitleCue build() {
        // The arguments follow the constructor's order, which puts bitmap after the two alignments
        // rather than next to text.
        return new C1.SubtitleCue(text, textAlignment, multiRowAlignment, bitmap, line, lineType, lineAnchor, position,
                positionAnchor, textSizeType, textSize, size, bitmapHeight, windowColorSet, windowColor,
                verticalType, shearDegrees);
    }
}
