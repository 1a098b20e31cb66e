/*
 * Project barcode formats (zxing's BarcodeFormat in the project's form).
 */
package X3;

public enum a_2 {
    /** MaxiCode 2D barcode format. */
    MAXICODE
}
