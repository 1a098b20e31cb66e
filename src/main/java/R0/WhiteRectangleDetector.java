/*
 * Project white-rectangle search window (zxing's WhiteRectangleDetector in the project's form):
 * built on an image, it starts from a square of side initSize centred on the image, with x from
 * leftInit to rightInit and y from upInit to downInit. An image too small to hold that square is
 * rejected with NotFoundException.
 */
package R0;

import b4.BitMatrix;

import com.google.zxing.NotFoundException;

public final class WhiteRectangleDetector {
    private static final int INIT_SIZE = 10;

    public final BitMatrix image;
    public final int initSize;
    public final int leftInit;
    public final int rightInit;
    public final int upInit;
    public final int downInit;

    public WhiteRectangleDetector(BitMatrix image) throws NotFoundException {
        this.image = image;
        initSize = INIT_SIZE;
        int halfSize = INIT_SIZE / 2;
        leftInit = image.width / 2 - halfSize;
        rightInit = image.width / 2 + halfSize;
        upInit = image.height / 2 - halfSize;
        downInit = image.height / 2 + halfSize;
        if (upInit < 0 || leftInit < 0 || downInit >= image.height || rightInit >= image.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
