/*
 * The eight QR data masks (zxing's DataMask in the project's form): isMasked tells whether the
 * module at row i, column j is inverted by mask pattern 0-7.
 */
package qrdecode;

public final class MaskPattern {

    private MaskPattern() {
    }

    public static boolean isMasked(int mask, int i, int j) {
        switch (mask) {
            case 0:
                return ((i + j) & 0x01) == 0;
            case 1:
                return (i & 0x01) == 0;
            case 2:
                return j % 3 == 0;
            case 3:
                return (i + j) % 3 == 0;
            case 4:
                return (((i / 2) + (j / 3)) & 0x01) == 0;
            case 5:
                return (i * j) % 6 == 0;
            case 6:
                return ((i * j) % 6) < 3;
            case 7:
                return ((i + j + ((i * j) % 3)) & 0x01) == 0;
            default:
                throw new IllegalArgumentException("Bad mask pattern: " + mask);
        }
    }
}
