/*
 * State of PgsDecoder while it reads one display set: the palette, the bitmap data and the sizes
 * and positions of the video plane and the window.
 */
package F1;

import com.google.android.exoplayer2.util.ParsableByteArray;

public final class PgsCueBuilder {

    /** Run-length encoded bitmap data, collected over the object segments. */
    public final ParsableByteArray bitmapData = new ParsableByteArray();
    /** Palette, as ARGB colours by entry index. */
    public final int[] colors = new int[256];
    /** Whether a palette has been read. */
    public boolean colorsSet;
    /** Plane width and height. */
    public int planeWidth;
    public int planeHeight;
    /** Window x and y. */
    public int windowX;
    public int windowY;
    /** Bitmap width and height. */
    public int bitmapWidth;
    public int bitmapHeight;
}
