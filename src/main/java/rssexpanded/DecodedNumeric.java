/*
 * Two digits read from a numeric field, with the bit position after them; 10 stands for FNC1.
 */
package rssexpanded;

public final class DecodedNumeric {
    public final int newPosition;
    public final int firstDigit;
    public final int secondDigit;

    public DecodedNumeric(int newPosition, int firstDigit, int secondDigit) {
        this.newPosition = newPosition;
        this.firstDigit = firstDigit;
        this.secondDigit = secondDigit;
    }
}
