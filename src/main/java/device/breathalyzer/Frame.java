/*
 * Mutable holder for a frame's type byte and length, created by BreathalyzerSession as its result.
 */
package device.breathalyzer;

public final class Frame {
    public byte type;
    public int length;
}
