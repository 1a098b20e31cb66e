/*
 * State of b_2 while it reads one display set: the palette, the bitmap data and the sizes and
 * positions of the video plane and the window.
 */
package F1;

import P1.u_2;

public final class a_2 {

    /** Run-length encoded bitmap data, collected over the object segments. */
    public final u_2 a = new u_2();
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
