/*
 * Thrown when no barcode is found in the image. Like the other reader exceptions it carries no
 * stack trace, so one shared instance serves every throw.
 */
package sytafen.com.google.zxing;

public final class NotFoundException extends Exception {
    private static final NotFoundException INSTANCE = new NotFoundException();

    private NotFoundException() {
        super(null, null, false, false);
    }

    public static NotFoundException getNotFoundInstance() {
        return INSTANCE;
    }

    public static NotFoundException a() {
        return INSTANCE;
    }
}
