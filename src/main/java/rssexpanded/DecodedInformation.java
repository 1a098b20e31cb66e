/*
 * Text decoded up to newPosition; remaining says a single digit (remainingValue) is left over
 * for the next segment.
 */
package rssexpanded;

public final class DecodedInformation {
    public final int newPosition;
    public final String newString;
    public final boolean remaining;
    public final int remainingValue;

    public DecodedInformation(int newPosition, String newString) {
        this.newPosition = newPosition;
        this.newString = newString;
        this.remaining = false;
        this.remainingValue = 0;
    }

    public DecodedInformation(int newPosition, int remainingValue, String newString) {
        this.newPosition = newPosition;
        this.newString = newString;
        this.remaining = true;
        this.remainingValue = remainingValue;
    }
}
