/*
 * Stand-in for the Baidu map engine's gesture geometry (not served by any registry here): plane
 * vectors, two-finger touch samples (first finger to second finger) and the reference samples the
 * gesture state machine compares against. Screen y grows downwards.
 */
package com.baidu.platform.comapi.map.gesture;

public final class GestureMath {
    /** Horizontal reference: a line between two fingers side by side. */
    public static final TouchSample GestureOrigin = new TouchSample(new Vector2(0, 0), new Vector2(1, 0));
    /** A vertical move (downwards on screen). */
    public static final TouchSample verticalSample = new TouchSample(new Vector2(0, 0), new Vector2(0, 1));
    /** A horizontal move. */
    public static final TouchSample horizontalSample = new TouchSample(new Vector2(0, 0), new Vector2(1, 0));

    private GestureMath() {
    }

    public static final class Vector2 {
        public final double x;
        public final double y;

        public Vector2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /** The signed angle in degrees, -180 to 180, that turns a onto b. */
        public static double angleBetween(Vector2 a, Vector2 b) {
            double angle = Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x);
            if (angle > Math.PI) {
                angle -= 2 * Math.PI;
            } else if (angle < -Math.PI) {
                angle += 2 * Math.PI;
            }
            return Math.toDegrees(angle);
        }
    }

    /** Two points, such as the first and the second finger, or where one finger was and is. */
    public static final class TouchSample {
        public final Vector2 start;
        public final Vector2 end;

        public TouchSample(Vector2 start, Vector2 end) {
            this.start = start;
            this.end = end;
        }

        /** The vector from start to end. */
        public Vector2 vector() {
            return new Vector2(end.x - start.x, end.y - start.y);
        }
    }
}
