/*
 * One character read from an expanded-barcode data field, with the bit position after it; '$'
 * stands for FNC1.
 */
package rssexpanded;

public final class DecodedChar {
    public final int newPosition;
    public final char value;

    public DecodedChar(int newPosition, char value) {
        this.newPosition = newPosition;
        this.value = value;
    }
}
