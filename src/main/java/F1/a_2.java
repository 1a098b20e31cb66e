/*
 * State of b_2 while it reads one display set: the palette, the bitmap data and the sizes and
 * positions of the video plane and the window.
 */
package F1;

import com.google.android.exoplayer2.util.ParsableByteArray;

public final class a_2 {

    /** Run-length encoded bitmap data, collected over the object segments. */
    public final ParsableByteArray a = new ParsableByteArray();
    /** Palette, as ARGB colours by entry index. */
    public final int[] b = new int[256];
    /** Whether a palette has been read. */
    public boolean c;
    /** Plane width and height. */
    public int d;
    public int e;
    /** Window x and y. */
    public int f;
    public int g;
    /** Bitmap width and height. */
    public int h;
    public int i;
}
