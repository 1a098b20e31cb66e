/*
 * Project binary image (zxing's BinaryBitmap in the project's form): getBlackMatrix()
 * gives its black-and-white pixels as a bit matrix.
 */
package X3;

public final class BinaryBitmap {

    private final b4.BitMatrix matrix;

    public BinaryBitmap(b4.BitMatrix matrix) {
        if (matrix == null) {
            throw new IllegalArgumentException("Matrix must be non-null.");
        }
        this.matrix = matrix;
    }

    /** The image's black pixels. */
    public b4.BitMatrix getBlackMatrix() {
        return matrix;
    }
}
