/*
 * Project cue (ExoPlayer's Cue in the project's form): one subtitle cue, text or bitmap, with its
 * placement. EMPTY is the empty cue.
 */
package C1;

import android.graphics.Bitmap;
import android.text.Layout;

/**
 * Every field is final, so a cue does not change after construction; a changed cue is made through
 * buildUpon and the builder it returns.
 */
public final class SubtitleCue {

    /** The empty cue. */
    public static final SubtitleCue EMPTY = new SubtitleCue("", null, null, null, -3.4028235E38f, Integer.MIN_VALUE, Integer.MIN_VALUE,
            -3.4028235E38f, Integer.MIN_VALUE, Integer.MIN_VALUE, -3.4028235E38f, -3.4028235E38f, -3.4028235E38f, false,
            -16777216, Integer.MIN_VALUE, 0.0f);

    /**
     * Null for bitmap cues such as those PgsDecoder builds; EMPTY uses an empty string instead.
     */
    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    public final Layout.Alignment multiRowAlignment;
    public final Bitmap bitmap;
    /**
     * PgsDecoder sets this to the window's y over the plane height, e.g. a window at y 540 on a
     * 1080-high plane gives 0.5.
     */
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    /**
     * From PgsDecoder this is the window's x over the plane width, e.g. x 480 on a 1920-wide plane
     * gives 0.25.
     */
    public final float position;
    public final int positionAnchor;
    public final int textSizeType;
    public final float textSize;
    /**
     * PgsDecoder sets size to bitmap width over plane width, and bitmapHeight to bitmap height
     * over plane height.
     */
    public final float size;
    public final float bitmapHeight;
    public final boolean windowColorSet;
    /**
     * -16777216 is 0xFF000000, opaque black in ARGB; EMPTY and PgsDecoder both pass it with
     * windowColorSet false.
     */
    public final int windowColor;
    public final int verticalType;
    public final float shearDegrees;

    public SubtitleCue(CharSequence text, Layout.Alignment textAlignment, Layout.Alignment multiRowAlignment, Bitmap bitmap,
               float line, int lineType, int lineAnchor, float position, int positionAnchor, int textSizeType,
               float textSize, float size, float bitmapHeight, boolean windowColorSet, int windowColor,
               int verticalType, float shearDegrees) {
        // Arguments are stored as passed, with no checks, so text and bitmap stay the same objects
        // the caller holds.
        this.text = text;
        this.textAlignment = textAlignment;
        this.multiRowAlignment = multiRowAlignment;
        this.bitmap = bitmap;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.textSizeType = textSizeType;
        this.textSize = textSize;
        this.size = size;
        this.bitmapHeight = bitmapHeight;
        this.windowColorSet = windowColorSet;
        this.windowColor = windowColor;
        this.verticalType = verticalType;
        this.shearDegrees = shearDegrees;
    }

    /** A builder holding this cue's values, to build a changed copy. */
    public captions.SubtitleCueBuilder buildUpon() {
        // A new builder is made on each call with every field copied in, so editing it leaves this
        // cue as it is.
        captions.SubtitleCueBuilder builder = new captions.SubtitleCueBuilder();
        builder.text = text;
        builder.bitmap = bitmap;
        builder.textAlignment = textAlignment;
        builder.multiRowAlignment = multiRowAlignment;
        builder.line = line;
        builder.lineType = lineType;
        builder.lineAnchor = lineAnchor;
        builder.position = position;
        builder.positionAnchor = positionAnchor;
        builder.textSizeType = textSizeType;
        builder.textSize = textSize;
        builder.size = size;
        builder.bitmapHeight = bitmapHeight;
        builder.windowColorSet = windowColorSet;
        builder.windowColor = windowColor;
        builder.verticalType = verticalType;
        builder.shearDegrees = shearDegrees;
        return builder;
    }
}
