/*
 * Project result metadata keys (zxing's ResultMetadataType in the project's form).
 */
package X3;

public enum h {
    /** The number of errors corrected while decoding (an Integer). */
    ERRORS_CORRECTED,
    /** The error correction level or mode of the barcode (a String). */
    ERROR_CORRECTION_LEVEL
}
