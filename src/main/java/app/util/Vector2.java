/*
 * Mutable pair of double coordinates; both start at 0.0.
 */
package app.util;

/**
 * Represents a 2D vector or point with double-precision x and y coordinates.
 */
public final class Vector2 {
    public double xValue;
    public double yValue;
}
