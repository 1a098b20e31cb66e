/*
 * Thrown when Reed-Solomon error correction cannot repair a block of codewords.
 */
package sytafen.com.google.zxing.common.reedsolomon;

public final class ReedSolomonException extends Exception {

    public ReedSolomonException(String message) {
        super(message);
    }
}
