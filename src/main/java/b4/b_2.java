/*
 * Project bit matrix (zxing's BitMatrix in the project's form): a is the width, b the height, c the
 * number of ints per row and d the bits, row by row, 32 pixels an int. b(x, y) tells a black pixel.
 */
package b4;

public final class b_2 {

    public final int a;
    public final int b;
    public final int c;
    public final int[] d;

    public b_2(int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Both dimensions must be greater than 0");
        }
        a = width;
        b = height;
        c = (width + 31) / 32;
        d = new int[c * height];
    }

    /** Whether the pixel at (x, y) is set (black). */
    public boolean b(int x, int y) {
        int offset = y * c + (x / 32);
        return ((d[offset] >>> (x & 0x1f)) & 1) != 0;
    }

    /** Inverts the pixel at (x, y). */
    public void flip(int x, int y) {
        int offset = y * c + (x / 32);
        d[offset] ^= 1 << (x & 0x1f);
    }

    /** Sets every pixel of the width x height rectangle whose top-left corner is (left, top). */
    public void setRegion(int left, int top, int width, int height) {
        if (top < 0 || left < 0) {
            throw new IllegalArgumentException("Left and top must be nonnegative");
        }
        if (height < 1 || width < 1) {
            throw new IllegalArgumentException("Height and width must be at least 1");
        }
        int right = left + width;
        int bottom = top + height;
        if (bottom > b || right > a) {
            throw new IllegalArgumentException("The region must fit inside the matrix");
        }
        for (int y = top; y < bottom; y++) {
            int offset = y * c;
            for (int x = left; x < right; x++) {
                d[offset + (x / 32)] |= 1 << (x & 0x1f);
            }
        }
    }
}
