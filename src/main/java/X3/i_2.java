/*
 * Project point (zxing's ResultPoint in the project's form): a is x, b is y, in image pixels.
 */
package X3;

public class i_2 {

    public final float a;
    public final float b;

    public i_2(float x, float y) {
        a = x;
        b = y;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof i_2) {
            i_2 point = (i_2) other;
            return a == point.a && b == point.b;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(a) * 31 + Float.floatToIntBits(b);
    }

    @Override
    public String toString() {
        return "(" + a + ',' + b + ')';
    }
}
