/*
 * Thrown when a barcode was read but its checksum or error correction failed.
 */
package sytafen.com.google.zxing;

public final class ChecksumException extends Exception {
    private static final ChecksumException INSTANCE = new ChecksumException();

    private ChecksumException() {
        super(null, null, false, false);
    }

    public static ChecksumException getChecksumInstance() {
        return INSTANCE;
    }
}
