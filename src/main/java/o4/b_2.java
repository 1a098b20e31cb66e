/*
 * Project barcode bounding box (the PDF417 detector's bounding box in the project's form), reduced
 * to the rows it spans: h is the first row and i the last. The copy constructor takes another
 * box's rows.
 */
package o4;

public final class b_2 {
    public final int h;
    public final int i;

    public b_2(int minY, int maxY) {
        h = minY;
        i = maxY;
    }

    public b_2(b_2 other) {
        this(other.h, other.i);
    }
}
