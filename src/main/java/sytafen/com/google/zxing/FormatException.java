/*
 * Thrown when a barcode was found but its content does not follow the format's rules.
 */
package sytafen.com.google.zxing;

public final class FormatException extends Exception {
    private static final FormatException INSTANCE = new FormatException();

    private FormatException() {
        super(null, null, false, false);
    }

    public static FormatException getFormatInstance() {
        return INSTANCE;
    }

    public static FormatException a() {
        return INSTANCE;
    }
}
