/*
 * A pair of numbers read as first and second: the size of a cropped frame (columns, rows), or the
 * lower and upper marker side of a code prefix as fractions of that frame's second value.
 */
package app.geometry;

public final class MarkerRatio {
    public final double first;
    public final double second;

    public MarkerRatio(double first, double second) {
        this.first = first;
        this.second = second;
    }
}
