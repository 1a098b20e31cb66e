/*
 * Project white-rectangle search window (zxing's WhiteRectangleDetector in the project's form):
 * built on an image, it starts from a square of side a centred on the image, with x from b to c
 * and y from d to e. An image too small to hold that square is rejected with NotFoundException.
 */
package R0;

import b4.BitMatrix;

import com.google.zxing.NotFoundException;

public final class F {
    private static final int INIT_SIZE = 10;

    public final BitMatrix image;
    public final int a;
    public final int b;
    public final int c;
    public final int d;
    public final int e;

    public F(BitMatrix image) throws NotFoundException {
        this.image = image;
        a = INIT_SIZE;
        int halfSize = INIT_SIZE / 2;
        b = image.width / 2 - halfSize;
        c = image.width / 2 + halfSize;
        d = image.height / 2 - halfSize;
        e = image.height / 2 + halfSize;
        if (d < 0 || b < 0 || e >= image.height || c >= image.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
