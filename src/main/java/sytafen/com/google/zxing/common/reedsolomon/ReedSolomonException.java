/*
 * Thrown when a Reed-Solomon codeword block has more errors than its check symbols can correct.
 */
package sytafen.com.google.zxing.common.reedsolomon;

public final class ReedSolomonException extends Exception {
    public ReedSolomonException(String message) {
        super(message);
    }
}
